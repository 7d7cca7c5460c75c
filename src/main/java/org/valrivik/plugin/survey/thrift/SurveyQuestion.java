/*
 * Describes one form question as an immutable value that travels as a Thrift struct or an Android
 * Parcel, in the same way as SurveyForm. It is recursive: subquestions holds further questions,
 * and the adapter writes and reads them through its own ADAPTER, so a group is encoded depth first
 * inside its parent. Two fields are enums carried as their integer value; a number with no
 * matching constant aborts the read with a ThriftException instead of being skipped. Builder
 * requires id and type; every other field is optional and left off the wire when null.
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
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One question of a form; a GROUP question holds subquestions.
 */
@SuppressWarnings("all")
public final class SurveyQuestion implements Struct, Parcelable {
  /**
   * Lets readValue load the nested Parcelable items in options and subquestions.
   */
  private static final ClassLoader CLASS_LOADER = SurveyQuestion.class.getClassLoader();

  public static final Adapter<SurveyQuestion, Builder> ADAPTER = new SurveyQuestionAdapter();

  public final String id;

  public final SurveyQuestionType type;

  public final String title;

  public final String subtitle;

  public final String moreInfoUrl;

  public final String placeholder;

  public final SurveyTextInputType inputType;

  public final List<SurveyQuestionOption> options;

  public final Boolean allowOther;

  public final Boolean disabled;

  public final List<SurveyQuestion> subquestions;

  /**
   * Reached only from build, so id and type are set; options and subquestions become read-only
   * views over the builder's lists, not copies.
   */
  private SurveyQuestion(Builder builder) {
    this.id = builder.id;
    this.type = builder.type;
    this.title = builder.title;
    this.subtitle = builder.subtitle;
    this.moreInfoUrl = builder.moreInfoUrl;
    this.placeholder = builder.placeholder;
    this.inputType = builder.inputType;
    this.options = builder.options == null ? null : Collections.unmodifiableList(builder.options);
    this.allowOther = builder.allowOther;
    this.disabled = builder.disabled;
    this.subquestions = builder.subquestions == null ? null : Collections.unmodifiableList(builder.subquestions);
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Eleven values written by position; the Parcel constructor must read them in the same order.
   * The two enums go through writeValue, which handles them as Serializable values.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(id);
    dest.writeValue(type);
    dest.writeValue(title);
    dest.writeValue(subtitle);
    dest.writeValue(moreInfoUrl);
    dest.writeValue(placeholder);
    dest.writeValue(inputType);
    dest.writeValue(options);
    dest.writeValue(allowOther);
    dest.writeValue(disabled);
    dest.writeValue(subquestions);
  }

  public static final Parcelable.Creator<SurveyQuestion> CREATOR = new Parcelable.Creator<SurveyQuestion>() {
    @Override
    public SurveyQuestion createFromParcel(Parcel in) {
      return new SurveyQuestion(in);
    }

    @Override
    public SurveyQuestion[] newArray(int size) {
      return new SurveyQuestion[size];
    }
  };

  /**
   * Mirrors writeToParcel and bypasses Builder, so there is no required-field check and no
   * read-only wrapping of the lists.
   */
  private SurveyQuestion(Parcel in) {
    this.id = (String) in.readValue(CLASS_LOADER);
    this.type = (SurveyQuestionType) in.readValue(CLASS_LOADER);
    this.title = (String) in.readValue(CLASS_LOADER);
    this.subtitle = (String) in.readValue(CLASS_LOADER);
    this.moreInfoUrl = (String) in.readValue(CLASS_LOADER);
    this.placeholder = (String) in.readValue(CLASS_LOADER);
    this.inputType = (SurveyTextInputType) in.readValue(CLASS_LOADER);
    this.options = (List<SurveyQuestionOption>) in.readValue(CLASS_LOADER);
    this.allowOther = (Boolean) in.readValue(CLASS_LOADER);
    this.disabled = (Boolean) in.readValue(CLASS_LOADER);
    this.subquestions = (List<SurveyQuestion>) in.readValue(CLASS_LOADER);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof SurveyQuestion)) return false;
    SurveyQuestion that = (SurveyQuestion) o;
    // id and type are compared without a null guard, relying on build; enum equals is identity.
    // subquestions compare recursively through List.equals, so two groups are equal only when
    // their whole subtrees are.
    return (this.id == that.id || this.id.equals(that.id))
        && (this.type == that.type || this.type.equals(that.type))
        && (this.title == that.title || (this.title != null && this.title.equals(that.title)))
        && (this.subtitle == that.subtitle || (this.subtitle != null && this.subtitle.equals(that.subtitle)))
        && (this.moreInfoUrl == that.moreInfoUrl || (this.moreInfoUrl != null && this.moreInfoUrl.equals(that.moreInfoUrl)))
        && (this.placeholder == that.placeholder || (this.placeholder != null && this.placeholder.equals(that.placeholder)))
        && (this.inputType == that.inputType || (this.inputType != null && this.inputType.equals(that.inputType)))
        && (this.options == that.options || (this.options != null && this.options.equals(that.options)))
        && (this.allowOther == that.allowOther || (this.allowOther != null && this.allowOther.equals(that.allowOther)))
        && (this.disabled == that.disabled || (this.disabled != null && this.disabled.equals(that.disabled)))
        && (this.subquestions == that.subquestions || (this.subquestions != null && this.subquestions.equals(that.subquestions)));
  }

  @Override
  public int hashCode() {
    // Uses the same seed, XOR and multiply scheme over the eleven fields in order. The enums
    // contribute their identity-based hashCode, so this hash is consistent within one process but
    // can differ between runs.
    int h = 16777619;
    h ^= this.id.hashCode();
    h *= 0x811c9dc5;
    h ^= this.type.hashCode();
    h *= 0x811c9dc5;
    h ^= (this.title == null ? 0 : this.title.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.subtitle == null ? 0 : this.subtitle.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.moreInfoUrl == null ? 0 : this.moreInfoUrl.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.placeholder == null ? 0 : this.placeholder.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.inputType == null ? 0 : this.inputType.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.options == null ? 0 : this.options.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.allowOther == null ? 0 : this.allowOther.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.disabled == null ? 0 : this.disabled.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.subquestions == null ? 0 : this.subquestions.hashCode());
    h *= 0x811c9dc5;
    return h;
  }

  @Override
  public String toString() {
    // Recurses into subquestions and options, so deep groups give long strings.
    StringBuilder sb = new StringBuilder("SurveyQuestion{");
    sb.append("id=").append(id);
    sb.append(", ").append("type=").append(type);
    sb.append(", ").append("title=").append(title);
    sb.append(", ").append("subtitle=").append(subtitle);
    sb.append(", ").append("moreInfoUrl=").append(moreInfoUrl);
    sb.append(", ").append("placeholder=").append(placeholder);
    sb.append(", ").append("inputType=").append(inputType);
    sb.append(", ").append("options=").append(options);
    sb.append(", ").append("allowOther=").append(allowOther);
    sb.append(", ").append("disabled=").append(disabled);
    sb.append(", ").append("subquestions=").append(subquestions);
    sb.append("}");
    return sb.toString();
  }

  private static final class SurveyQuestionAdapter implements Adapter<SurveyQuestion, Builder> {
    @Override
    public void write(Protocol protocol, SurveyQuestion struct) throws IOException {
      // id and type are always written; type goes out as its value field, not its ordinal or name.
      protocol.writeStructBegin("SurveyQuestion");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("type", 2, TType.I32);
      protocol.writeI32(struct.type.value);
      protocol.writeFieldEnd();
      if (struct.title != null) {
        protocol.writeFieldBegin("title", 3, TType.STRING);
        protocol.writeString(struct.title);
        protocol.writeFieldEnd();
      }
      if (struct.subtitle != null) {
        protocol.writeFieldBegin("subtitle", 4, TType.STRING);
        protocol.writeString(struct.subtitle);
        protocol.writeFieldEnd();
      }
      if (struct.moreInfoUrl != null) {
        protocol.writeFieldBegin("moreInfoUrl", 5, TType.STRING);
        protocol.writeString(struct.moreInfoUrl);
        protocol.writeFieldEnd();
      }
      if (struct.placeholder != null) {
        protocol.writeFieldBegin("placeholder", 6, TType.STRING);
        protocol.writeString(struct.placeholder);
        protocol.writeFieldEnd();
      }
      // inputType is optional on the wire, but when present it is also an enum sent by its value.
      if (struct.inputType != null) {
        protocol.writeFieldBegin("inputType", 7, TType.I32);
        protocol.writeI32(struct.inputType.value);
        protocol.writeFieldEnd();
      }
      if (struct.options != null) {
        protocol.writeFieldBegin("options", 8, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.options.size());
        for (SurveyQuestionOption item : struct.options) {
          SurveyQuestionOption.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.allowOther != null) {
        protocol.writeFieldBegin("allowOther", 9, TType.BOOL);
        protocol.writeBool(struct.allowOther);
        protocol.writeFieldEnd();
      }
      if (struct.disabled != null) {
        protocol.writeFieldBegin("disabled", 10, TType.BOOL);
        protocol.writeBool(struct.disabled);
        protocol.writeFieldEnd();
      }
      if (struct.subquestions != null) {
        protocol.writeFieldBegin("subquestions", 11, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.subquestions.size());
        // Each subquestion is written by this same adapter, so nesting on the wire follows the
        // depth of the tree.
        for (SurveyQuestion item : struct.subquestions) {
          SurveyQuestion.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyQuestion read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }

    @Override
    public SurveyQuestion read(Protocol protocol, Builder builder) throws IOException {
      // Uses the same loop as SurveyForm's reader: match id and wire type, skip mismatches and
      // unknown ids, stop at TType.STOP, then build.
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
            if (field.typeId == TType.I32) {
              int rawValue = protocol.readI32();
              // findByValue gives null for a number with no constant; that case is raised as a
              // protocol error rather than skipped, so one unknown question type fails the
              // enclosing form as well.
              SurveyQuestionType type = SurveyQuestionType.findByValue(rawValue);
              if (type == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type SurveyQuestionType: " + rawValue);
              }
              builder.type(type);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String title = protocol.readString();
              builder.title(title);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String subtitle = protocol.readString();
              builder.subtitle(subtitle);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              String moreInfoUrl = protocol.readString();
              builder.moreInfoUrl(moreInfoUrl);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.STRING) {
              String placeholder = protocol.readString();
              builder.placeholder(placeholder);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.I32) {
              int rawValue = protocol.readI32();
              // The same strict rule applies to the optional inputType: an absent field leaves it
              // null, but an unknown number throws.
              SurveyTextInputType inputType = SurveyTextInputType.findByValue(rawValue);
              if (inputType == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type SurveyTextInputType: " + rawValue);
              }
              builder.inputType(inputType);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata3 = protocol.readListBegin();
              // Presized with the declared count; an empty list is kept as empty, which differs
              // from an absent field, which stays null.
              List<SurveyQuestionOption> options = new ArrayList<>(listMetadata3.size);
              for (int i3 = 0; i3 < listMetadata3.size; ++i3) {
                SurveyQuestionOption item3 = SurveyQuestionOption.ADAPTER.read(protocol);
                options.add(item3);
              }
              protocol.readListEnd();
              builder.options(options);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 9:
            if (field.typeId == TType.BOOL) {
              Boolean allowOther = protocol.readBool();
              builder.allowOther(allowOther);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 10:
            if (field.typeId == TType.BOOL) {
              Boolean disabled = protocol.readBool();
              builder.disabled(disabled);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 11:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata4 = protocol.readListBegin();
              List<SurveyQuestion> subquestions = new ArrayList<>(listMetadata4.size);
              for (int i4 = 0; i4 < listMetadata4.size; ++i4) {
                // Recursive read: each element is a full SurveyQuestion, built and checked for id
                // and type before it joins the list.
                SurveyQuestion item4 = SurveyQuestion.ADAPTER.read(protocol);
                subquestions.add(item4);
              }
              protocol.readListEnd();
              builder.subquestions(subquestions);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Runs after every field, skipped or not, to close the field's bracketing.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if id or type never arrived, including when type was sent
      // with the wrong wire type and skipped.
      return builder.build();
    }
  }

  /**
   * Staging area: the id and type setters reject null at once, while the rest accept null to mean
   * absent. reset clears everything so the builder can be reused.
   */
  public static final class Builder implements StructBuilder<SurveyQuestion> {
    private String id;

    private SurveyQuestionType type;

    private String title;

    private String subtitle;

    private String moreInfoUrl;

    private String placeholder;

    private SurveyTextInputType inputType;

    private List<SurveyQuestionOption> options;

    private Boolean allowOther;

    private Boolean disabled;

    private List<SurveyQuestion> subquestions;

    public Builder() {
    }

    /**
     * Shares the struct's read-only lists by reference; pass new lists to change options or
     * subquestions.
     */
    public Builder(SurveyQuestion struct) {
      this.id = struct.id;
      this.type = struct.type;
      this.title = struct.title;
      this.subtitle = struct.subtitle;
      this.moreInfoUrl = struct.moreInfoUrl;
      this.placeholder = struct.placeholder;
      this.inputType = struct.inputType;
      this.options = struct.options;
      this.allowOther = struct.allowOther;
      this.disabled = struct.disabled;
      this.subquestions = struct.subquestions;
    }

    public Builder id(String id) {
      this.id = Objects.requireNonNull(id, "Required field 'id' cannot be null");
      return this;
    }

    public Builder type(SurveyQuestionType type) {
      this.type = Objects.requireNonNull(type, "Required field 'type' cannot be null");
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder subtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    public Builder moreInfoUrl(String moreInfoUrl) {
      this.moreInfoUrl = moreInfoUrl;
      return this;
    }

    public Builder placeholder(String placeholder) {
      this.placeholder = placeholder;
      return this;
    }

    public Builder inputType(SurveyTextInputType inputType) {
      this.inputType = inputType;
      return this;
    }

    /**
     * No null check, because null options means the field is left out when written.
     */
    public Builder options(List<SurveyQuestionOption> options) {
      this.options = options;
      return this;
    }

    public Builder allowOther(Boolean allowOther) {
      this.allowOther = allowOther;
      return this;
    }

    public Builder disabled(Boolean disabled) {
      this.disabled = disabled;
      return this;
    }

    public Builder subquestions(List<SurveyQuestion> subquestions) {
      this.subquestions = subquestions;
      return this;
    }

    @Override
    public SurveyQuestion build() {
      // These two checks catch required setters that were never called; a builder given only id
      // fails here on type.
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (type == null) {
        throw new IllegalStateException("Required field 'type' is missing");
      }
      return new SurveyQuestion(this);
    }

    @Override
    public void reset() {
      // Back to empty; build fails until id and type are set again.
      this.id = null;
      this.type = null;
      this.title = null;
      this.subtitle = null;
      this.moreInfoUrl = null;
      this.placeholder = null;
      this.inputType = null;
      this.options = null;
      this.allowOther = null;
      this.disabled = null;
      this.subquestions = null;
    }
  }
}
