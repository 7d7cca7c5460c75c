/*
 * Carries a required status and an optional redirect URL between Thrift protocols and Android
 * parcels. ADAPTER.read walks the fields into a Builder and calls build, which rejects a missing
 * status. CREATOR rebuilds an instance from the two values in the order writeToParcel wrote them.
 * A null redirectUrl is simply left out of the Thrift output, so a reader sees it as null again.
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
 * Outcome of a recharge.
 */
public final class CamiproRechargeReply implements Struct, Parcelable {
  /**
   * Loader handed to Parcel.readValue when unpacking status and redirectUrl.
   */
  private static final ClassLoader CLASS_LOADER = CamiproRechargeReply.class.getClassLoader();

  /**
   * Outcome
   */
  public final CamiproStatus status;

  /**
   * Page to open next, e.g. a payment page
   */
  public final String redirectUrl;

  private CamiproRechargeReply(Parcel in) {
    // Reads back in writeToParcel's order: status, then redirectUrl.
    this.status = (CamiproStatus) in.readValue(CLASS_LOADER);
    this.redirectUrl = (String) in.readValue(CLASS_LOADER);
  }

  private CamiproRechargeReply(Builder builder) {
    this.status = builder.status;
    this.redirectUrl = builder.redirectUrl;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproRechargeReply> CREATOR = new Parcelable.Creator<CamiproRechargeReply>() {
    @Override
    public CamiproRechargeReply createFromParcel(Parcel in) {
      return new CamiproRechargeReply(in);
    }

    @Override
    public CamiproRechargeReply[] newArray(int size) {
      return new CamiproRechargeReply[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.status);
    out.writeValue(this.redirectUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CamiproRechargeReply, Builder> ADAPTER = new CamiproRechargeReplyAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproRechargeReply)) {
      return false;
    }

    CamiproRechargeReply that = (CamiproRechargeReply) o;
    // Status is compared by reference or equals. redirectUrl counts as equal when both are null,
    // through the reference check, or when a non-null value equals the other's.
    return (this.status == that.status || this.status.equals(that.status))
        && (this.redirectUrl == that.redirectUrl || (this.redirectUrl != null && this.redirectUrl.equals(that.redirectUrl)));
  }

  @Override
  public int hashCode() {
    // The hash XORs in each field's hash, then multiplies by the constant with wrapping int
    // overflow, and repeats. A null redirectUrl adds 0, and the order of fields changes the value.
    int hashCode = 16777619;
    hashCode ^= this.status.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (redirectUrl == null) ? 0 : this.redirectUrl.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproRechargeReply{"
        + "status=" + this.status + ", "
        + "redirectUrl=" + this.redirectUrl
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproRechargeReplyAdapter implements Adapter<CamiproRechargeReply, Builder> {
    @Override
    public void write(Protocol protocol, CamiproRechargeReply struct) throws IOException {
      protocol.writeStructBegin("CamiproRechargeReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // Required field, always written as the enum's number, e.g. AUTHENTICATION_ERROR as 407.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // Optional field 2 is written only when set; an empty string still counts as set and is
      // sent.
      if (struct.redirectUrl != null) {
        protocol.writeFieldBegin("redirectUrl", 2, TType.STRING);
        protocol.writeString(struct.redirectUrl);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproRechargeReply read(Protocol protocol, Builder builder) throws IOException {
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
              CamiproStatus status = CamiproStatus.findByValue(value);
              // A status number outside the enum, for instance 500, fails the read with a protocol
              // error.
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
              builder.redirectUrl(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no valid status field arrived.
      return builder.build();
    }

    @Override
    public CamiproRechargeReply read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CamiproRechargeReply> {
    private CamiproStatus status;

    private String redirectUrl;

    public Builder() {
    }

    public Builder(CamiproRechargeReply struct) {
      // Copies both fields so a changed reply can be built from an existing one.
      this.status = struct.status;
      this.redirectUrl = struct.redirectUrl;
    }

    /**
     * Outcome
     */
    public Builder status(CamiproStatus status) {
      Objects.requireNonNull(status, "Required field 'status' cannot be null");
      this.status = status;
      return this;
    }

    /**
     * Page to open next, e.g. a payment page
     */
    public Builder redirectUrl(String redirectUrl) {
      this.redirectUrl = redirectUrl;
      return this;
    }

    @Override
    public CamiproRechargeReply build() {
      // Checked here as well as in status(), since a fresh or reset Builder starts with status
      // null.
      if (status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }

      return new CamiproRechargeReply(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.redirectUrl = null;
    }
  }
}
