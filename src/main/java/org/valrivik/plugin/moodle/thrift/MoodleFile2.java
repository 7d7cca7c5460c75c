/*
 * Describes one downloadable file: name and url are required, extension and icon optional. The
 * optional fields are left out of the Thrift encoding when null, and stay null after decoding when
 * absent. equals and hashCode handle them null-safely, so two files with the same four values
 * compare equal, nulls included. The Parcel form writes all four values in a fixed order, which
 * lets a file travel as a Bundle argument to the download screen. There MoodleMainWorker joins
 * name and extension into the saved file name, and DownloadFileCall reads icon as the course id.
 */
package org.valrivik.plugin.moodle.thrift;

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
 * A file of a course or an attachment of a forum post.
 */
public final class MoodleFile2 implements Struct, Parcelable {
  /**
   * Passed to readValue when the four String fields are read back.
   */
  private static final ClassLoader CLASS_LOADER = MoodleFile2.class.getClassLoader();

  /**
   * Name shown, without the extension
   */
  public final String name;

  /**
   * Extension, without the dot
   */
  public final String extension;

  /**
   * URL of the file on the Moodle server
   */
  public final String url;

  /**
   * Icon name (the download carries the course id here)
   */
  public final String icon;

  @SuppressWarnings("unchecked")
  private MoodleFile2(Parcel in) {
    // Order must match writeToParcel: name, extension, url, icon; readValue keeps nulls, so a
    // missing extension or icon stays null.
    this.name = (String) in.readValue(CLASS_LOADER);
    this.extension = (String) in.readValue(CLASS_LOADER);
    this.url = (String) in.readValue(CLASS_LOADER);
    this.icon = (String) in.readValue(CLASS_LOADER);
  }

  private MoodleFile2(Builder builder) {
    this.name = builder.name;
    this.extension = builder.extension;
    this.url = builder.url;
    this.icon = builder.icon;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodleFile2> CREATOR = new Parcelable.Creator<MoodleFile2>() {
    @Override
    public MoodleFile2 createFromParcel(Parcel in) {
      return new MoodleFile2(in);
    }

    @Override
    public MoodleFile2[] newArray(int size) {
      return new MoodleFile2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.name);
    out.writeValue(this.extension);
    out.writeValue(this.url);
    out.writeValue(this.icon);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<MoodleFile2, Builder> ADAPTER = new MoodleFile2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodleFile2)) {
      return false;
    }

    MoodleFile2 that = (MoodleFile2) o;
    // name and url are required, so equals is called on them directly; for extension and icon,
    // null against a value gives false, and null against null is caught by the reference check.
    return (this.name == that.name || this.name.equals(that.name))
        && (this.extension == that.extension || (this.extension != null && this.extension.equals(that.extension)))
        && (this.url == that.url || this.url.equals(that.url))
        && (this.icon == that.icon || (this.icon != null && this.icon.equals(that.icon)));
  }

  @Override
  public int hashCode() {
    // Fields are mixed in the fixed order name, extension, url, icon, each xor followed by a
    // multiply that wraps on int overflow.
    int hashCode = 16777619;
    hashCode ^= this.name.hashCode();
    hashCode *= 0x811c9dc5;
    // A null optional field contributes 0 before the multiply, so files without extension or icon
    // still hash.
    hashCode ^= (extension == null) ? 0 : this.extension.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.url.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (icon == null) ? 0 : this.icon.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodleFile2{"
        + "name=" + this.name + ", "
        + "extension=" + this.extension + ", "
        + "url=" + this.url + ", "
        + "icon=" + this.icon
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodleFile2Adapter implements Adapter<MoodleFile2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleFile2 struct) throws IOException {
      protocol.writeStructBegin("MoodleFile2");
      protocol.writeFieldBegin("name", 1, TType.STRING);
      protocol.writeString(struct.name);
      protocol.writeFieldEnd();
      // Written only when set: a file with no extension and no icon goes on the wire as just
      // fields 1 and 3.
      if (struct.extension != null) {
        protocol.writeFieldBegin("extension", 2, TType.STRING);
        protocol.writeString(struct.extension);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldBegin("url", 3, TType.STRING);
      protocol.writeString(struct.url);
      protocol.writeFieldEnd();
      // Same rule for icon; the encoding does not require it, even though DownloadFileCall reads
      // the course id from it.
      if (struct.icon != null) {
        protocol.writeFieldBegin("icon", 4, TType.STRING);
        protocol.writeString(struct.icon);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleFile2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        // Fields may arrive in any order; an absent optional field leaves the Builder's value
        // null.
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.name(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              // Any decoded string is accepted here, the empty string included.
              builder.extension(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              builder.url(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.STRING) {
              builder.icon(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if name or url never arrived; a missing extension or icon is
      // fine.
      return builder.build();
    }

    @Override
    public MoodleFile2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodleFile2> {
    private String name;

    private String extension;

    private String url;

    private String icon;

    public Builder() {
    }

    /**
     * Copies all four fields, so a changed file can be built, for example with another icon.
     */
    public Builder(MoodleFile2 struct) {
      this.name = struct.name;
      this.extension = struct.extension;
      this.url = struct.url;
      this.icon = struct.icon;
    }

    /**
     * Name shown, without the extension
     */
    public Builder name(String name) {
      Objects.requireNonNull(name, "Required field 'name' cannot be null");
      this.name = name;
      return this;
    }

    /**
     * Extension, without the dot
     */
    public Builder extension(String extension) {
      // No null check: null clears the extension, and getLocalPath then uses the name without a
      // dot suffix.
      this.extension = extension;
      return this;
    }

    /**
     * URL of the file on the Moodle server
     */
    public Builder url(String url) {
      Objects.requireNonNull(url, "Required field 'url' cannot be null");
      this.url = url;
      return this;
    }

    /**
     * Icon name (the download carries the course id here)
     */
    public Builder icon(String icon) {
      // No null check: null removes the icon.
      this.icon = icon;
      return this;
    }

    @Override
    public MoodleFile2 build() {
      // Only name and url are checked, so a file can be built with just these two.
      if (name == null) {
        throw new IllegalStateException("Required field 'name' is missing");
      }

      if (url == null) {
        throw new IllegalStateException("Required field 'url' is missing");
      }

      return new MoodleFile2(this);
    }

    @Override
    public void reset() {
      // Clears all four fields so the Builder can be reused.
      this.name = null;
      this.extension = null;
      this.url = null;
      this.icon = null;
    }
  }
}
