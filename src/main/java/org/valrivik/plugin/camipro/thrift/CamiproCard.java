/*
 * Describes one card of the user: id, title and status text are required strings, enableBlock is a
 * required flag, and enableUnblock, subtitle and color are optional. Data enters in one of two
 * ways. From Thrift, the adapter reads fields 1 to 7 by id into a Builder, and build() enforces
 * the four required ones. From a Parcel, CREATOR reads the seven values in the fixed order that
 * writeToParcel wrote them. The Thrift writer always emits fields 1 to 4 and emits 5 to 7 only
 * when they are non-null, so a missing optional value comes back as null after a round trip.
 * equals and hashCode cover all seven fields.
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
 * A card of the user.
 */
public final class CamiproCard implements Struct, Parcelable {
  /**
   * Class loader passed to every Parcel.readValue call below.
   */
  private static final ClassLoader CLASS_LOADER = CamiproCard.class.getClassLoader();

  /**
   * Card id
   */
  public final String id;

  /**
   * Card name
   */
  public final String title;

  /**
   * State, as text
   */
  public final String status;

  /**
   * The card can be blocked
   */
  public final Boolean enableBlock;

  /**
   * The card can be unblocked
   */
  public final Boolean enableUnblock;

  /**
   * Extra line
   */
  public final String subtitle;

  /**
   * RGB colour of the state text
   */
  public final Integer color;

  /**
   * Reads seven values in the order writeToParcel writes them. Reordering either side swaps values
   * between two String fields without any error, or throws ClassCastException when a String lands
   * in a Boolean or Integer field.
   */
  private CamiproCard(Parcel in) {
    this.id = (String) in.readValue(CLASS_LOADER);
    this.title = (String) in.readValue(CLASS_LOADER);
    this.status = (String) in.readValue(CLASS_LOADER);
    // Unlike build(), this path checks no required fields; each value comes back as it was
    // written, null included.
    this.enableBlock = (Boolean) in.readValue(CLASS_LOADER);
    this.enableUnblock = (Boolean) in.readValue(CLASS_LOADER);
    this.subtitle = (String) in.readValue(CLASS_LOADER);
    this.color = (Integer) in.readValue(CLASS_LOADER);
  }

  /**
   * The Builder has already checked the required fields in build(), so they are copied here
   * without further checks.
   */
  private CamiproCard(Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
    this.status = builder.status;
    this.enableBlock = builder.enableBlock;
    this.enableUnblock = builder.enableUnblock;
    this.subtitle = builder.subtitle;
    this.color = builder.color;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproCard> CREATOR = new Parcelable.Creator<CamiproCard>() {
    @Override
    public CamiproCard createFromParcel(Parcel in) {
      return new CamiproCard(in);
    }

    @Override
    public CamiproCard[] newArray(int size) {
      return new CamiproCard[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    // This order must match the Parcel constructor one for one.
    out.writeValue(this.id);
    out.writeValue(this.title);
    out.writeValue(this.status);
    out.writeValue(this.enableBlock);
    out.writeValue(this.enableUnblock);
    out.writeValue(this.subtitle);
    out.writeValue(this.color);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CamiproCard, Builder> ADAPTER = new CamiproCardAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproCard)) {
      return false;
    }

    CamiproCard that = (CamiproCard) o;
    // The required fields call equals directly, since build() guarantees they are non-null. The
    // optional ones check for null first, so two nulls match through == and equals is never called
    // on a null. For color, == on two Integers compares references, so equal values held in
    // different boxes fall through to equals.
    return (this.id == that.id || this.id.equals(that.id))
        && (this.title == that.title || this.title.equals(that.title))
        && (this.status == that.status || this.status.equals(that.status))
        && (this.enableBlock == that.enableBlock || this.enableBlock.equals(that.enableBlock))
        && (this.enableUnblock == that.enableUnblock || (this.enableUnblock != null && this.enableUnblock.equals(that.enableUnblock)))
        && (this.subtitle == that.subtitle || (this.subtitle != null && this.subtitle.equals(that.subtitle)))
        && (this.color == that.color || (this.color != null && this.color.equals(that.color)));
  }

  @Override
  public int hashCode() {
    // Each field is XORed in and then multiplied, in declaration order, so the same values in
    // different fields usually give different hashes.
    int hashCode = 16777619;
    hashCode ^= this.id.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.title.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.status.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.enableBlock.hashCode();
    hashCode *= 0x811c9dc5;
    // A null optional contributes 0, but the multiply still runs, so later fields keep their own
    // position in the mix.
    hashCode ^= (enableUnblock == null) ? 0 : this.enableUnblock.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (subtitle == null) ? 0 : this.subtitle.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (color == null) ? 0 : this.color.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproCard{"
        + "id=" + this.id + ", "
        + "title=" + this.title + ", "
        + "status=" + this.status + ", "
        + "enableBlock=" + this.enableBlock + ", "
        + "enableUnblock=" + this.enableUnblock + ", "
        + "subtitle=" + this.subtitle + ", "
        + "color=" + this.color
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproCardAdapter implements Adapter<CamiproCard, Builder> {
    @Override
    public void write(Protocol protocol, CamiproCard struct) throws IOException {
      protocol.writeStructBegin("CamiproCard");
      // Fields 1 to 4 are always written, in id order.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("title", 2, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("status", 3, TType.STRING);
      protocol.writeString(struct.status);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("enableBlock", 4, TType.BOOL);
      // writeBool takes a primitive, so the Boolean is unboxed here.
      protocol.writeBool(struct.enableBlock);
      protocol.writeFieldEnd();
      // Optional fields are left out when null, so on reading the Builder keeps them null.
      if (struct.enableUnblock != null) {
        protocol.writeFieldBegin("enableUnblock", 5, TType.BOOL);
        protocol.writeBool(struct.enableUnblock);
        protocol.writeFieldEnd();
      }
      if (struct.subtitle != null) {
        protocol.writeFieldBegin("subtitle", 6, TType.STRING);
        protocol.writeString(struct.subtitle);
        protocol.writeFieldEnd();
      }
      if (struct.color != null) {
        protocol.writeFieldBegin("color", 7, TType.I32);
        // The Integer is unboxed and written as a plain i32.
        protocol.writeI32(struct.color);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproCard read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads fields by id until STOP, so the order in which fields arrive does not matter.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.id(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.title(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              builder.status(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            // A field 4 of the wrong type is skipped, and build() later fails because enableBlock
            // is required.
            if (field.typeId == TType.BOOL) {
              builder.enableBlock(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 5:
            if (field.typeId == TType.BOOL) {
              // An optional field with a wrong type is skipped and simply stays null.
              builder.enableUnblock(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 6:
            if (field.typeId == TType.STRING) {
              builder.subtitle(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 7:
            if (field.typeId == TType.I32) {
              // The i32 is autoboxed into the Integer setter.
              builder.color(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped, so input with extra fields still parses.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Enforces the required fields. For example, a stream carrying only fields 1, 2 and 3 ends
      // in IllegalStateException "Required field 'enableBlock' is missing".
      return builder.build();
    }

    @Override
    public CamiproCard read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CamiproCard> {
    private String id;

    private String title;

    private String status;

    private Boolean enableBlock;

    private Boolean enableUnblock;

    private String subtitle;

    private Integer color;

    public Builder() {
    }

    /**
     * Copies all seven fields so a changed copy can be built.
     */
    public Builder(CamiproCard struct) {
      this.id = struct.id;
      this.title = struct.title;
      this.status = struct.status;
      this.enableBlock = struct.enableBlock;
      this.enableUnblock = struct.enableUnblock;
      this.subtitle = struct.subtitle;
      this.color = struct.color;
    }

    /**
     * Card id
     */
    public Builder id(String id) {
      // Required setters reject null at once; the checks in build() then catch only fields that
      // were never set.
      Objects.requireNonNull(id, "Required field 'id' cannot be null");
      this.id = id;
      return this;
    }

    /**
     * Card name
     */
    public Builder title(String title) {
      Objects.requireNonNull(title, "Required field 'title' cannot be null");
      this.title = title;
      return this;
    }

    /**
     * State, as text
     */
    public Builder status(String status) {
      Objects.requireNonNull(status, "Required field 'status' cannot be null");
      this.status = status;
      return this;
    }

    /**
     * The card can be blocked
     */
    public Builder enableBlock(Boolean enableBlock) {
      Objects.requireNonNull(enableBlock, "Required field 'enableBlock' cannot be null");
      this.enableBlock = enableBlock;
      return this;
    }

    /**
     * The card can be unblocked
     */
    public Builder enableUnblock(Boolean enableUnblock) {
      // Optional setters accept null, which clears the value so the Thrift writer omits the field.
      this.enableUnblock = enableUnblock;
      return this;
    }

    /**
     * Extra line
     */
    public Builder subtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    /**
     * RGB colour of the state text
     */
    public Builder color(Integer color) {
      this.color = color;
      return this;
    }

    @Override
    public CamiproCard build() {
      // Checked in the order id, title, status, enableBlock; the first missing one is named in the
      // exception.
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }

      if (title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }

      if (status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }

      if (enableBlock == null) {
        throw new IllegalStateException("Required field 'enableBlock' is missing");
      }

      return new CamiproCard(this);
    }

    @Override
    public void reset() {
      // Clears the optional fields as well as the required ones, so nothing carries over into the
      // next build.
      this.id = null;
      this.title = null;
      this.status = null;
      this.enableBlock = null;
      this.enableUnblock = null;
      this.subtitle = null;
      this.color = null;
    }
  }
}
