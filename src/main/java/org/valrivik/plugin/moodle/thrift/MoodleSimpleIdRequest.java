/*
 * Holds one required string id as an immutable value that moves two ways: as a Thrift struct
 * through ADAPTER, and as an Android Parcelable through CREATOR and writeToParcel. The Thrift read
 * path fills a Builder field by field and ends in build, which refuses a missing id, so a struct
 * decoded from the wire always has a non-null id. The Parcel path skips the Builder and reads the
 * value straight back in the order it was written. equals, hashCode and toString look only at id.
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
 * A request naming one object by id (a course, a discussion).
 */
public final class MoodleSimpleIdRequest implements Struct, Parcelable {
  /**
   * Loader handed to Parcel.readValue so the value read back is resolved against this class's
   * loader.
   */
  private static final ClassLoader CLASS_LOADER = MoodleSimpleIdRequest.class.getClassLoader();

  /**
   * Id of the object
   */
  public final String id;

  @SuppressWarnings("unchecked")
  private MoodleSimpleIdRequest(Parcel in) {
    // Reads back the single value writeToParcel writes; reads and writes must stay in the same
    // order.
    this.id = (String) in.readValue(CLASS_LOADER);
  }

  private MoodleSimpleIdRequest(Builder builder) {
    this.id = builder.id;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodleSimpleIdRequest> CREATOR = new Parcelable.Creator<MoodleSimpleIdRequest>() {
    @Override
    public MoodleSimpleIdRequest createFromParcel(Parcel in) {
      return new MoodleSimpleIdRequest(in);
    }

    @Override
    public MoodleSimpleIdRequest[] newArray(int size) {
      return new MoodleSimpleIdRequest[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The only value written, matching the one read in the Parcel constructor.
    out.writeValue(this.id);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<MoodleSimpleIdRequest, Builder> ADAPTER = new MoodleSimpleIdRequestAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodleSimpleIdRequest)) {
      return false;
    }

    MoodleSimpleIdRequest that = (MoodleSimpleIdRequest) o;
    // The reference test covers two identical or two null ids; otherwise String.equals decides,
    // which needs this.id set, as build requires.
    return (this.id == that.id || this.id.equals(that.id));
  }

  @Override
  public int hashCode() {
    // Seed, xor in the id's hash, then multiply; int multiplication wraps on overflow, so the
    // result is simply a mixed 32-bit value.
    int hashCode = 16777619;
    hashCode ^= this.id.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodleSimpleIdRequest{"
        + "id=" + this.id
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodleSimpleIdRequestAdapter implements Adapter<MoodleSimpleIdRequest, Builder> {
    @Override
    public void write(Protocol protocol, MoodleSimpleIdRequest struct) throws IOException {
      // Field id 1 and type STRING are what read matches on; changing either makes data written
      // before unreadable as this field.
      protocol.writeStructBegin("MoodleSimpleIdRequest");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      // The stop marker ends the field list; read's loop exits when it sees it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleSimpleIdRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields may arrive in any order and unknown ones may appear, so each is dispatched on its
      // field id until STOP.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // A field 1 of the wrong type is skipped, not misread, which leaves id unset and makes
            // build fail.
            if (field.typeId == TType.STRING) {
              builder.id(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped whole, so data carrying extra fields still reads.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no usable field 1 was seen.
      return builder.build();
    }

    @Override
    public MoodleSimpleIdRequest read(Protocol protocol) throws IOException {
      // A fresh Builder per call, so nothing carries over from an earlier read.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodleSimpleIdRequest> {
    private String id;

    public Builder() {
    }

    /**
     * Starts from an existing struct's id, to build a changed copy.
     */
    public Builder(MoodleSimpleIdRequest struct) {
      this.id = struct.id;
    }

    /**
     * Id of the object
     */
    public Builder id(String id) {
      // Null is rejected at once with NullPointerException, so id stays null only if this setter
      // is never called.
      Objects.requireNonNull(id, "Required field 'id' cannot be null");
      this.id = id;
      return this;
    }

    @Override
    public MoodleSimpleIdRequest build() {
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }

      return new MoodleSimpleIdRequest(this);
    }

    @Override
    public void reset() {
      // Clears the builder for reuse; build fails until id is set again.
      this.id = null;
    }
  }
}
