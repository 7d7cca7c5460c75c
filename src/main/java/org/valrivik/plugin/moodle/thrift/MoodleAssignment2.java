/*
 * Holds one assignment, with its name and due time, as an immutable value that travels three ways:
 * through Thrift via ADAPTER, through an Android Parcel via CREATOR and writeToParcel, and through
 * Builder. Builder requires both fields, and the adapter's read goes through Builder, so a decoded
 * assignment always has both. The Parcel constructor assigns the fields directly, without those
 * checks. equals and hashCode use both fields, so assignments with the same name and due time are
 * equal.
 */
package org.valrivik.plugin.moodle.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

/**
 * An assignment of a course.
 */
public final class MoodleAssignment2 implements Struct, Parcelable {
  /**
   * Passed to readValue when the String and Long fields are read back from a Parcel.
   */
  private static final ClassLoader CLASS_LOADER = MoodleAssignment2.class.getClassLoader();

  /**
   * Name of the assignment
   */
  public final String name;

  /**
   * Due time, in ms
   */
  public final Long dueDate;

  @SuppressWarnings("unchecked")
  private MoodleAssignment2(Parcel in) {
    // Read in the same order writeToParcel writes; if the two sides disagree, the Long lands in
    // name and the cast fails.
    this.name = (String) in.readValue(CLASS_LOADER);
    this.dueDate = (Long) in.readValue(CLASS_LOADER);
  }

  private MoodleAssignment2(Builder builder) {
    this.name = builder.name;
    this.dueDate = builder.dueDate;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodleAssignment2> CREATOR = new Parcelable.Creator<MoodleAssignment2>() {
    @Override
    public MoodleAssignment2 createFromParcel(Parcel in) {
      return new MoodleAssignment2(in);
    }

    @Override
    public MoodleAssignment2[] newArray(int size) {
      return new MoodleAssignment2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // writeValue records each value's type along with it, so readValue can rebuild it, null
    // included.
    out.writeValue(this.name);
    out.writeValue(this.dueDate);
  }

  @Override
  public int describeContents() {
    // 0 means the parcel holds no file descriptors.
    return 0;
  }

  public static final Adapter<MoodleAssignment2, Builder> ADAPTER = new MoodleAssignment2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodleAssignment2)) {
      return false;
    }

    MoodleAssignment2 that = (MoodleAssignment2) o;
    // The reference check comes first, then equals on the receiver's own field, since both fields
    // are required.
    return (this.name == that.name || this.name.equals(that.name))
        && (this.dueDate == that.dueDate || this.dueDate.equals(that.dueDate));
  }

  @Override
  public int hashCode() {
    // Each field's hash is xored in and the total multiplied, so field order matters; int
    // multiplication wraps on overflow without error.
    int hashCode = 16777619;
    hashCode ^= this.name.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.dueDate.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodleAssignment2{"
        + "name=" + this.name + ", "
        + "dueDate=" + this.dueDate
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodleAssignment2Adapter implements Adapter<MoodleAssignment2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleAssignment2 struct) throws IOException {
      protocol.writeStructBegin("MoodleAssignment2");
      // Field ids 1 and 2 with these types are what read matches on below; both fields are always
      // written.
      protocol.writeFieldBegin("name", 1, TType.STRING);
      protocol.writeString(struct.name);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("dueDate", 2, TType.I64);
      // dueDate is unboxed to a long for the wire.
      protocol.writeI64(struct.dueDate);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleAssignment2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads fields until the STOP marker, accepting them in whatever order the sender wrote
      // them.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.name(protocol.readString());
            } else {
              // A known id with an unexpected type is skipped, which leaves the field unset, and
              // build then reports it missing.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.I64) {
              builder.dueDate(protocol.readI64());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown ids are skipped, so input carrying extra fields still decodes.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if either field never arrived.
      return builder.build();
    }

    @Override
    public MoodleAssignment2 read(Protocol protocol) throws IOException {
      // Each read starts from a new Builder, so no values carry over between structs.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodleAssignment2> {
    private String name;

    private Long dueDate;

    public Builder() {
    }

    /**
     * Copies both fields, so a changed copy can be built.
     */
    public Builder(MoodleAssignment2 struct) {
      this.name = struct.name;
      this.dueDate = struct.dueDate;
    }

    /**
     * Name of the assignment
     */
    public Builder name(String name) {
      // A null argument fails at once with NullPointerException, while a field that was never set
      // is reported only by build.
      Objects.requireNonNull(name, "Required field 'name' cannot be null");
      this.name = name;
      return this;
    }

    /**
     * Due time, in ms
     */
    public Builder dueDate(Long dueDate) {
      Objects.requireNonNull(dueDate, "Required field 'dueDate' cannot be null");
      this.dueDate = dueDate;
      return this;
    }

    @Override
    public MoodleAssignment2 build() {
      if (name == null) {
        throw new IllegalStateException("Required field 'name' is missing");
      }

      if (dueDate == null) {
        throw new IllegalStateException("Required field 'dueDate' is missing");
      }

      return new MoodleAssignment2(this);
    }

    @Override
    public void reset() {
      // Clears both fields so the Builder can be reused; build fails until both are set again.
      this.name = null;
      this.dueDate = null;
    }
  }
}
