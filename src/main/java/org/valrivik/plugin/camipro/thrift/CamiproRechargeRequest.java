/*
 * Describes a request to add an amount, optionally to a named account, and moves it between Thrift
 * protocols and Android parcels. amount is required: Builder.amount rejects null and build throws
 * without it. accountId may stay null and is then left out of the Thrift output. ADAPTER.read
 * fills a Builder from the wire and builds it, and CREATOR rebuilds an instance from the values
 * writeToParcel stores, in the same order.
 */
package org.valrivik.plugin.camipro.thrift;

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
 * Adds credit to an account.
 */
public final class CamiproRechargeRequest implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = CamiproRechargeRequest.class.getClassLoader();

  /**
   * Account to recharge; null for the default account
   */
  public final String accountId;

  /**
   * Amount to add
   */
  public final Double amount;

  private CamiproRechargeRequest(Parcel in) {
    // Order must match writeToParcel: accountId first, then amount.
    this.accountId = (String) in.readValue(CLASS_LOADER);
    this.amount = (Double) in.readValue(CLASS_LOADER);
  }

  private CamiproRechargeRequest(Builder builder) {
    this.accountId = builder.accountId;
    this.amount = builder.amount;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproRechargeRequest> CREATOR = new Parcelable.Creator<CamiproRechargeRequest>() {
    @Override
    public CamiproRechargeRequest createFromParcel(Parcel in) {
      return new CamiproRechargeRequest(in);
    }

    @Override
    public CamiproRechargeRequest[] newArray(int size) {
      return new CamiproRechargeRequest[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.accountId);
    out.writeValue(this.amount);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CamiproRechargeRequest, Builder> ADAPTER = new CamiproRechargeRequestAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproRechargeRequest)) {
      return false;
    }

    CamiproRechargeRequest that = (CamiproRechargeRequest) o;
    // accountId compares equal when both are null. amount uses Double.equals, so 0.0 and -0.0
    // differ while two NaN amounts are equal.
    return (this.accountId == that.accountId || (this.accountId != null && this.accountId.equals(that.accountId)))
        && (this.amount == that.amount || this.amount.equals(that.amount));
  }

  @Override
  public int hashCode() {
    // accountId is mixed in first, so swapping the field order changes the hash. A null accountId
    // contributes 0 before the multiply, and int overflow just wraps.
    int hashCode = 16777619;
    hashCode ^= (accountId == null) ? 0 : this.accountId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.amount.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproRechargeRequest{"
        + "accountId=" + this.accountId + ", "
        + "amount=" + this.amount
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproRechargeRequestAdapter implements Adapter<CamiproRechargeRequest, Builder> {
    @Override
    public void write(Protocol protocol, CamiproRechargeRequest struct) throws IOException {
      protocol.writeStructBegin("CamiproRechargeRequest");
      // A null accountId is not sent, so a reader leaves its builder's accountId null.
      if (struct.accountId != null) {
        protocol.writeFieldBegin("accountId", 1, TType.STRING);
        protocol.writeString(struct.accountId);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldBegin("amount", 2, TType.DOUBLE);
      // Required, so always sent; the Double is unboxed to the wire's 8-byte double.
      protocol.writeDouble(struct.amount);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproRechargeRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.accountId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.DOUBLE) {
              // The primitive read is boxed to Double for the builder, so a value like 12.5
              // arrives non-null.
              builder.amount(protocol.readDouble());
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
      // Throws IllegalStateException when no DOUBLE field 2 was read, for example if amount
      // arrived as a string and was skipped.
      return builder.build();
    }

    @Override
    public CamiproRechargeRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CamiproRechargeRequest> {
    private String accountId;

    private Double amount;

    public Builder() {
    }

    public Builder(CamiproRechargeRequest struct) {
      // Copies both fields so a request can be rebuilt with one value changed.
      this.accountId = struct.accountId;
      this.amount = struct.amount;
    }

    /**
     * Account to recharge; null for the default account
     */
    public Builder accountId(String accountId) {
      this.accountId = accountId;
      return this;
    }

    /**
     * Amount to add
     */
    public Builder amount(Double amount) {
      Objects.requireNonNull(amount, "Required field 'amount' cannot be null");
      this.amount = amount;
      return this;
    }

    @Override
    public CamiproRechargeRequest build() {
      // Needed besides the check in amount(), because a new or reset Builder holds null until
      // amount is called.
      if (amount == null) {
        throw new IllegalStateException("Required field 'amount' is missing");
      }

      return new CamiproRechargeRequest(this);
    }

    @Override
    public void reset() {
      this.accountId = null;
      this.amount = null;
    }
  }
}
