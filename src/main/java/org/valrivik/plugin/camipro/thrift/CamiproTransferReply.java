/*
 * Carries the result of a credit transfer: a required status and an optional refusal text.
 * Instances are immutable and come from three paths. The Builder enforces the status. The Thrift
 * adapter reads or writes the struct over a Protocol. CREATOR and writeToParcel round-trip it
 * through an Android Parcel. The adapter's read fills a Builder field by field and ends with
 * build(), so a reply without a status fails there.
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
 * Outcome of a transfer.
 */
public final class CamiproTransferReply implements Struct, Parcelable {
  /**
   * Passed to Parcel.readValue so the stored values can be rebuilt when the parcel is
   * unmarshalled.
   */
  private static final ClassLoader CLASS_LOADER = CamiproTransferReply.class.getClassLoader();

  /**
   * Outcome
   */
  public final CamiproStatus status;

  /**
   * Why the transfer was refused, for the user
   */
  public final String errorMessage;

  /**
   * Reads the two values in the order writeToParcel wrote them. This path takes whatever was
   * stored, including null, and runs no required-field check.
   */
  private CamiproTransferReply(Parcel in) {
    this.status = (CamiproStatus) in.readValue(CLASS_LOADER);
    this.errorMessage = (String) in.readValue(CLASS_LOADER);
  }

  /**
   * Only reached through Builder.build(), which has already rejected a missing status.
   */
  private CamiproTransferReply(Builder builder) {
    this.status = builder.status;
    this.errorMessage = builder.errorMessage;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproTransferReply> CREATOR = new Parcelable.Creator<CamiproTransferReply>() {
    @Override
    public CamiproTransferReply createFromParcel(Parcel in) {
      return new CamiproTransferReply(in);
    }

    @Override
    public CamiproTransferReply[] newArray(int size) {
      return new CamiproTransferReply[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.status);
    out.writeValue(this.errorMessage);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so there are no content flags to report.
    return 0;
  }

  /**
   * Shared stateless adapter; write(Protocol) and any reader go through this one instance.
   */
  public static final Adapter<CamiproTransferReply, Builder> ADAPTER = new CamiproTransferReplyAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproTransferReply)) {
      return false;
    }

    CamiproTransferReply that = (CamiproTransferReply) o;
    // status is required, so for built instances it is non-null and compared with equals.
    // errorMessage may be null, and two nulls match through the == test.
    return (this.status == that.status || this.status.equals(that.status))
        && (this.errorMessage == that.errorMessage || (this.errorMessage != null && this.errorMessage.equals(that.errorMessage)));
  }

  @Override
  public int hashCode() {
    // Folds the fields in declaration order: XOR a field's hash into the running value, then
    // multiply, letting int overflow wrap. With h = status.hashCode() and no errorMessage, the
    // result is ((16777619 ^ h) * 0x811c9dc5 ^ 0) * 0x811c9dc5.
    int hashCode = 16777619;
    hashCode ^= this.status.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (errorMessage == null) ? 0 : this.errorMessage.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproTransferReply{"
        + "status=" + this.status + ", "
        + "errorMessage=" + this.errorMessage
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproTransferReplyAdapter implements Adapter<CamiproTransferReply, Builder> {
    @Override
    public void write(Protocol protocol, CamiproTransferReply struct) throws IOException {
      protocol.writeStructBegin("CamiproTransferReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // Needs a non-null status, which Builder.build() guarantees; the enum goes on the wire as
      // its numeric value.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // Optional field: left out entirely when null, so a reader sees no field 2 and its builder
      // keeps a null message.
      if (struct.errorMessage != null) {
        protocol.writeFieldBegin("errorMessage", 2, TType.STRING);
        protocol.writeString(struct.errorMessage);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproTransferReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads fields until the STOP marker; they may arrive in any order and each sets one builder
      // value.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // A known id with an unexpected wire type is skipped instead of read.
            if (field.typeId == TType.I32) {
              int value = protocol.readI32();
              CamiproStatus status = CamiproStatus.findByValue(value);
              // findByValue gives null for a number with no matching constant, and that case is
              // treated as a protocol error rather than skipped.
              if (status == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type CamiproStatus: " + value);
              }
              builder.status(status);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.errorMessage(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped, so extra fields from the sender are ignored.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no valid field 1 was read.
      return builder.build();
    }

    @Override
    public CamiproTransferReply read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CamiproTransferReply> {
    private CamiproStatus status;

    private String errorMessage;

    public Builder() {
    }

    /**
     * Starts from an existing reply's values, for example to copy it with one field changed.
     */
    public Builder(CamiproTransferReply struct) {
      this.status = struct.status;
      this.errorMessage = struct.errorMessage;
    }

    /**
     * Outcome
     */
    public Builder status(CamiproStatus status) {
      // Rejecting null here means build() can only fail if status was never set.
      Objects.requireNonNull(status, "Required field 'status' cannot be null");
      this.status = status;
      return this;
    }

    /**
     * Why the transfer was refused, for the user
     */
    public Builder errorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    @Override
    public CamiproTransferReply build() {
      if (status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }

      return new CamiproTransferReply(this);
    }

    @Override
    public void reset() {
      // Clears both fields so the builder can be reused for another read.
      this.status = null;
      this.errorMessage = null;
    }
  }
}
