/*
 * Holds one option of a survey question as an immutable value with two required strings (id,
 * value) and four optional fields, where null means "not set". The Builder gathers fields and
 * build() refuses to create an instance without id and value. The nested adapter writes and reads
 * the value as a Thrift struct with field ids 1 to 6, and the Parcelable part copies the same six
 * fields through an Android Parcel in one fixed order. Nothing is shared between instances; the
 * only static state is the adapter, the creator and the class loader.
 */
package org.valrivik.plugin.survey.thrift;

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
 * One option of a question. For IMAGE, DATE, TIME and DATE_TIME questions the options are
 * settings instead (id = setting name, value = setting value).
 */
@SuppressWarnings("all")
public final class SurveyQuestionOption implements Struct, Parcelable {
  /**
   * Handed to every Parcel.readValue call in the parcel constructor so the stored values can be
   * rebuilt.
   */
  private static final ClassLoader CLASS_LOADER = SurveyQuestionOption.class.getClassLoader();

  /**
   * Shared, stateless adapter; write() delegates to it, and it is the way to read an instance from
   * a Protocol.
   */
  public static final Adapter<SurveyQuestionOption, Builder> ADAPTER = new SurveyQuestionOptionAdapter();

  public final String id;

  public final String value;

  /**
   * The four optional fields below stay null when the sender left them out, and the adapter then
   * omits them on write as well.
   */
  public final String moreInfoUrl;

  public final String onTapOpenUrl;

  public final Boolean onCheckedSubmit;

  public final Boolean requireNotifPermission;

  /**
   * Only reached from Builder.build(), which has already checked that id and value are set.
   */
  private SurveyQuestionOption(Builder builder) {
    this.id = builder.id;
    this.value = builder.value;
    this.moreInfoUrl = builder.moreInfoUrl;
    this.onTapOpenUrl = builder.onTapOpenUrl;
    this.onCheckedSubmit = builder.onCheckedSubmit;
    this.requireNotifPermission = builder.requireNotifPermission;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here must exactly match the read order in the Parcel constructor; writeValue
    // tags each value with its type, so null optional fields pass through as null.
    dest.writeValue(id);
    dest.writeValue(value);
    dest.writeValue(moreInfoUrl);
    dest.writeValue(onTapOpenUrl);
    dest.writeValue(onCheckedSubmit);
    dest.writeValue(requireNotifPermission);
  }

  public static final Parcelable.Creator<SurveyQuestionOption> CREATOR = new Parcelable.Creator<SurveyQuestionOption>() {
    @Override
    public SurveyQuestionOption createFromParcel(Parcel in) {
      return new SurveyQuestionOption(in);
    }

    @Override
    public SurveyQuestionOption[] newArray(int size) {
      return new SurveyQuestionOption[size];
    }
  };

  /**
   * Reads back in the same order as writeToParcel; it does not go through the Builder, so the
   * required-field checks are not run here.
   */
  private SurveyQuestionOption(Parcel in) {
    this.id = (String) in.readValue(CLASS_LOADER);
    this.value = (String) in.readValue(CLASS_LOADER);
    this.moreInfoUrl = (String) in.readValue(CLASS_LOADER);
    this.onTapOpenUrl = (String) in.readValue(CLASS_LOADER);
    this.onCheckedSubmit = (Boolean) in.readValue(CLASS_LOADER);
    this.requireNotifPermission = (Boolean) in.readValue(CLASS_LOADER);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof SurveyQuestionOption)) return false;
    SurveyQuestionOption that = (SurveyQuestionOption) o;
    // Optional fields count as equal when both are null, through the == test; id and value are
    // dereferenced without a null guard because build() never lets them be null.
    return (this.id == that.id || this.id.equals(that.id))
        && (this.value == that.value || this.value.equals(that.value))
        && (this.moreInfoUrl == that.moreInfoUrl || (this.moreInfoUrl != null && this.moreInfoUrl.equals(that.moreInfoUrl)))
        && (this.onTapOpenUrl == that.onTapOpenUrl || (this.onTapOpenUrl != null && this.onTapOpenUrl.equals(that.onTapOpenUrl)))
        && (this.onCheckedSubmit == that.onCheckedSubmit || (this.onCheckedSubmit != null && this.onCheckedSubmit.equals(that.onCheckedSubmit)))
        && (this.requireNotifPermission == that.requireNotifPermission || (this.requireNotifPermission != null && this.requireNotifPermission.equals(that.requireNotifPermission)));
  }

  @Override
  public int hashCode() {
    // Each field in turn is XORed in and then multiplied by the same constant, so the order of
    // fields changes the result; a null optional field adds 0. Equal objects have equal fields and
    // so get equal hashes.
    int h = 16777619;
    h ^= this.id.hashCode();
    h *= 0x811c9dc5;
    h ^= this.value.hashCode();
    h *= 0x811c9dc5;
    h ^= (this.moreInfoUrl == null ? 0 : this.moreInfoUrl.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.onTapOpenUrl == null ? 0 : this.onTapOpenUrl.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.onCheckedSubmit == null ? 0 : this.onCheckedSubmit.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.requireNotifPermission == null ? 0 : this.requireNotifPermission.hashCode());
    h *= 0x811c9dc5;
    return h;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SurveyQuestionOption{");
    sb.append("id=").append(id);
    sb.append(", ").append("value=").append(value);
    sb.append(", ").append("moreInfoUrl=").append(moreInfoUrl);
    sb.append(", ").append("onTapOpenUrl=").append(onTapOpenUrl);
    sb.append(", ").append("onCheckedSubmit=").append(onCheckedSubmit);
    sb.append(", ").append("requireNotifPermission=").append(requireNotifPermission);
    sb.append("}");
    return sb.toString();
  }

  private static final class SurveyQuestionOptionAdapter implements Adapter<SurveyQuestionOption, Builder> {
    @Override
    public void write(Protocol protocol, SurveyQuestionOption struct) throws IOException {
      // Fields 1 and 2 are always written; fields 3 to 6 are written only when non-null, so an
      // unset value stays unset for the reader. writeFieldStop marks the end of the struct.
      protocol.writeStructBegin("SurveyQuestionOption");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("value", 2, TType.STRING);
      protocol.writeString(struct.value);
      protocol.writeFieldEnd();
      if (struct.moreInfoUrl != null) {
        protocol.writeFieldBegin("moreInfoUrl", 3, TType.STRING);
        protocol.writeString(struct.moreInfoUrl);
        protocol.writeFieldEnd();
      }
      if (struct.onTapOpenUrl != null) {
        protocol.writeFieldBegin("onTapOpenUrl", 4, TType.STRING);
        protocol.writeString(struct.onTapOpenUrl);
        protocol.writeFieldEnd();
      }
      if (struct.onCheckedSubmit != null) {
        protocol.writeFieldBegin("onCheckedSubmit", 5, TType.BOOL);
        protocol.writeBool(struct.onCheckedSubmit);
        protocol.writeFieldEnd();
      }
      if (struct.requireNotifPermission != null) {
        protocol.writeFieldBegin("requireNotifPermission", 6, TType.BOOL);
        protocol.writeBool(struct.requireNotifPermission);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyQuestionOption read(Protocol protocol) throws IOException {
      // Each call gets a fresh Builder, so values from an earlier read cannot leak in.
      return read(protocol, new Builder());
    }

    @Override
    public SurveyQuestionOption read(Protocol protocol, Builder builder) throws IOException {
      // Reads field headers until STOP. A known id with the expected type sets that field on the
      // builder; a known id with a different type, or an unknown id, is skipped so the stream
      // stays aligned. A field that appears twice keeps its last value.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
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
            if (field.typeId == TType.STRING) {
              String moreInfoUrl = protocol.readString();
              builder.moreInfoUrl(moreInfoUrl);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String onTapOpenUrl = protocol.readString();
              builder.onTapOpenUrl(onTapOpenUrl);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.BOOL) {
              Boolean onCheckedSubmit = protocol.readBool();
              builder.onCheckedSubmit(onCheckedSubmit);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.BOOL) {
              Boolean requireNotifPermission = protocol.readBool();
              builder.requireNotifPermission(requireNotifPermission);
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
      // Throws IllegalStateException if field 1 or 2 never arrived; for example, a stream holding
      // only field 1 fails here.
      return builder.build();
    }
  }

  public static final class Builder implements StructBuilder<SurveyQuestionOption> {
    private String id;

    private String value;

    private String moreInfoUrl;

    private String onTapOpenUrl;

    private Boolean onCheckedSubmit;

    private Boolean requireNotifPermission;

    public Builder() {
    }

    /**
     * Copies every field of an existing instance, so a changed copy can be built from it.
     */
    public Builder(SurveyQuestionOption struct) {
      this.id = struct.id;
      this.value = struct.value;
      this.moreInfoUrl = struct.moreInfoUrl;
      this.onTapOpenUrl = struct.onTapOpenUrl;
      this.onCheckedSubmit = struct.onCheckedSubmit;
      this.requireNotifPermission = struct.requireNotifPermission;
    }

    public Builder id(String id) {
      // Rejects null at once with a NullPointerException; build() checks separately for the case
      // where this setter was never called.
      this.id = Objects.requireNonNull(id, "Required field 'id' cannot be null");
      return this;
    }

    public Builder value(String value) {
      this.value = Objects.requireNonNull(value, "Required field 'value' cannot be null");
      return this;
    }

    public Builder moreInfoUrl(String moreInfoUrl) {
      this.moreInfoUrl = moreInfoUrl;
      return this;
    }

    public Builder onTapOpenUrl(String onTapOpenUrl) {
      this.onTapOpenUrl = onTapOpenUrl;
      return this;
    }

    public Builder onCheckedSubmit(Boolean onCheckedSubmit) {
      this.onCheckedSubmit = onCheckedSubmit;
      return this;
    }

    public Builder requireNotifPermission(Boolean requireNotifPermission) {
      this.requireNotifPermission = requireNotifPermission;
      return this;
    }

    @Override
    public SurveyQuestionOption build() {
      // Catches required fields that were never set, which the setters alone cannot detect.
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (value == null) {
        throw new IllegalStateException("Required field 'value' is missing");
      }
      return new SurveyQuestionOption(this);
    }

    @Override
    public void reset() {
      this.id = null;
      this.value = null;
      this.moreInfoUrl = null;
      this.onTapOpenUrl = null;
      this.onCheckedSubmit = null;
      this.requireNotifPermission = null;
    }
  }
}
