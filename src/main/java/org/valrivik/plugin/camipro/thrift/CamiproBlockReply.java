/*
 * Holds the one required CamiproStatus that a block or unblock returns, as a Thrift struct and as
 * an Android Parcelable. The adapter writes status.value as an i32 in field 1. On reading, it maps
 * the integer back through CamiproStatus.findByValue and fails with a protocol error when no
 * constant matches. The Builder enforces presence: its setter rejects null, and build() throws if
 * status was never set, so a reply read from a stream always has a status. The Parcel path stores
 * the enum through writeValue/readValue and does not use the Builder.
 */
package org.valrivik.plugin.camipro.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

/**
 * Outcome of a block or unblock.
 */
public final class CamiproBlockReply implements Struct, Parcelable {
  /**
   * Class loader given to Parcel.readValue so it can resolve the stored CamiproStatus.
   */
  private static final ClassLoader CLASS_LOADER = CamiproBlockReply.class.getClassLoader();

  /**
   * Outcome
   */
  public final CamiproStatus status;

  private CamiproBlockReply(Parcel in) {
    // The cast holds when the Parcel was filled by this class's writeToParcel; this path does not
    // go through the Builder's checks.
    this.status = (CamiproStatus) in.readValue(CLASS_LOADER);
  }

  private CamiproBlockReply(Builder builder) {
    this.status = builder.status;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproBlockReply> CREATOR = new Parcelable.Creator<CamiproBlockReply>() {
    @Override
    public CamiproBlockReply createFromParcel(Parcel in) {
      return new CamiproBlockReply(in);
    }

    @Override
    public CamiproBlockReply[] newArray(int size) {
      return new CamiproBlockReply[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    // There is only one value, so order is trivial here; a new field must be added here and in the
    // Parcel constructor at the same position.
    out.writeValue(this.status);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CamiproBlockReply, Builder> ADAPTER = new CamiproBlockReplyAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproBlockReply)) {
      return false;
    }

    CamiproBlockReply that = (CamiproBlockReply) o;
    // Compares status alone; a reply made by build() never has a null status, so equals can be
    // called directly.
    return (this.status == that.status || this.status.equals(that.status));
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    // Mixes only status, which matches equals.
    hashCode ^= this.status.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproBlockReply{"
        + "status=" + this.status
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproBlockReplyAdapter implements Adapter<CamiproBlockReply, Builder> {
    @Override
    public void write(Protocol protocol, CamiproBlockReply struct) throws IOException {
      protocol.writeStructBegin("CamiproBlockReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // The enum goes over the wire as its integer value, not its name; the reader depends on
      // findByValue to turn it back into a constant.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproBlockReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              int value = protocol.readI32();
              // findByValue returns null for an integer that no CamiproStatus constant carries.
              CamiproStatus status = CamiproStatus.findByValue(value);
              if (status == null) {
                // An unknown status value ends the read with a protocol error instead of being
                // skipped, because the required field could not be filled.
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type CamiproStatus: " + value);
              }
              builder.status(status);
            } else {
              // A field 1 of the wrong type is skipped, and build() later reports status as
              // missing.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped so that extra fields do not stop the read.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no usable field 1 arrived before STOP.
      return builder.build();
    }

    @Override
    public CamiproBlockReply read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CamiproBlockReply> {
    private CamiproStatus status;

    public Builder() {
    }

    /**
     * Copies an existing reply so a changed copy can be built.
     */
    public Builder(CamiproBlockReply struct) {
      this.status = struct.status;
    }

    /**
     * Outcome
     */
    public Builder status(CamiproStatus status) {
      // Rejects null at once, so the check in build() only fires when status was never set.
      Objects.requireNonNull(status, "Required field 'status' cannot be null");
      this.status = status;
      return this;
    }

    @Override
    public CamiproBlockReply build() {
      if (status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }

      return new CamiproBlockReply(this);
    }

    @Override
    public void reset() {
      // After a reset, build() throws until status is set again.
      this.status = null;
    }
  }
}
