/*
 * Describes a credit transfer to a person: an optional source account, a required recipient id and
 * amount, and an optional message. The Builder enforces the two required fields. The adapter
 * writes fields 1 to 4 and omits the optional ones when they are null. The Parcel path round-trips
 * all four values in a fixed order. The adapter's read collects fields into a Builder, and build()
 * rejects a request that lacks a recipient or an amount.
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
 * Sends credit to a person.
 */
public final class CamiproTransferRequest implements Struct, Parcelable {
  /**
   * Passed to Parcel.readValue to rebuild each stored value.
   */
  private static final ClassLoader CLASS_LOADER = CamiproTransferRequest.class.getClassLoader();

  /**
   * Source account; null for the default account
   */
  public final String accountId;

  /**
   * Recipient, a directory entry id
   */
  public final String personId;

  /**
   * Amount to send
   */
  public final Double amount;

  /**
   * Message for the recipient
   */
  public final String message;

  /**
   * Order must match writeToParcel: accountId, personId, amount, message. The amount comes back as
   * a boxed Double.
   */
  private CamiproTransferRequest(Parcel in) {
    this.accountId = (String) in.readValue(CLASS_LOADER);
    this.personId = (String) in.readValue(CLASS_LOADER);
    this.amount = (Double) in.readValue(CLASS_LOADER);
    this.message = (String) in.readValue(CLASS_LOADER);
  }

  /**
   * Only reached through Builder.build(), after personId and amount were checked.
   */
  private CamiproTransferRequest(Builder builder) {
    this.accountId = builder.accountId;
    this.personId = builder.personId;
    this.amount = builder.amount;
    this.message = builder.message;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproTransferRequest> CREATOR = new Parcelable.Creator<CamiproTransferRequest>() {
    @Override
    public CamiproTransferRequest createFromParcel(Parcel in) {
      return new CamiproTransferRequest(in);
    }

    @Override
    public CamiproTransferRequest[] newArray(int size) {
      return new CamiproTransferRequest[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.accountId);
    out.writeValue(this.personId);
    out.writeValue(this.amount);
    out.writeValue(this.message);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CamiproTransferRequest, Builder> ADAPTER = new CamiproTransferRequestAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproTransferRequest)) {
      return false;
    }

    CamiproTransferRequest that = (CamiproTransferRequest) o;
    // The required personId and amount are compared with equals directly; the optional fields
    // accept two nulls via ==. Double.equals compares bits, so 0.0 and -0.0 differ and NaN equals
    // NaN.
    return (this.accountId == that.accountId || (this.accountId != null && this.accountId.equals(that.accountId)))
        && (this.personId == that.personId || this.personId.equals(that.personId))
        && (this.amount == that.amount || this.amount.equals(that.amount))
        && (this.message == that.message || (this.message != null && this.message.equals(that.message)));
  }

  @Override
  public int hashCode() {
    // Same XOR-then-multiply fold as the other structs, over four fields; a null optional field
    // adds 0. Equal Double amounts always hash alike, matching equals.
    int hashCode = 16777619;
    hashCode ^= (accountId == null) ? 0 : this.accountId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.personId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.amount.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (message == null) ? 0 : this.message.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproTransferRequest{"
        + "accountId=" + this.accountId + ", "
        + "personId=" + this.personId + ", "
        + "amount=" + this.amount + ", "
        + "message=" + this.message
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproTransferRequestAdapter implements Adapter<CamiproTransferRequest, Builder> {
    @Override
    public void write(Protocol protocol, CamiproTransferRequest struct) throws IOException {
      protocol.writeStructBegin("CamiproTransferRequest");
      // A null accountId means the default account and is sent as the absence of field 1.
      if (struct.accountId != null) {
        protocol.writeFieldBegin("accountId", 1, TType.STRING);
        protocol.writeString(struct.accountId);
        protocol.writeFieldEnd();
      }
      // personId and amount are always written and must be non-null, which build() ensures.
      // writeDouble takes the unboxed value.
      protocol.writeFieldBegin("personId", 2, TType.STRING);
      protocol.writeString(struct.personId);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("amount", 3, TType.DOUBLE);
      protocol.writeDouble(struct.amount);
      protocol.writeFieldEnd();
      // An absent message is omitted, like accountId.
      if (struct.message != null) {
        protocol.writeFieldBegin("message", 4, TType.STRING);
        protocol.writeString(struct.message);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproTransferRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // Each known id is read only with its expected type; a type mismatch or an unknown id is
        // skipped.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.accountId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.personId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.DOUBLE) {
              // The primitive from readDouble is boxed into the Double the builder takes.
              builder.amount(protocol.readDouble());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.STRING) {
              builder.message(protocol.readString());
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
      // Throws IllegalStateException if field 2 or field 3 never arrived with the right type.
      return builder.build();
    }

    @Override
    public CamiproTransferRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CamiproTransferRequest> {
    private String accountId;

    private String personId;

    private Double amount;

    private String message;

    public Builder() {
    }

    /**
     * Copies all four values from an existing request so one can be changed before build().
     */
    public Builder(CamiproTransferRequest struct) {
      this.accountId = struct.accountId;
      this.personId = struct.personId;
      this.amount = struct.amount;
      this.message = struct.message;
    }

    /**
     * Source account; null for the default account
     */
    public Builder accountId(String accountId) {
      // null is allowed and selects the default account.
      this.accountId = accountId;
      return this;
    }

    /**
     * Recipient, a directory entry id
     */
    public Builder personId(String personId) {
      // Only null is rejected; an empty string passes.
      Objects.requireNonNull(personId, "Required field 'personId' cannot be null");
      this.personId = personId;
      return this;
    }

    /**
     * Amount to send
     */
    public Builder amount(Double amount) {
      // Only null is rejected; zero, negative or NaN amounts pass through unchanged.
      Objects.requireNonNull(amount, "Required field 'amount' cannot be null");
      this.amount = amount;
      return this;
    }

    /**
     * Message for the recipient
     */
    public Builder message(String message) {
      this.message = message;
      return this;
    }

    @Override
    public CamiproTransferRequest build() {
      // Checked in field order, so a request missing both fields reports personId.
      if (personId == null) {
        throw new IllegalStateException("Required field 'personId' is missing");
      }

      if (amount == null) {
        throw new IllegalStateException("Required field 'amount' is missing");
      }

      return new CamiproTransferRequest(this);
    }

    @Override
    public void reset() {
      // Clears every field so the builder can be reused.
      this.accountId = null;
      this.personId = null;
      this.amount = null;
      this.message = null;
    }
  }
}
