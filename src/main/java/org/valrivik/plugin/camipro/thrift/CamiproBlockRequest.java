/*
 * Wraps one required card id as a Thrift struct and as an Android Parcelable. The Thrift writer
 * always sends the id as string field 1. The reader takes fields in any order, skips unknown or
 * mistyped ones, and ends in Builder.build(), which throws when no card id was found. The Builder
 * rejects a null id in its setter. The Parcel form stores the same single value through
 * writeValue/readValue, separately from the Thrift encoding and without the Builder's checks.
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
 * Names the card to block or unblock.
 */
public final class CamiproBlockRequest implements Struct, Parcelable {
  /**
   * Class loader passed to Parcel.readValue when the card id is restored.
   */
  private static final ClassLoader CLASS_LOADER = CamiproBlockRequest.class.getClassLoader();

  /**
   * Card id
   */
  public final String cardId;

  private CamiproBlockRequest(Parcel in) {
    // Reads back exactly what writeToParcel wrote; a new field would have to be read here in the
    // same position it is written.
    this.cardId = (String) in.readValue(CLASS_LOADER);
  }

  private CamiproBlockRequest(Builder builder) {
    this.cardId = builder.cardId;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproBlockRequest> CREATOR = new Parcelable.Creator<CamiproBlockRequest>() {
    @Override
    public CamiproBlockRequest createFromParcel(Parcel in) {
      return new CamiproBlockRequest(in);
    }

    @Override
    public CamiproBlockRequest[] newArray(int size) {
      return new CamiproBlockRequest[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The one value the Parcel constructor reads back.
    out.writeValue(this.cardId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CamiproBlockRequest, Builder> ADAPTER = new CamiproBlockRequestAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproBlockRequest)) {
      return false;
    }

    CamiproBlockRequest that = (CamiproBlockRequest) o;
    // Compares the card id alone; build() guarantees it is non-null, so equals is called directly.
    return (this.cardId == that.cardId || this.cardId.equals(that.cardId));
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    // Mixes only the card id, which matches equals.
    hashCode ^= this.cardId.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproBlockRequest{"
        + "cardId=" + this.cardId
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproBlockRequestAdapter implements Adapter<CamiproBlockRequest, Builder> {
    @Override
    public void write(Protocol protocol, CamiproBlockRequest struct) throws IOException {
      protocol.writeStructBegin("CamiproBlockRequest");
      // Always written, because build() refuses a request without an id.
      protocol.writeFieldBegin("cardId", 1, TType.STRING);
      protocol.writeString(struct.cardId);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproBlockRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // STOP ends the field list; every other field is matched by its id.
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // A field 1 of the wrong type is skipped, and build() then fails because cardId is
            // still unset.
            if (field.typeId == TType.STRING) {
              builder.cardId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped so that extra fields do not break the read.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when the stream held no usable field 1.
      return builder.build();
    }

    @Override
    public CamiproBlockRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CamiproBlockRequest> {
    private String cardId;

    public Builder() {
    }

    /**
     * Copies an existing request so a changed copy can be built.
     */
    public Builder(CamiproBlockRequest struct) {
      this.cardId = struct.cardId;
    }

    /**
     * Card id
     */
    public Builder cardId(String cardId) {
      // Rejects null right away, so the check in build() means only that the id was never set.
      Objects.requireNonNull(cardId, "Required field 'cardId' cannot be null");
      this.cardId = cardId;
      return this;
    }

    @Override
    public CamiproBlockRequest build() {
      if (cardId == null) {
        throw new IllegalStateException("Required field 'cardId' is missing");
      }

      return new CamiproBlockRequest(this);
    }

    @Override
    public void reset() {
      // After a reset, build() throws until a card id is set again.
      this.cardId = null;
    }
  }
}
