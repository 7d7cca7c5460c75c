/*
 * Holds one banner both as a Thrift struct and as an Android Parcelable. The adapter always writes
 * id and text, and writes title, url and purpose only when set. It reads fields by id, skipping
 * unknown ids and mistyped fields. The Builder checks that id and text are present. The parcel
 * constructor and writeToParcel must keep the same field order, since the parcel values carry no
 * names.
 */
package org.valrivik.plugin.dashboard.thrift;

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
 * A banner at the top of the dashboard.
 */
public final class DashboardBanner implements Struct, Parcelable {
  /**
   * Class loader handed to Parcel.readValue when the fields are read back.
   */
  private static final ClassLoader CLASS_LOADER = DashboardBanner.class.getClassLoader();

  /**
   * Id of the banner, remembered when dismissed
   */
  public final String id;

  /**
   * Title
   */
  public final String title;

  /**
   * Text
   */
  public final String text;

  /**
   * Opened on tap
   */
  public final String url;

  /**
   * Style and behaviour of the banner
   */
  public final DashboardBannerPurpose purpose;

  /**
   * Reads the fields in the order writeToParcel writes them.
   */
  private DashboardBanner(Parcel in) {
    // Each readValue returns the value that writeValue put in the same position, null included.
    this.id = (String) in.readValue(CLASS_LOADER);
    this.title = (String) in.readValue(CLASS_LOADER);
    this.text = (String) in.readValue(CLASS_LOADER);
    this.url = (String) in.readValue(CLASS_LOADER);
    this.purpose = (DashboardBannerPurpose) in.readValue(CLASS_LOADER);
  }

  private DashboardBanner(Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
    this.text = builder.text;
    this.url = builder.url;
    this.purpose = builder.purpose;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<DashboardBanner> CREATOR = new Parcelable.Creator<DashboardBanner>() {
    @Override
    public DashboardBanner createFromParcel(Parcel in) {
      return new DashboardBanner(in);
    }

    @Override
    public DashboardBanner[] newArray(int size) {
      return new DashboardBanner[size];
    }
  };

  /**
   * The order must match the Parcel constructor: id, title, text, url, purpose. A new field must
   * go in at the same place in both.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.id);
    out.writeValue(this.title);
    out.writeValue(this.text);
    out.writeValue(this.url);
    out.writeValue(this.purpose);
  }

  @Override
  public int describeContents() {
    // 0, since no field is a file descriptor.
    return 0;
  }

  public static final Adapter<DashboardBanner, Builder> ADAPTER = new DashboardBannerAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof DashboardBanner)) {
      return false;
    }

    DashboardBanner that = (DashboardBanner) o;
    // id and text are compared with equals directly, as build never lets them be null; the
    // optional fields check for null first.
    return (this.id == that.id || this.id.equals(that.id))
        && (this.title == that.title || (this.title != null && this.title.equals(that.title)))
        && (this.text == that.text || this.text.equals(that.text))
        && (this.url == that.url || (this.url != null && this.url.equals(that.url)))
        && (this.purpose == that.purpose || (this.purpose != null && this.purpose.equals(that.purpose)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed. For each field in declaration order it xors in the field's hash (0
    // for a null optional field) and multiplies by a fixed constant, so banners that equals finds
    // equal get equal hashes.
    int hashCode = 16777619;
    hashCode ^= this.id.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (title == null) ? 0 : this.title.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.text.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (url == null) ? 0 : this.url.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (purpose == null) ? 0 : this.purpose.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DashboardBanner{"
        + "id=" + this.id + ", "
        + "title=" + this.title + ", "
        + "text=" + this.text + ", "
        + "url=" + this.url + ", "
        + "purpose=" + this.purpose
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DashboardBannerAdapter implements Adapter<DashboardBanner, Builder> {
    @Override
    public void write(Protocol protocol, DashboardBanner struct) throws IOException {
      protocol.writeStructBegin("DashboardBanner");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      // Optional fields are left out of the stream when null, so a reader finds them absent rather
      // than empty.
      if (struct.title != null) {
        protocol.writeFieldBegin("title", 2, TType.STRING);
        protocol.writeString(struct.title);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldBegin("text", 3, TType.STRING);
      protocol.writeString(struct.text);
      protocol.writeFieldEnd();
      if (struct.url != null) {
        protocol.writeFieldBegin("url", 4, TType.STRING);
        protocol.writeString(struct.url);
        protocol.writeFieldEnd();
      }
      if (struct.purpose != null) {
        protocol.writeFieldBegin("purpose", 5, TType.I32);
        // The enum goes on the wire as its int value; read maps it back with findByValue.
        protocol.writeI32(struct.purpose.value);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the field list; read loops until it sees it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardBanner read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // The STOP marker after the last field ends the loop; fields may arrive in any order.
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // A field with the right id but another type is skipped rather than read, so the
            // builder value stays unset; for id or text, build then fails.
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
              builder.text(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.STRING) {
              builder.url(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 5:
            if (field.typeId == TType.I32) {
              int value = protocol.readI32();
              DashboardBannerPurpose purpose = DashboardBannerPurpose.findByValue(value);
              // An int with no matching DashboardBannerPurpose fails the whole read with a
              // PROTOCOL_ERROR instead of leaving purpose null.
              if (purpose == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type DashboardBannerPurpose: " + value);
              }
              builder.purpose(purpose);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // Unknown field ids are skipped whole, so extra fields in the stream do not break the
          // read.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // build throws IllegalStateException if id or text never appeared.
      return builder.build();
    }

    @Override
    public DashboardBanner read(Protocol protocol) throws IOException {
      // A fresh Builder for each read, so no values carry over between reads.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<DashboardBanner> {
    private String id;

    private String title;

    private String text;

    private String url;

    private DashboardBannerPurpose purpose;

    public Builder() {
    }

    /**
     * Copies every field, for making a changed banner from an existing one.
     */
    public Builder(DashboardBanner struct) {
      this.id = struct.id;
      this.title = struct.title;
      this.text = struct.text;
      this.url = struct.url;
      this.purpose = struct.purpose;
    }

    /**
     * Id of the banner, remembered when dismissed
     */
    public Builder id(String id) {
      // Required fields reject null at once with NullPointerException, rather than waiting for
      // build.
      Objects.requireNonNull(id, "Required field 'id' cannot be null");
      this.id = id;
      return this;
    }

    /**
     * Title
     */
    public Builder title(String title) {
      this.title = title;
      return this;
    }

    /**
     * Text
     */
    public Builder text(String text) {
      Objects.requireNonNull(text, "Required field 'text' cannot be null");
      this.text = text;
      return this;
    }

    /**
     * Opened on tap
     */
    public Builder url(String url) {
      this.url = url;
      return this;
    }

    /**
     * Style and behaviour of the banner
     */
    public Builder purpose(DashboardBannerPurpose purpose) {
      this.purpose = purpose;
      return this;
    }

    @Override
    public DashboardBanner build() {
      // A Builder made with new Builder() fails here until both id and text are set.
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }

      if (text == null) {
        throw new IllegalStateException("Required field 'text' is missing");
      }

      return new DashboardBanner(this);
    }

    @Override
    public void reset() {
      // Clears every field, so the builder needs id and text again before build can succeed.
      this.id = null;
      this.title = null;
      this.text = null;
      this.url = null;
      this.purpose = null;
    }
  }
}
