/*
 * Holds one form as an immutable value and moves it two ways: the nested adapter writes and reads
 * it as a Thrift struct through a Protocol, and writeToParcel with CREATOR carries it through an
 * Android Parcel. Every protocol read goes through Builder, whose build refuses a form without id,
 * questions or buttons. Nested questions, buttons and answers are handled by their own types'
 * ADAPTER, so one call here walks the whole form tree. The parcel path writes and reads the ten
 * fields by position, so both sides must keep the same order.
 */
package org.valrivik.plugin.survey.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A form as the server gives it: its questions and buttons, the answers it has stored for the
 * user (keyed by question and subquestion id), and the errors of a rejected submission (keyed by
 * question id). refreshAt is an absolute time in ms at which the screen refetches the form.
 */
@SuppressWarnings("all")
public final class SurveyForm implements Struct, Parcelable {
  /**
   * Passed to every readValue so the Parcel can load the classes of nested Parcelable values, such
   * as the SurveyQuestion items inside questions.
   */
  private static final ClassLoader CLASS_LOADER = SurveyForm.class.getClassLoader();

  /**
   * Holds no fields of its own; each read starts from a new Builder, so this one instance serves
   * every read and write.
   */
  public static final Adapter<SurveyForm, Builder> ADAPTER = new SurveyFormAdapter();

  public final String id;

  public final String title;

  public final String description;

  public final List<SurveyQuestion> questions;

  public final List<SurveyButton> buttons;

  public final Map<String, SurveyAnswer> answers;

  public final Map<String, String> errors;

  public final Boolean refreshAfterAnySubmit;

  public final Boolean ignoreUnsavedChanges;

  public final Long refreshAt;

  /**
   * Reached only from Builder.build, after it has checked id, questions and buttons, so those
   * three are non-null on a form made this way.
   */
  private SurveyForm(Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
    this.description = builder.description;
    // unmodifiableList gives a read-only view, not a copy: the builder's list is shared, so a
    // caller that keeps that list and changes it later changes this form too.
    this.questions = builder.questions == null ? null : Collections.unmodifiableList(builder.questions);
    this.buttons = builder.buttons == null ? null : Collections.unmodifiableList(builder.buttons);
    this.answers = builder.answers == null ? null : Collections.unmodifiableMap(builder.answers);
    this.errors = builder.errors == null ? null : Collections.unmodifiableMap(builder.errors);
    this.refreshAfterAnySubmit = builder.refreshAfterAnySubmit;
    this.ignoreUnsavedChanges = builder.ignoreUnsavedChanges;
    this.refreshAt = builder.refreshAt;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Writes the ten fields in declaration order; the Parcel constructor reads them back in exactly
   * this order, so adding or moving a field means changing both.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(id);
    dest.writeValue(title);
    dest.writeValue(description);
    dest.writeValue(questions);
    dest.writeValue(buttons);
    dest.writeValue(answers);
    dest.writeValue(errors);
    dest.writeValue(refreshAfterAnySubmit);
    dest.writeValue(ignoreUnsavedChanges);
    dest.writeValue(refreshAt);
  }

  public static final Parcelable.Creator<SurveyForm> CREATOR = new Parcelable.Creator<SurveyForm>() {
    @Override
    public SurveyForm createFromParcel(Parcel in) {
      return new SurveyForm(in);
    }

    @Override
    public SurveyForm[] newArray(int size) {
      return new SurveyForm[size];
    }
  };

  /**
   * Reads by position, mirroring writeToParcel. It does not go through Builder, so neither the
   * required-field checks nor the read-only wrapping apply to a form that comes out of a Parcel.
   */
  private SurveyForm(Parcel in) {
    this.id = (String) in.readValue(CLASS_LOADER);
    this.title = (String) in.readValue(CLASS_LOADER);
    this.description = (String) in.readValue(CLASS_LOADER);
    this.questions = (List<SurveyQuestion>) in.readValue(CLASS_LOADER);
    this.buttons = (List<SurveyButton>) in.readValue(CLASS_LOADER);
    this.answers = (Map<String, SurveyAnswer>) in.readValue(CLASS_LOADER);
    this.errors = (Map<String, String>) in.readValue(CLASS_LOADER);
    this.refreshAfterAnySubmit = (Boolean) in.readValue(CLASS_LOADER);
    this.ignoreUnsavedChanges = (Boolean) in.readValue(CLASS_LOADER);
    this.refreshAt = (Long) in.readValue(CLASS_LOADER);
  }

  @Override
  public int describeContents() {
    // Zero because no field holds a file descriptor.
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof SurveyForm)) return false;
    SurveyForm that = (SurveyForm) o;
    // id, questions and buttons are compared without a null guard because build rejects null for
    // them; every other field matches when both sides are null (the == test) or when equals holds.
    // Lists and maps compare element by element, so two forms read from the same bytes are equal.
    return (this.id == that.id || this.id.equals(that.id))
        && (this.title == that.title || (this.title != null && this.title.equals(that.title)))
        && (this.description == that.description || (this.description != null && this.description.equals(that.description)))
        && (this.questions == that.questions || this.questions.equals(that.questions))
        && (this.buttons == that.buttons || this.buttons.equals(that.buttons))
        && (this.answers == that.answers || (this.answers != null && this.answers.equals(that.answers)))
        && (this.errors == that.errors || (this.errors != null && this.errors.equals(that.errors)))
        && (this.refreshAfterAnySubmit == that.refreshAfterAnySubmit || (this.refreshAfterAnySubmit != null && this.refreshAfterAnySubmit.equals(that.refreshAfterAnySubmit)))
        && (this.ignoreUnsavedChanges == that.ignoreUnsavedChanges || (this.ignoreUnsavedChanges != null && this.ignoreUnsavedChanges.equals(that.ignoreUnsavedChanges)))
        && (this.refreshAt == that.refreshAt || (this.refreshAt != null && this.refreshAt.equals(that.refreshAt)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed and, for each field in declaration order, XORs in its hash (0 for
    // null) and then multiplies, letting int overflow wrap. Equals uses the same fields, so equal
    // forms hash alike; with title null, h ^= 0 leaves h as it was and only the multiply changes
    // it.
    int h = 16777619;
    h ^= this.id.hashCode();
    h *= 0x811c9dc5;
    h ^= (this.title == null ? 0 : this.title.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.description == null ? 0 : this.description.hashCode());
    h *= 0x811c9dc5;
    h ^= this.questions.hashCode();
    h *= 0x811c9dc5;
    h ^= this.buttons.hashCode();
    h *= 0x811c9dc5;
    h ^= (this.answers == null ? 0 : this.answers.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.errors == null ? 0 : this.errors.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.refreshAfterAnySubmit == null ? 0 : this.refreshAfterAnySubmit.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.ignoreUnsavedChanges == null ? 0 : this.ignoreUnsavedChanges.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.refreshAt == null ? 0 : this.refreshAt.hashCode());
    h *= 0x811c9dc5;
    return h;
  }

  @Override
  public String toString() {
    // Nested questions, buttons and maps print through their own toString; null fields print as
    // null.
    StringBuilder sb = new StringBuilder("SurveyForm{");
    sb.append("id=").append(id);
    sb.append(", ").append("title=").append(title);
    sb.append(", ").append("description=").append(description);
    sb.append(", ").append("questions=").append(questions);
    sb.append(", ").append("buttons=").append(buttons);
    sb.append(", ").append("answers=").append(answers);
    sb.append(", ").append("errors=").append(errors);
    sb.append(", ").append("refreshAfterAnySubmit=").append(refreshAfterAnySubmit);
    sb.append(", ").append("ignoreUnsavedChanges=").append(ignoreUnsavedChanges);
    sb.append(", ").append("refreshAt=").append(refreshAt);
    sb.append("}");
    return sb.toString();
  }

  private static final class SurveyFormAdapter implements Adapter<SurveyForm, Builder> {
    @Override
    public void write(Protocol protocol, SurveyForm struct) throws IOException {
      // Fields go out in id order. id, questions and buttons are written unconditionally, relying
      // on build having made them non-null; optional fields are written only when set, so a null
      // value has no field on the wire and reads back as null.
      protocol.writeStructBegin("SurveyForm");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      if (struct.title != null) {
        protocol.writeFieldBegin("title", 2, TType.STRING);
        protocol.writeString(struct.title);
        protocol.writeFieldEnd();
      }
      if (struct.description != null) {
        protocol.writeFieldBegin("description", 3, TType.STRING);
        protocol.writeString(struct.description);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldBegin("questions", 4, TType.LIST);
      // The list header carries the element type and count before the elements, which is how read
      // knows how many SurveyQuestion structs to consume.
      protocol.writeListBegin(TType.STRUCT, struct.questions.size());
      for (SurveyQuestion item : struct.questions) {
        SurveyQuestion.ADAPTER.write(protocol, item);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("buttons", 5, TType.LIST);
      protocol.writeListBegin(TType.STRUCT, struct.buttons.size());
      for (SurveyButton item : struct.buttons) {
        SurveyButton.ADAPTER.write(protocol, item);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      if (struct.answers != null) {
        protocol.writeFieldBegin("answers", 6, TType.MAP);
        // The header announces key and value types and the entry count; each entry is then a
        // string key followed by a full SurveyAnswer struct.
        protocol.writeMapBegin(TType.STRING, TType.STRUCT, struct.answers.size());
        for (Map.Entry<String, SurveyAnswer> entry : struct.answers.entrySet()) {
          protocol.writeString(entry.getKey());
          SurveyAnswer.ADAPTER.write(protocol, entry.getValue());
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      if (struct.errors != null) {
        protocol.writeFieldBegin("errors", 7, TType.MAP);
        protocol.writeMapBegin(TType.STRING, TType.STRING, struct.errors.size());
        for (Map.Entry<String, String> entry : struct.errors.entrySet()) {
          protocol.writeString(entry.getKey());
          protocol.writeString(entry.getValue());
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      if (struct.refreshAfterAnySubmit != null) {
        protocol.writeFieldBegin("refreshAfterAnySubmit", 8, TType.BOOL);
        protocol.writeBool(struct.refreshAfterAnySubmit);
        protocol.writeFieldEnd();
      }
      if (struct.ignoreUnsavedChanges != null) {
        protocol.writeFieldBegin("ignoreUnsavedChanges", 9, TType.BOOL);
        protocol.writeBool(struct.ignoreUnsavedChanges);
        protocol.writeFieldEnd();
      }
      if (struct.refreshAt != null) {
        protocol.writeFieldBegin("refreshAt", 10, TType.I64);
        protocol.writeI64(struct.refreshAt);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the struct; read loops over fields until it sees TType.STOP.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyForm read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }

    @Override
    public SurveyForm read(Protocol protocol, Builder builder) throws IOException {
      // Fields may arrive in any order. A known id is taken only when its wire type matches;
      // otherwise, and for unknown ids, the value is skipped, so a sender with extra or retyped
      // fields still parses. A repeated id overwrites the earlier value through the builder
      // setter. Missing required fields surface only at build, as IllegalStateException.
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
              String title = protocol.readString();
              builder.title(title);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String description = protocol.readString();
              builder.description(description);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata1 = protocol.readListBegin();
              // Presized with the declared count; a count of 0 still reaches builder.questions, so
              // an empty questions list is valid while an absent one is not.
              List<SurveyQuestion> questions = new ArrayList<>(listMetadata1.size);
              for (int i1 = 0; i1 < listMetadata1.size; ++i1) {
                SurveyQuestion item1 = SurveyQuestion.ADAPTER.read(protocol);
                questions.add(item1);
              }
              protocol.readListEnd();
              builder.questions(questions);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata2 = protocol.readListBegin();
              List<SurveyButton> buttons = new ArrayList<>(listMetadata2.size);
              for (int i2 = 0; i2 < listMetadata2.size; ++i2) {
                SurveyButton item2 = SurveyButton.ADAPTER.read(protocol);
                buttons.add(item2);
              }
              protocol.readListEnd();
              builder.buttons(buttons);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.MAP) {
              MapMetadata mapMetadata3 = protocol.readMapBegin();
              // Duplicate keys on the wire collapse: put replaces the earlier entry, so three
              // entries with two distinct keys yield a map of size 2.
              Map<String, SurveyAnswer> answers = new HashMap<>(mapMetadata3.size);
              for (int i3 = 0; i3 < mapMetadata3.size; ++i3) {
                String key3 = protocol.readString();
                SurveyAnswer value3 = SurveyAnswer.ADAPTER.read(protocol);
                answers.put(key3, value3);
              }
              protocol.readMapEnd();
              builder.answers(answers);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.MAP) {
              MapMetadata mapMetadata4 = protocol.readMapBegin();
              Map<String, String> errors = new HashMap<>(mapMetadata4.size);
              for (int i4 = 0; i4 < mapMetadata4.size; ++i4) {
                String key4 = protocol.readString();
                String value4 = protocol.readString();
                errors.put(key4, value4);
              }
              protocol.readMapEnd();
              builder.errors(errors);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == TType.BOOL) {
              Boolean refreshAfterAnySubmit = protocol.readBool();
              builder.refreshAfterAnySubmit(refreshAfterAnySubmit);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 9:
            if (field.typeId == TType.BOOL) {
              Boolean ignoreUnsavedChanges = protocol.readBool();
              builder.ignoreUnsavedChanges(ignoreUnsavedChanges);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 10:
            if (field.typeId == TType.I64) {
              // Stored as sent; nothing here compares it with the clock.
              Long refreshAt = protocol.readI64();
              builder.refreshAt(refreshAt);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Called after every field, including skipped and unknown ones, to keep the protocol's
        // field bracketing balanced.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if id, questions or buttons never arrived with the expected
      // wire type.
      return builder.build();
    }
  }

  /**
   * Mutable staging area for a form. Setters return this for chaining; required setters throw
   * NullPointerException on null at once, and build checks again for fields never set.
   */
  public static final class Builder implements StructBuilder<SurveyForm> {
    private String id;

    private String title;

    private String description;

    private List<SurveyQuestion> questions;

    private List<SurveyButton> buttons;

    private Map<String, SurveyAnswer> answers;

    private Map<String, String> errors;

    private Boolean refreshAfterAnySubmit;

    private Boolean ignoreUnsavedChanges;

    private Long refreshAt;

    public Builder() {
    }

    /**
     * Copies references, not contents: the collections taken from struct are its read-only views,
     * so to change questions or answers pass a new list or map rather than editing these.
     */
    public Builder(SurveyForm struct) {
      this.id = struct.id;
      this.title = struct.title;
      this.description = struct.description;
      this.questions = struct.questions;
      this.buttons = struct.buttons;
      this.answers = struct.answers;
      this.errors = struct.errors;
      this.refreshAfterAnySubmit = struct.refreshAfterAnySubmit;
      this.ignoreUnsavedChanges = struct.ignoreUnsavedChanges;
      this.refreshAt = struct.refreshAt;
    }

    public Builder id(String id) {
      this.id = Objects.requireNonNull(id, "Required field 'id' cannot be null");
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder description(String description) {
      this.description = description;
      return this;
    }

    public Builder questions(List<SurveyQuestion> questions) {
      this.questions = Objects.requireNonNull(questions, "Required field 'questions' cannot be null");
      return this;
    }

    public Builder buttons(List<SurveyButton> buttons) {
      this.buttons = Objects.requireNonNull(buttons, "Required field 'buttons' cannot be null");
      return this;
    }

    /**
     * Optional; null means the form has no stored answers and the field is left off the wire.
     */
    public Builder answers(Map<String, SurveyAnswer> answers) {
      this.answers = answers;
      return this;
    }

    public Builder errors(Map<String, String> errors) {
      this.errors = errors;
      return this;
    }

    public Builder refreshAfterAnySubmit(Boolean refreshAfterAnySubmit) {
      this.refreshAfterAnySubmit = refreshAfterAnySubmit;
      return this;
    }

    public Builder ignoreUnsavedChanges(Boolean ignoreUnsavedChanges) {
      this.ignoreUnsavedChanges = ignoreUnsavedChanges;
      return this;
    }

    public Builder refreshAt(Long refreshAt) {
      this.refreshAt = refreshAt;
      return this;
    }

    @Override
    public SurveyForm build() {
      // Catches required setters that were never called, since the setters only guard against an
      // explicit null; a new Builder given only id fails here on questions.
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (questions == null) {
        throw new IllegalStateException("Required field 'questions' is missing");
      }
      if (buttons == null) {
        throw new IllegalStateException("Required field 'buttons' is missing");
      }
      return new SurveyForm(this);
    }

    @Override
    public void reset() {
      this.id = null;
      this.title = null;
      this.description = null;
      this.questions = null;
      this.buttons = null;
      this.answers = null;
      this.errors = null;
      this.refreshAfterAnySubmit = null;
      this.ignoreUnsavedChanges = null;
      this.refreshAt = null;
    }
  }
}
