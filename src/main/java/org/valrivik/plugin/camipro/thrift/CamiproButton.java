/*
 * Holds one button's title, target, optional icon name and optional main-screen flag as an
 * immutable value that can cross Android process boundaries through Parcel and travel over Thrift
 * through the nested adapter. Instances come from the Builder, which requires title and url, or
 * from a Parcel or protocol stream. The adapter's read fills a Builder field by field and finishes
 * with build, so decoded data passes the same required-field checks. The Parcel constructor and
 * writeToParcel must keep one field order, and both ends of the Thrift code must keep the same
 * field ids.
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
 * Definition of a button.
 */
public final class CamiproButton implements Struct, Parcelable {
  /**
   * Class loader passed to Parcel.readValue so it can resolve the boxed String and Boolean values
   * it reads back.
   */
  private static final ClassLoader CLASS_LOADER = CamiproButton.class.getClassLoader();

  /**
   * Name of the button
   */
  public final String title;

  /**
   * Target of the button
   */
  public final String url;

  /**
   * Name of the icon
   */
  public final String iconName;

  /**
   * Show this button on the main screen
   */
  public final Boolean showOnMainScreen;

  /**
   * Reads the four values in exactly the order writeToParcel writes them (title, url, iconName,
   * showOnMainScreen); changing one side without the other shifts every later field. Values come
   * straight from the Parcel, without the Builder's required-field checks.
   */
  private CamiproButton(Parcel in) {
    this.title = (String) in.readValue(CLASS_LOADER);
    this.url = (String) in.readValue(CLASS_LOADER);
    this.iconName = (String) in.readValue(CLASS_LOADER);
    this.showOnMainScreen = (Boolean) in.readValue(CLASS_LOADER);
  }

  private CamiproButton(Builder builder) {
    this.title = builder.title;
    this.url = builder.url;
    this.iconName = builder.iconName;
    this.showOnMainScreen = builder.showOnMainScreen;
  }

  /**
   * Android looks up this public static CREATOR field to rebuild instances from a Parcel; nothing
   * in the code refers to it directly, hence the suppressed warning.
   */
  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproButton> CREATOR = new Parcelable.Creator<CamiproButton>() {
    @Override
    public CamiproButton createFromParcel(Parcel in) {
      return new CamiproButton(in);
    }

    @Override
    public CamiproButton[] newArray(int size) {
      return new CamiproButton[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // writeValue tags each value with its type, so a null iconName or showOnMainScreen round-trips
    // as null rather than as a default.
    out.writeValue(this.title);
    out.writeValue(this.url);
    out.writeValue(this.iconName);
    out.writeValue(this.showOnMainScreen);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no special content flags are reported.
    return 0;
  }

  public static final Adapter<CamiproButton, Builder> ADAPTER = new CamiproButtonAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproButton)) {
      return false;
    }

    CamiproButton that = (CamiproButton) o;
    // Each field is compared by reference first, which also lets two nulls match. Only the
    // optional iconName and showOnMainScreen are null-guarded before equals, because Builder.build
    // never produces a null title or url.
    return (this.title == that.title || this.title.equals(that.title))
        && (this.url == that.url || this.url.equals(that.url))
        && (this.iconName == that.iconName || (this.iconName != null && this.iconName.equals(that.iconName)))
        && (this.showOnMainScreen == that.showOnMainScreen || (this.showOnMainScreen != null && this.showOnMainScreen.equals(that.showOnMainScreen)));
  }

  @Override
  public int hashCode() {
    // Folds the four field hashes in order: each is XORed into the running value, which is then
    // multiplied. Swapping two field values therefore changes the result, and a null optional
    // field contributes 0 before its multiply. Overflow wraps silently as int arithmetic.
    int hashCode = 16777619;
    hashCode ^= this.title.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.url.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (iconName == null) ? 0 : this.iconName.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (showOnMainScreen == null) ? 0 : this.showOnMainScreen.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproButton{"
        + "title=" + this.title + ", "
        + "url=" + this.url + ", "
        + "iconName=" + this.iconName + ", "
        + "showOnMainScreen=" + this.showOnMainScreen
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    // Delegates to the shared ADAPTER so the encoding logic lives in one place.
    ADAPTER.write(protocol, this);
  }

  /**
   * CamiproButton adapter for the Thrifty codegen.
   */
  private static final class CamiproButtonAdapter implements Adapter<CamiproButton, Builder> {
    @Override
    public void write(Protocol protocol, CamiproButton struct) throws IOException {
      // Title and url are always written, as fields 1 and 2. iconName (3) and showOnMainScreen (4)
      // are omitted entirely when null, so a reader sees them as absent rather than empty.
      protocol.writeStructBegin("CamiproButton");
      protocol.writeFieldBegin("title", 1, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("url", 2, TType.STRING);
      protocol.writeString(struct.url);
      protocol.writeFieldEnd();
      if (struct.iconName != null) {
        protocol.writeFieldBegin("iconName", 3, TType.STRING);
        protocol.writeString(struct.iconName);
        protocol.writeFieldEnd();
      }
      if (struct.showOnMainScreen != null) {
        protocol.writeFieldBegin("showOnMainScreen", 4, TType.BOOL);
        protocol.writeBool(struct.showOnMainScreen);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproButton read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Loops until the STOP marker and dispatches each field by id. A known id with an unexpected
      // wire type is skipped like an unknown id, so extra or mismatched fields from a sender do
      // not stop decoding.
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
            if (field.typeId == TType.STRING) {
              builder.url(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              builder.iconName(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.BOOL) {
              builder.showOnMainScreen(protocol.readBool());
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
      // The given builder is not cleared first, so values it already held survive when the stream
      // omits them. build then throws IllegalStateException if title or url is still missing, for
      // example when a fresh builder reads a stream containing only field 3.
      return builder.build();
    }

    @Override
    public CamiproButton read(Protocol protocol) throws IOException {
      // A fresh Builder here means no state carries over from an earlier read.
      return read(protocol, new Builder());
    }
  }

  /**
   * Builder for CamiproButton.
   */
  public static final class Builder implements StructBuilder<CamiproButton> {
    private String title;

    private String url;

    private String iconName;

    private Boolean showOnMainScreen;

    public Builder() {
    }

    /**
     * Copies an existing button so callers can change some fields and build a new immutable
     * instance.
     */
    public Builder(CamiproButton struct) {
      this.title = struct.title;
      this.url = struct.url;
      this.iconName = struct.iconName;
      this.showOnMainScreen = struct.showOnMainScreen;
    }

    /**
     * Name of the button
     */
    public Builder title(String title) {
      // Required fields reject null at once with NullPointerException, unlike iconName and
      // showOnMainScreen, which accept null to clear the value.
      Objects.requireNonNull(title, "Required field 'title' cannot be null");
      this.title = title;
      return this;
    }

    /**
     * Target of the button
     */
    public Builder url(String url) {
      Objects.requireNonNull(url, "Required field 'url' cannot be null");
      this.url = url;
      return this;
    }

    /**
     * Name of the icon
     */
    public Builder iconName(String iconName) {
      this.iconName = iconName;
      return this;
    }

    /**
     * Show this button on the main screen
     */
    public Builder showOnMainScreen(Boolean showOnMainScreen) {
      this.showOnMainScreen = showOnMainScreen;
      return this;
    }

    @Override
    public CamiproButton build() {
      // Checked here because a no-arg Builder starts with both required fields null, and the
      // setters only guard against explicit nulls.
      if (title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }

      if (url == null) {
        throw new IllegalStateException("Required field 'url' is missing");
      }

      return new CamiproButton(this);
    }

    @Override
    public void reset() {
      // Returns the builder to its empty no-arg state; build then fails until title and url are
      // set again.
      this.title = null;
      this.url = null;
      this.iconName = null;
      this.showOnMainScreen = null;
    }
  }
}
