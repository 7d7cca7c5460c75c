/*
 * Holds one immutable widget item, with a required title and seven optional fields. ADAPTER moves
 * it over a Thrift Protocol, and Parcelable moves it between Android components. Builder collects
 * values, and build refuses to make an item without a title. ADAPTER.read fills a fresh Builder
 * field by field and then calls build, so a wire struct without field 1 fails the same way. The
 * parcel path instead reads the eight values back in the order writeToParcel wrote them, so those
 * two must change together.
 */
package org.valrivik.plugin.dashboard.thrift;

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
 * One item of a widget: a row, the picture, the balance or a button.
 */
public final class DashboardWidgetItem implements Struct, Parcelable {
  /**
   * Handed to readValue so the parcel resolves classes through this class's loader.
   */
  private static final ClassLoader CLASS_LOADER = DashboardWidgetItem.class.getClassLoader();

  /**
   * Title
   */
  public final String title;

  /**
   * Subtitle
   */
  public final String subtitle;

  /**
   * Time of the item, epoch ms
   */
  public final Long timestamp;

  /**
   * Opened on tap
   */
  public final String onTapUrl;

  /**
   * Id of the thumbnail
   */
  public final String thumbnailId;

  /**
   * Amount of money
   */
  public final Double amount;

  /**
   * Colour, RGB
   */
  public final Integer color;

  /**
   * Colour in dark mode, RGB
   */
  public final Integer darkModeColor;

  /**
   * Reads the fields in the order writeToParcel writes them.
   */
  private DashboardWidgetItem(Parcel in) {
    // The read order must match writeToParcel exactly, and readValue gives back null where null
    // was written. This path does not go through Builder.build, so the title check there does not
    // run.
    this.title = (String) in.readValue(CLASS_LOADER);
    this.subtitle = (String) in.readValue(CLASS_LOADER);
    this.timestamp = (Long) in.readValue(CLASS_LOADER);
    this.onTapUrl = (String) in.readValue(CLASS_LOADER);
    this.thumbnailId = (String) in.readValue(CLASS_LOADER);
    this.amount = (Double) in.readValue(CLASS_LOADER);
    this.color = (Integer) in.readValue(CLASS_LOADER);
    this.darkModeColor = (Integer) in.readValue(CLASS_LOADER);
  }

  /**
   * Copies the builder's current values, so later changes to that builder do not affect this item.
   */
  private DashboardWidgetItem(Builder builder) {
    this.title = builder.title;
    this.subtitle = builder.subtitle;
    this.timestamp = builder.timestamp;
    this.onTapUrl = builder.onTapUrl;
    this.thumbnailId = builder.thumbnailId;
    this.amount = builder.amount;
    this.color = builder.color;
    this.darkModeColor = builder.darkModeColor;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<DashboardWidgetItem> CREATOR = new Parcelable.Creator<DashboardWidgetItem>() {
    @Override
    public DashboardWidgetItem createFromParcel(Parcel in) {
      return new DashboardWidgetItem(in);
    }

    @Override
    public DashboardWidgetItem[] newArray(int size) {
      return new DashboardWidgetItem[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order is the parcel format. A new field has to take the same position here and in
    // the Parcel constructor, or every later value is read into the wrong field.
    out.writeValue(this.title);
    out.writeValue(this.subtitle);
    out.writeValue(this.timestamp);
    out.writeValue(this.onTapUrl);
    out.writeValue(this.thumbnailId);
    out.writeValue(this.amount);
    out.writeValue(this.color);
    out.writeValue(this.darkModeColor);
  }

  @Override
  public int describeContents() {
    // No field holds a file descriptor, so no content flags are reported.
    return 0;
  }

  /**
   * One shared adapter that keeps no state between calls; write below and
   * DashboardWidgetResponse's reader both use it.
   */
  public static final Adapter<DashboardWidgetItem, Builder> ADAPTER = new DashboardWidgetItemAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof DashboardWidgetItem)) {
      return false;
    }

    DashboardWidgetItem that = (DashboardWidgetItem) o;
    // title is dereferenced without a null check, relying on build having rejected a null title.
    // Each optional field matches through the == test when both sides are null, and otherwise by
    // equals.
    return (this.title == that.title || this.title.equals(that.title))
        && (this.subtitle == that.subtitle || (this.subtitle != null && this.subtitle.equals(that.subtitle)))
        && (this.timestamp == that.timestamp || (this.timestamp != null && this.timestamp.equals(that.timestamp)))
        && (this.onTapUrl == that.onTapUrl || (this.onTapUrl != null && this.onTapUrl.equals(that.onTapUrl)))
        && (this.thumbnailId == that.thumbnailId || (this.thumbnailId != null && this.thumbnailId.equals(that.thumbnailId)))
        && (this.amount == that.amount || (this.amount != null && this.amount.equals(that.amount)))
        && (this.color == that.color || (this.color != null && this.color.equals(that.color)))
        && (this.darkModeColor == that.darkModeColor || (this.darkModeColor != null && this.darkModeColor.equals(that.darkModeColor)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed and, for each field in declaration order, XORs in the field's hash
    // and then multiplies by a fixed odd constant, so equal values in different fields change the
    // result differently. A null optional field XORs in 0, but the multiply still runs, so
    // positions stay distinct.
    int hashCode = 16777619;
    hashCode ^= this.title.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (subtitle == null) ? 0 : this.subtitle.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (timestamp == null) ? 0 : this.timestamp.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (onTapUrl == null) ? 0 : this.onTapUrl.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (thumbnailId == null) ? 0 : this.thumbnailId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (amount == null) ? 0 : this.amount.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (color == null) ? 0 : this.color.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (darkModeColor == null) ? 0 : this.darkModeColor.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DashboardWidgetItem{"
        + "title=" + this.title + ", "
        + "subtitle=" + this.subtitle + ", "
        + "timestamp=" + this.timestamp + ", "
        + "onTapUrl=" + this.onTapUrl + ", "
        + "thumbnailId=" + this.thumbnailId + ", "
        + "amount=" + this.amount + ", "
        + "color=" + this.color + ", "
        + "darkModeColor=" + this.darkModeColor
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DashboardWidgetItemAdapter implements Adapter<DashboardWidgetItem, Builder> {
    @Override
    public void write(Protocol protocol, DashboardWidgetItem struct) throws IOException {
      // title always goes out as field 1. Each optional field is written only when non-null, so a
      // missing value is absent on the wire rather than sent as zero or empty.
      protocol.writeStructBegin("DashboardWidgetItem");
      protocol.writeFieldBegin("title", 1, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      if (struct.subtitle != null) {
        protocol.writeFieldBegin("subtitle", 2, TType.STRING);
        protocol.writeString(struct.subtitle);
        protocol.writeFieldEnd();
      }
      if (struct.timestamp != null) {
        protocol.writeFieldBegin("timestamp", 3, TType.I64);
        protocol.writeI64(struct.timestamp);
        protocol.writeFieldEnd();
      }
      if (struct.onTapUrl != null) {
        protocol.writeFieldBegin("onTapUrl", 4, TType.STRING);
        protocol.writeString(struct.onTapUrl);
        protocol.writeFieldEnd();
      }
      if (struct.thumbnailId != null) {
        protocol.writeFieldBegin("thumbnailId", 5, TType.STRING);
        protocol.writeString(struct.thumbnailId);
        protocol.writeFieldEnd();
      }
      if (struct.amount != null) {
        protocol.writeFieldBegin("amount", 6, TType.DOUBLE);
        protocol.writeDouble(struct.amount);
        protocol.writeFieldEnd();
      }
      if (struct.color != null) {
        protocol.writeFieldBegin("color", 7, TType.I32);
        protocol.writeI32(struct.color);
        protocol.writeFieldEnd();
      }
      if (struct.darkModeColor != null) {
        protocol.writeFieldBegin("darkModeColor", 8, TType.I32);
        protocol.writeI32(struct.darkModeColor);
        protocol.writeFieldEnd();
      }
      // STOP ends the struct; the reader's loop relies on it to know the item is complete.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardWidgetItem read(Protocol protocol, Builder builder) throws IOException {
      // Fields may arrive in any order. If an id appears twice, the later value overwrites the
      // earlier one in the builder.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          // A known id with an unexpected type is skipped, not converted. For example, a title
          // sent as I32 is dropped, and build then fails for a missing title.
          case 1:
            if (field.typeId == TType.STRING) {
              builder.title(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.subtitle(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.I64) {
              builder.timestamp(protocol.readI64());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.STRING) {
              builder.onTapUrl(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 5:
            if (field.typeId == TType.STRING) {
              builder.thumbnailId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // amount must arrive as DOUBLE and the two colours as I32, matching the types write
          // uses.
          case 6:
            if (field.typeId == TType.DOUBLE) {
              builder.amount(protocol.readDouble());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 7:
            if (field.typeId == TType.I32) {
              builder.color(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 8:
            if (field.typeId == TType.I32) {
              builder.darkModeColor(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // Unknown ids are skipped whole by their type, so the next field header is read from the
          // right place.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when field 1 never arrived, so a read never yields an item
      // without a title.
      return builder.build();
    }

    @Override
    public DashboardWidgetItem read(Protocol protocol) throws IOException {
      // A new Builder for each call, so values from one item never carry into the next.
      return read(protocol, new Builder());
    }
  }

  /**
   * Mutable staging for an item. Every setter returns this for chaining, and only title refuses
   * null when set.
   */
  public static final class Builder implements StructBuilder<DashboardWidgetItem> {
    private String title;

    private String subtitle;

    private Long timestamp;

    private String onTapUrl;

    private String thumbnailId;

    private Double amount;

    private Integer color;

    private Integer darkModeColor;

    public Builder() {
    }

    /**
     * Starts from an existing item's values so some can be changed and a new item built; the
     * original stays as it is.
     */
    public Builder(DashboardWidgetItem struct) {
      this.title = struct.title;
      this.subtitle = struct.subtitle;
      this.timestamp = struct.timestamp;
      this.onTapUrl = struct.onTapUrl;
      this.thumbnailId = struct.thumbnailId;
      this.amount = struct.amount;
      this.color = struct.color;
      this.darkModeColor = struct.darkModeColor;
    }

    /**
     * Title
     */
    public Builder title(String title) {
      // Because the setter refuses null, title cannot be cleared once set; only reset empties it.
      Objects.requireNonNull(title, "Required field 'title' cannot be null");
      this.title = title;
      return this;
    }

    /**
     * Subtitle
     */
    public Builder subtitle(String subtitle) {
      // The optional setters accept null, which clears the field and keeps it off the wire on
      // write.
      this.subtitle = subtitle;
      return this;
    }

    /**
     * Time of the item, epoch ms
     */
    public Builder timestamp(Long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    /**
     * Opened on tap
     */
    public Builder onTapUrl(String onTapUrl) {
      this.onTapUrl = onTapUrl;
      return this;
    }

    /**
     * Id of the thumbnail
     */
    public Builder thumbnailId(String thumbnailId) {
      this.thumbnailId = thumbnailId;
      return this;
    }

    /**
     * Amount of money
     */
    public Builder amount(Double amount) {
      this.amount = amount;
      return this;
    }

    /**
     * Colour, RGB
     */
    public Builder color(Integer color) {
      this.color = color;
      return this;
    }

    /**
     * Colour in dark mode, RGB
     */
    public Builder darkModeColor(Integer darkModeColor) {
      this.darkModeColor = darkModeColor;
      return this;
    }

    @Override
    public DashboardWidgetItem build() {
      // The only required-field check for this type; every optional field may stay null.
      if (title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }

      return new DashboardWidgetItem(this);
    }

    @Override
    public void reset() {
      // Empties every field so the builder can be reused; calling build straight after reset fails
      // on title.
      this.title = null;
      this.subtitle = null;
      this.timestamp = null;
      this.onTapUrl = null;
      this.thumbnailId = null;
      this.amount = null;
      this.color = null;
      this.darkModeColor = null;
    }
  }
}
