/*
 * Carries the print-job id that the service returns for printFile, in the same two forms as the
 * request: the Thrift wire format through its adapter, and Android parcels. The client's
 * PrintFileCall reads this struct from the reply through ADAPTER. An instance is always built
 * through Builder.build(), which refuses to proceed without an id, so a reply that lacks field 1
 * or sends it with another type becomes an IllegalStateException. The id is boxed as a Long, so
 * every step that touches it relies on it being non-null.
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
 * The print job made for a file.
 */
public final class MoodlePrintFileResponse2 implements Struct, Parcelable {
  /**
   * Used by Parcel.readValue to resolve the class of the value it reads back.
   */
  private static final ClassLoader CLASS_LOADER = MoodlePrintFileResponse2.class.getClassLoader();

  /**
   * Id of the print job
   */
  public final Long printJobId;

  @SuppressWarnings("unchecked")
  private MoodlePrintFileResponse2(Parcel in) {
    // The tag written by writeValue brings the value back as a Long, so the cast holds as long as
    // writeToParcel still writes this field first.
    this.printJobId = (Long) in.readValue(CLASS_LOADER);
  }

  private MoodlePrintFileResponse2(Builder builder) {
    this.printJobId = builder.printJobId;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodlePrintFileResponse2> CREATOR = new Parcelable.Creator<MoodlePrintFileResponse2>() {
    @Override
    public MoodlePrintFileResponse2 createFromParcel(Parcel in) {
      return new MoodlePrintFileResponse2(in);
    }

    @Override
    public MoodlePrintFileResponse2[] newArray(int size) {
      return new MoodlePrintFileResponse2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.printJobId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Stateless and shared; read(protocol) makes a new Builder for each call.
   */
  public static final Adapter<MoodlePrintFileResponse2, Builder> ADAPTER = new MoodlePrintFileResponse2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodlePrintFileResponse2)) {
      return false;
    }

    MoodlePrintFileResponse2 that = (MoodlePrintFileResponse2) o;
    // Both sides are boxed, so == matches only the same Long object; equals then compares the
    // numeric values, so 5L from two separate reads still counts as equal.
    return (this.printJobId == that.printJobId || this.printJobId.equals(that.printJobId));
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    // Long.hashCode folds the high and low 32 bits together before mixing, so equal ids hash
    // alike.
    hashCode ^= this.printJobId.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodlePrintFileResponse2{"
        + "printJobId=" + this.printJobId
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodlePrintFileResponse2Adapter implements Adapter<MoodlePrintFileResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodlePrintFileResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodlePrintFileResponse2");
      protocol.writeFieldBegin("printJobId", 1, TType.I64);
      // writeI64 takes a primitive long, so the Long is unboxed here; this relies on build()
      // having rejected a null id.
      protocol.writeI64(struct.printJobId);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodlePrintFileResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // Only an I64 is accepted for id 1; a field of another type is skipped, and build()
            // then reports the id as missing.
            if (field.typeId == TType.I64) {
              builder.printJobId(protocol.readI64());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // Skipping unknown ids keeps replies with extra fields readable.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when the loop never set printJobId.
      return builder.build();
    }

    @Override
    public MoodlePrintFileResponse2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodlePrintFileResponse2> {
    private Long printJobId;

    public Builder() {
    }

    /**
     * Starts from an existing response, so a modified copy can be built.
     */
    public Builder(MoodlePrintFileResponse2 struct) {
      this.printJobId = struct.printJobId;
    }

    /**
     * Id of the print job
     */
    public Builder printJobId(Long printJobId) {
      // Null fails here with a NullPointerException rather than later at build().
      Objects.requireNonNull(printJobId, "Required field 'printJobId' cannot be null");
      this.printJobId = printJobId;
      return this;
    }

    @Override
    public MoodlePrintFileResponse2 build() {
      if (printJobId == null) {
        throw new IllegalStateException("Required field 'printJobId' is missing");
      }

      return new MoodlePrintFileResponse2(this);
    }

    @Override
    public void reset() {
      // Clears the id so the builder can be reused; build() then fails until an id is set.
      this.printJobId = null;
    }
  }
}
