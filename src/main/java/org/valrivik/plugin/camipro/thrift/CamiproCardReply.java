/*
 * Carries a status and an optional list of cards between Thrift protocols and Android parcels.
 * ADAPTER.read fills a Builder field by field and calls build. CREATOR rebuilds an instance from
 * the two values, in the order writeToParcel wrote them. The Builder requires a status, but cards
 * may stay null; the Thrift writer then leaves field 2 out, while an empty list is still written.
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
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The user's cards.
 */
public final class CamiproCardReply implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = CamiproCardReply.class.getClassLoader();

  /**
   * Outcome
   */
  public final CamiproStatus status;

  /**
   * Cards
   */
  public final List<CamiproCard> cards;

  @SuppressWarnings("unchecked")
  private CamiproCardReply(Parcel in) {
    // Must read in the same order writeToParcel writes, status first and then cards; swapping
    // either side makes the casts fail.
    this.status = (CamiproStatus) in.readValue(CLASS_LOADER);
    this.cards = (List<CamiproCard>) in.readValue(CLASS_LOADER);
  }

  private CamiproCardReply(Builder builder) {
    this.status = builder.status;
    // The list is wrapped without being copied, so any later change to the list the builder was
    // given shows through this view. Null stays null, which keeps absent cards apart from an empty
    // list.
    this.cards = builder.cards == null ? null : Collections.unmodifiableList(builder.cards);
  }

  /**
   * Android looks up this exact static field name to recreate instances from a Parcel.
   */
  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproCardReply> CREATOR = new Parcelable.Creator<CamiproCardReply>() {
    @Override
    public CamiproCardReply createFromParcel(Parcel in) {
      return new CamiproCardReply(in);
    }

    @Override
    public CamiproCardReply[] newArray(int size) {
      return new CamiproCardReply[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.status);
    out.writeValue(this.cards);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CamiproCardReply, Builder> ADAPTER = new CamiproCardReplyAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproCardReply)) {
      return false;
    }

    CamiproCardReply that = (CamiproCardReply) o;
    // References are compared first, which also makes two null cards lists equal; otherwise cards
    // must be non-null and equal element by element.
    return (this.status == that.status || this.status.equals(that.status))
        && (this.cards == that.cards || (this.cards != null && this.cards.equals(that.cards)));
  }

  @Override
  public int hashCode() {
    // Each field's hash is XORed into the running value, which is then multiplied by the constant
    // with int overflow wrapping. Field order therefore changes the result, and null cards
    // contributes 0 before its multiply.
    int hashCode = 16777619;
    hashCode ^= this.status.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (cards == null) ? 0 : this.cards.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproCardReply{"
        + "status=" + this.status + ", "
        + "cards=" + this.cards
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproCardReplyAdapter implements Adapter<CamiproCardReply, Builder> {
    @Override
    public void write(Protocol protocol, CamiproCardReply struct) throws IOException {
      protocol.writeStructBegin("CamiproCardReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // status is required, so it is always written as its numeric wire value; OK, for instance,
      // goes out as 200.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // Absent cards are omitted from the wire, so a reader leaves its builder's cards null. An
      // empty list still writes field 2 with size 0.
      if (struct.cards != null) {
        protocol.writeFieldBegin("cards", 2, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.cards.size());
        for (CamiproCard item : struct.cards) {
          CamiproCard.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproCardReply read(Protocol protocol, Builder builder) throws IOException {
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
              // An I32 that maps to no CamiproStatus, say 500, aborts the whole read instead of
              // leaving status unset.
              if (status == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type CamiproStatus: " + value);
              }
              builder.status(status);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              // Pre-sized from the declared element count; each element is decoded with
              // CamiproCard's own adapter, in wire order.
              List<CamiproCard> list = new ArrayList<>(listMetadata.size);
              for (int k = 0; k < listMetadata.size; k++) {
                list.add(CamiproCard.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              builder.cards(list);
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
      // Throws IllegalStateException if no usable status field was seen, e.g. when field 1 arrived
      // with a non-I32 type and was skipped.
      return builder.build();
    }

    @Override
    public CamiproCardReply read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CamiproCardReply> {
    private CamiproStatus status;

    private List<CamiproCard> cards;

    public Builder() {
    }

    public Builder(CamiproCardReply struct) {
      this.status = struct.status;
      // Takes the struct's unmodifiable list as is; build wraps it once more rather than copying
      // it.
      this.cards = struct.cards;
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
     * Cards
     */
    public Builder cards(List<CamiproCard> cards) {
      this.cards = cards;
      return this;
    }

    @Override
    public CamiproCardReply build() {
      if (status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }

      return new CamiproCardReply(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.cards = null;
    }
  }
}
