/*
 * Holds one survey button (an id, a value, a type, plus an optional top-bar flag, confirmation
 * text and override URL) as an immutable Thrift struct that can also travel in an Android Parcel.
 * Instances come from the Builder, whose build() rejects a missing id, value or type, or from the
 * Parcel constructor behind CREATOR. The nested adapter writes fields with ids 1 to 6 to a Thrift
 * Protocol and reads them back into a Builder, so both sides must agree on those ids and wire
 * types. writeToParcel and the Parcel constructor likewise depend on sharing one field order.
 */
package org.valrivik.plugin.survey.thrift;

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

@SuppressWarnings("all")
public final class SurveyButton implements Struct, Parcelable {
  /**
   * Class loader handed to every Parcel.readValue call when an instance is rebuilt from a Parcel.
   */
  private static final ClassLoader CLASS_LOADER = SurveyButton.class.getClassLoader();

  /**
   * Single shared adapter with no state of its own; write() delegates to it.
   */
  public static final Adapter<SurveyButton, Builder> ADAPTER = new SurveyButtonAdapter();

  public final String id;

  public final String value;

  public final SurveyButtonType type;

  public final Boolean showInTopBar;

  public final String confirmation;

  public final String overrideUrl;

  /**
   * Copies the builder's values as they stand; build() has already checked that id, value and type
   * are present.
   */
  private SurveyButton(Builder builder) {
    this.id = builder.id;
    this.value = builder.value;
    this.type = builder.type;
    this.showInTopBar = builder.showInTopBar;
    this.confirmation = builder.confirmation;
    this.overrideUrl = builder.overrideUrl;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order of these six writes must match the reads in the Parcel constructor, or values land
    // in the wrong fields and the casts there fail; writeValue records each value's kind, so null
    // optional fields come back as null.
    dest.writeValue(id);
    dest.writeValue(value);
    dest.writeValue(type);
    dest.writeValue(showInTopBar);
    dest.writeValue(confirmation);
    dest.writeValue(overrideUrl);
  }

  public static final Parcelable.Creator<SurveyButton> CREATOR = new Parcelable.Creator<SurveyButton>() {
    @Override
    public SurveyButton createFromParcel(Parcel in) {
      return new SurveyButton(in);
    }

    @Override
    public SurveyButton[] newArray(int size) {
      return new SurveyButton[size];
    }
  };

  /**
   * Reads in the same order writeToParcel wrote; unlike build(), nothing here checks that the
   * required fields are present.
   */
  private SurveyButton(Parcel in) {
    this.id = (String) in.readValue(CLASS_LOADER);
    this.value = (String) in.readValue(CLASS_LOADER);
    this.type = (SurveyButtonType) in.readValue(CLASS_LOADER);
    this.showInTopBar = (Boolean) in.readValue(CLASS_LOADER);
    this.confirmation = (String) in.readValue(CLASS_LOADER);
    this.overrideUrl = (String) in.readValue(CLASS_LOADER);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof SurveyButton)) return false;
    SurveyButton that = (SurveyButton) o;
    // id, value and type are dereferenced without a null check because build() guarantees them;
    // each optional field matches when both sides are null or the values are equal.
    return (this.id == that.id || this.id.equals(that.id))
         && (this.value == that.value || this.value.equals(that.value))
         && (this.type == that.type || this.type.equals(that.type))
         && (this.showInTopBar == that.showInTopBar || (this.showInTopBar != null && this.showInTopBar.equals(that.showInTopBar)))
         && (this.confirmation == that.confirmation || (this.confirmation != null && this.confirmation.equals(that.confirmation)))
         && (this.overrideUrl == that.overrideUrl || (this.overrideUrl != null && this.overrideUrl.equals(that.overrideUrl)));
  }

  @Override
  public int hashCode() {
    // Each field's hash is XORed in and then multiplied by a constant, so the order of fields
    // changes the result; int overflow simply wraps, and an absent optional field contributes 0
    // before its multiply.
    int h = 16777619;
    h ^= this.id.hashCode();
    h *= 0x811c9dc5;
    h ^= this.value.hashCode();
    h *= 0x811c9dc5;
    h ^= this.type.hashCode();
    h *= 0x811c9dc5;
    h ^= (this.showInTopBar == null ? 0 : this.showInTopBar.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.confirmation == null ? 0 : this.confirmation.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.overrideUrl == null ? 0 : this.overrideUrl.hashCode());
    h *= 0x811c9dc5;
    return h;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SurveyButton{");
    sb.append("id=").append(id);
    sb.append(", ").append("value=").append(value);
    sb.append(", ").append("type=").append(type);
    sb.append(", ").append("showInTopBar=").append(showInTopBar);
    sb.append(", ").append("confirmation=").append(confirmation);
    sb.append(", ").append("overrideUrl=").append(overrideUrl);
    sb.append("}");
    return sb.toString();
  }

  private static final class SurveyButtonAdapter implements Adapter<SurveyButton, Builder> {
    @Override
    public void write(Protocol protocol, SurveyButton struct) throws IOException {
      // The three required fields are always written, with type sent as its enum's int value.
      protocol.writeStructBegin("SurveyButton");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("value", 2, TType.STRING);
      protocol.writeString(struct.value);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("type", 3, TType.I32);
      protocol.writeI32(struct.type.value);
      protocol.writeFieldEnd();
      // Optional fields are written only when non-null, so a reader finds them absent and leaves
      // the builder's value untouched.
      if (struct.showInTopBar != null) {
        protocol.writeFieldBegin("showInTopBar", 4, TType.BOOL);
        protocol.writeBool(struct.showInTopBar);
        protocol.writeFieldEnd();
      }
      if (struct.confirmation != null) {
        protocol.writeFieldBegin("confirmation", 5, TType.STRING);
        protocol.writeString(struct.confirmation);
        protocol.writeFieldEnd();
      }
      if (struct.overrideUrl != null) {
        protocol.writeFieldBegin("overrideUrl", 6, TType.STRING);
        protocol.writeString(struct.overrideUrl);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the field list; read() loops until it sees it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyButton read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }

    @Override
    public SurveyButton read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // The field id picks the target; a known id arriving with an unexpected wire type is
        // skipped rather than rejected, leaving that field unset so build() may then throw for a
        // required one.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String id = protocol.readString();
              builder.id(id);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.value(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.I32) {
              int rawValue = protocol.readI32();
              // findByValue yields null for an int that matches no SurveyButtonType constant, and
              // that case is turned into a protocol error instead of a button without a type.
              SurveyButtonType type = SurveyButtonType.findByValue(rawValue);
              if (type == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type SurveyButtonType: " + rawValue);
              }
              builder.type(type);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.BOOL) {
              Boolean showInTopBar = protocol.readBool();
              builder.showInTopBar(showInTopBar);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              String confirmation = protocol.readString();
              builder.confirmation(confirmation);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.STRING) {
              String overrideUrl = protocol.readString();
              builder.overrideUrl(overrideUrl);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Ids other than 1 to 6 are skipped, so a struct carrying extra fields still reads.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if id, value or type never arrived in the stream.
      return builder.build();
    }
  }

  public static final class Builder implements StructBuilder<SurveyButton> {
    private String id;

    private String value;

    private SurveyButtonType type;

    private Boolean showInTopBar;

    private String confirmation;

    private String overrideUrl;

    public Builder() {
    }

    /**
     * Starts from an existing instance so a copy can be changed and rebuilt.
     */
    public Builder(SurveyButton struct) {
      this.id = struct.id;
      this.value = struct.value;
      this.type = struct.type;
      this.showInTopBar = struct.showInTopBar;
      this.confirmation = struct.confirmation;
      this.overrideUrl = struct.overrideUrl;
    }

    public Builder id(String id) {
      // The three required setters reject null immediately, while the optional setters accept null
      // to clear a value.
      this.id = Objects.requireNonNull(id, "Required field 'id' cannot be null");
      return this;
    }

    public Builder value(String value) {
      this.value = Objects.requireNonNull(value, "Required field 'value' cannot be null");
      return this;
    }

    public Builder type(SurveyButtonType type) {
      this.type = Objects.requireNonNull(type, "Required field 'type' cannot be null");
      return this;
    }

    public Builder showInTopBar(Boolean showInTopBar) {
      this.showInTopBar = showInTopBar;
      return this;
    }

    public Builder confirmation(String confirmation) {
      this.confirmation = confirmation;
      return this;
    }

    public Builder overrideUrl(String overrideUrl) {
      this.overrideUrl = overrideUrl;
      return this;
    }

    @Override
    public SurveyButton build() {
      // Required fields are checked here too, because the no-argument constructor and reset()
      // leave them null.
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (value == null) {
        throw new IllegalStateException("Required field 'value' is missing");
      }
      if (type == null) {
        throw new IllegalStateException("Required field 'type' is missing");
      }
      return new SurveyButton(this);
    }

    @Override
    public void reset() {
      // Clears all six fields, the optional ones included, so the builder can be reused for
      // another read.
      this.id = null;
      this.value = null;
      this.type = null;
      this.showInTopBar = null;
      this.confirmation = null;
      this.overrideUrl = null;
    }
  }
}
