/*
 * Holds one history entry, with a required title and amount and an optional subtitle and details
 * link, and moves it between Thrift protocols and Android parcels. The Builder's setters reject
 * null for title and amount, and build checks both are present, so every instance from the Builder
 * or ADAPTER.read has them. ADAPTER.write always emits fields 1 and 2, and emits 3 and 4 only when
 * set. CREATOR reads the four values back in the order writeToParcel stores them.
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
 * One line of an account's history.
 */
public final class CamiproTransaction implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = CamiproTransaction.class.getClassLoader();

  /**
   * What the transaction was
   */
  public final String title;

  /**
   * Signed amount: positive for credits
   */
  public final Double amount;

  /**
   * Date, place or message
   */
  public final String subtitle;

  /**
   * Page with the details
   */
  public final String detailsUrl;

  private CamiproTransaction(Parcel in) {
    // Reads in writeToParcel's order: title, amount, subtitle, detailsUrl. Reordering either side
    // would cast a String to Double, or the reverse, and fail.
    this.title = (String) in.readValue(CLASS_LOADER);
    this.amount = (Double) in.readValue(CLASS_LOADER);
    this.subtitle = (String) in.readValue(CLASS_LOADER);
    this.detailsUrl = (String) in.readValue(CLASS_LOADER);
  }

  private CamiproTransaction(Builder builder) {
    this.title = builder.title;
    this.amount = builder.amount;
    this.subtitle = builder.subtitle;
    this.detailsUrl = builder.detailsUrl;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproTransaction> CREATOR = new Parcelable.Creator<CamiproTransaction>() {
    @Override
    public CamiproTransaction createFromParcel(Parcel in) {
      return new CamiproTransaction(in);
    }

    @Override
    public CamiproTransaction[] newArray(int size) {
      return new CamiproTransaction[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.title);
    out.writeValue(this.amount);
    out.writeValue(this.subtitle);
    out.writeValue(this.detailsUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CamiproTransaction, Builder> ADAPTER = new CamiproTransactionAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproTransaction)) {
      return false;
    }

    CamiproTransaction that = (CamiproTransaction) o;
    // title and amount are compared by reference, then by equals, while the optional fields are
    // equal when both are null. amount uses Double.equals, so -0.0 and 0.0 differ and NaN equals
    // NaN.
    return (this.title == that.title || this.title.equals(that.title))
        && (this.amount == that.amount || this.amount.equals(that.amount))
        && (this.subtitle == that.subtitle || (this.subtitle != null && this.subtitle.equals(that.subtitle)))
        && (this.detailsUrl == that.detailsUrl || (this.detailsUrl != null && this.detailsUrl.equals(that.detailsUrl)));
  }

  @Override
  public int hashCode() {
    // Fields are folded in declaration order: XOR in the field's hash, then multiply by the
    // constant, letting int overflow wrap. Each null optional field XORs 0 but is still
    // multiplied, so its position still counts.
    int hashCode = 16777619;
    hashCode ^= this.title.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.amount.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (subtitle == null) ? 0 : this.subtitle.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (detailsUrl == null) ? 0 : this.detailsUrl.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproTransaction{"
        + "title=" + this.title + ", "
        + "amount=" + this.amount + ", "
        + "subtitle=" + this.subtitle + ", "
        + "detailsUrl=" + this.detailsUrl
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproTransactionAdapter implements Adapter<CamiproTransaction, Builder> {
    @Override
    public void write(Protocol protocol, CamiproTransaction struct) throws IOException {
      protocol.writeStructBegin("CamiproTransaction");
      protocol.writeFieldBegin("title", 1, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("amount", 2, TType.DOUBLE);
      // Unboxes the required amount and keeps its sign on the wire, so -4.5 stays -4.5.
      protocol.writeDouble(struct.amount);
      protocol.writeFieldEnd();
      // Optional fields 3 and 4 are skipped when null, so a reader sees them as null; an empty
      // string is still written.
      if (struct.subtitle != null) {
        protocol.writeFieldBegin("subtitle", 3, TType.STRING);
        protocol.writeString(struct.subtitle);
        protocol.writeFieldEnd();
      }
      if (struct.detailsUrl != null) {
        protocol.writeFieldBegin("detailsUrl", 4, TType.STRING);
        protocol.writeString(struct.detailsUrl);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproTransaction read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.title(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.DOUBLE) {
              // readDouble's primitive result is boxed, so amount is never null after this branch.
              builder.amount(protocol.readDouble());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              builder.subtitle(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.STRING) {
              builder.detailsUrl(protocol.readString());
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
      // Throws IllegalStateException if title or amount never arrived with the right type; title
      // is checked first.
      return builder.build();
    }

    @Override
    public CamiproTransaction read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CamiproTransaction> {
    private String title;

    private Double amount;

    private String subtitle;

    private String detailsUrl;

    public Builder() {
    }

    public Builder(CamiproTransaction struct) {
      // Copies all four fields so an entry can be rebuilt with some of them changed.
      this.title = struct.title;
      this.amount = struct.amount;
      this.subtitle = struct.subtitle;
      this.detailsUrl = struct.detailsUrl;
    }

    /**
     * What the transaction was
     */
    public Builder title(String title) {
      Objects.requireNonNull(title, "Required field 'title' cannot be null");
      this.title = title;
      return this;
    }

    /**
     * Signed amount: positive for credits
     */
    public Builder amount(Double amount) {
      Objects.requireNonNull(amount, "Required field 'amount' cannot be null");
      this.amount = amount;
      return this;
    }

    /**
     * Date, place or message
     */
    public Builder subtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    /**
     * Page with the details
     */
    public Builder detailsUrl(String detailsUrl) {
      this.detailsUrl = detailsUrl;
      return this;
    }

    @Override
    public CamiproTransaction build() {
      // A fresh or reset Builder holds null for both required fields until their setters run, so
      // this check is what catches an omitted call.
      if (title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }

      if (amount == null) {
        throw new IllegalStateException("Required field 'amount' is missing");
      }

      return new CamiproTransaction(this);
    }

    @Override
    public void reset() {
      // Clears every field so the Builder can be reused; build then fails until title and amount
      // are set again.
      this.title = null;
      this.amount = null;
      this.subtitle = null;
      this.detailsUrl = null;
    }
  }
}
