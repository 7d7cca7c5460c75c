/*
 * Immutable wrapper of one required list of strings, serialized as Thrift field 1 of type LIST of
 * STRING through ADAPTER and as an Android Parcelable. The Builder route wraps the list in an
 * unmodifiable view, while the Parcel route keeps whatever list readValue returns. Reading a
 * struct collects the strings into a new ArrayList before handing it to the Builder, and build
 * insists the list was given. equals and hashCode follow List semantics, so order and duplicates
 * count.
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
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The answer to one question: option ids, free text, a date, a location or picture URLs, as strings.
 */
@SuppressWarnings("all")
public final class SurveyAnswer implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = SurveyAnswer.class.getClassLoader();

  public static final Adapter<SurveyAnswer, Builder> ADAPTER = new SurveyAnswerAdapter();

  public final List<String> answers;

  private SurveyAnswer(Builder builder) {
    // unmodifiableList wraps rather than copies, so the struct shares the list handed to the
    // builder.
    this.answers = builder.answers == null ? null : Collections.unmodifiableList(builder.answers);
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The whole list goes in one writeValue; the Parcel constructor reads it back with one
    // readValue.
    dest.writeValue(answers);
  }

  public static final Parcelable.Creator<SurveyAnswer> CREATOR = new Parcelable.Creator<SurveyAnswer>() {
    @Override
    public SurveyAnswer createFromParcel(Parcel in) {
      return new SurveyAnswer(in);
    }

    @Override
    public SurveyAnswer[] newArray(int size) {
      return new SurveyAnswer[size];
    }
  };

  private SurveyAnswer(Parcel in) {
    // Unchecked cast: the parcel holds whatever writeToParcel wrote, a list of strings.
    this.answers = (List<String>) in.readValue(CLASS_LOADER);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof SurveyAnswer)) return false;
    SurveyAnswer that = (SurveyAnswer) o;
    // Reference test first, then List.equals, which compares element by element in order; this
    // needs answers set, as build ensures.
    return (this.answers == that.answers || this.answers.equals(that.answers));
  }

  @Override
  public int hashCode() {
    int h = 16777619;
    // List.hashCode combines element hashes in order, so ["a","b"] and ["b","a"] hash differently.
    h ^= this.answers.hashCode();
    h *= 0x811c9dc5;
    return h;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SurveyAnswer{");
    sb.append("answers=").append(answers);
    sb.append("}");
    return sb.toString();
  }

  private static final class SurveyAnswerAdapter implements Adapter<SurveyAnswer, Builder> {
    @Override
    public void write(Protocol protocol, SurveyAnswer struct) throws IOException {
      protocol.writeStructBegin("SurveyAnswer");
      protocol.writeFieldBegin("answers", 1, TType.LIST);
      // Element type and count go first so the reader can size its list; an empty list writes a
      // count of 0 and no elements.
      protocol.writeListBegin(TType.STRING, struct.answers.size());
      for (String item : struct.answers) {
        protocol.writeString(item);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyAnswer read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }

    @Override
    public SurveyAnswer read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata1 = protocol.readListBegin();
              // Pre-sized from the declared count, and the loop reads exactly that many strings.
              List<String> answers = new ArrayList<>(listMetadata1.size);
              for (int i1 = 0; i1 < listMetadata1.size; ++i1) {
                String item1 = protocol.readString();
                answers.add(item1);
              }
              protocol.readListEnd();
              // Handed over as is; the builder keeps this ArrayList and the struct wraps it.
              builder.answers(answers);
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
      // Throws IllegalStateException when no LIST field 1 was read; a list of size 0 still counts
      // as given.
      return builder.build();
    }
  }

  public static final class Builder implements StructBuilder<SurveyAnswer> {
    private List<String> answers;

    public Builder() {
    }

    public Builder(SurveyAnswer struct) {
      // Copies the reference, which for a built struct is the unmodifiable view, so structs built
      // from it stay read-only.
      this.answers = struct.answers;
    }

    public Builder answers(List<String> answers) {
      // Null is rejected at once; otherwise the list is kept without copying.
      this.answers = Objects.requireNonNull(answers, "Required field 'answers' cannot be null");
      return this;
    }

    @Override
    public SurveyAnswer build() {
      if (answers == null) {
        throw new IllegalStateException("Required field 'answers' is missing");
      }
      return new SurveyAnswer(this);
    }

    @Override
    public void reset() {
      this.answers = null;
    }
  }
}
