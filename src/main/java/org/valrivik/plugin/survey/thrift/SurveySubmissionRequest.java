/*
 * Carries a form's identifier, its answers keyed by string and an optional button identifier, and
 * moves them across Thrift streams and Android parcels. A Builder gathers the fields, and build()
 * rejects a missing formId or answers map. The adapter writes fields 1 to 3 in order and reads
 * them back in any order, skipping unknown or mistyped ones. Parcel writing and reading share one
 * fixed field order, so changing either side alone breaks the other.
 */
package org.valrivik.plugin.survey.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Sends the answers of a form; buttonId is null when an option with onCheckedSubmit sends them.
 */
@SuppressWarnings("all")
public final class SurveySubmissionRequest implements Struct, Parcelable {
  /**
   * Loader handed to Parcel.readValue so the nested SurveyAnswer values in the map can be rebuilt.
   */
  private static final ClassLoader CLASS_LOADER = SurveySubmissionRequest.class.getClassLoader();

  public static final Adapter<SurveySubmissionRequest, Builder> ADAPTER = new SurveySubmissionRequestAdapter();

  public final String formId;

  public final Map<String, SurveyAnswer> answers;

  public final String buttonId;

  private SurveySubmissionRequest(Builder builder) {
    this.formId = builder.formId;
    // The unmodifiable view wraps the builder's map rather than copying it, so later changes to
    // that map still show through this field.
    this.answers = builder.answers == null ? null : Collections.unmodifiableMap(builder.answers);
    this.buttonId = builder.buttonId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Parcel fields carry no tags, so this order must match the reading constructor exactly:
    // formId, answers, buttonId.
    dest.writeValue(formId);
    dest.writeValue(answers);
    dest.writeValue(buttonId);
  }

  public static final Parcelable.Creator<SurveySubmissionRequest> CREATOR = new Parcelable.Creator<SurveySubmissionRequest>() {
    @Override
    public SurveySubmissionRequest createFromParcel(Parcel in) {
      return new SurveySubmissionRequest(in);
    }

    @Override
    public SurveySubmissionRequest[] newArray(int size) {
      return new SurveySubmissionRequest[size];
    }
  };

  private SurveySubmissionRequest(Parcel in) {
    this.formId = (String) in.readValue(CLASS_LOADER);
    // Unchecked cast: the map comes back as Parcel rebuilt it, without the unmodifiable wrapper
    // that the builder path adds.
    this.answers = (Map<String, SurveyAnswer>) in.readValue(CLASS_LOADER);
    this.buttonId = (String) in.readValue(CLASS_LOADER);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof SurveySubmissionRequest)) return false;
    SurveySubmissionRequest that = (SurveySubmissionRequest) o;
    // formId and answers are compared without null checks because build() never lets them be null;
    // buttonId counts as equal when both sides are null.
    return (this.formId == that.formId || this.formId.equals(that.formId))
        && (this.answers == that.answers || this.answers.equals(that.answers))
        && (this.buttonId == that.buttonId || (this.buttonId != null && this.buttonId.equals(that.buttonId)));
  }

  @Override
  public int hashCode() {
    // Each field is folded in, in order, by XOR and then multiplication by the same constant, so
    // swapping two field values changes the result; a null buttonId adds 0.
    int h = 16777619;
    h ^= this.formId.hashCode();
    h *= 0x811c9dc5;
    h ^= this.answers.hashCode();
    h *= 0x811c9dc5;
    h ^= (this.buttonId == null ? 0 : this.buttonId.hashCode());
    h *= 0x811c9dc5;
    return h;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SurveySubmissionRequest{");
    sb.append("formId=").append(formId);
    sb.append(", ").append("answers=").append(answers);
    sb.append(", ").append("buttonId=").append(buttonId);
    sb.append("}");
    return sb.toString();
  }

  private static final class SurveySubmissionRequestAdapter implements Adapter<SurveySubmissionRequest, Builder> {
    @Override
    public void write(Protocol protocol, SurveySubmissionRequest struct) throws IOException {
      protocol.writeStructBegin("SurveySubmissionRequest");
      protocol.writeFieldBegin("formId", 1, TType.STRING);
      protocol.writeString(struct.formId);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("answers", 2, TType.MAP);
      // The map header gives the key type, the value type and the entry count; each entry then
      // follows as the key string and the nested SurveyAnswer struct.
      protocol.writeMapBegin(TType.STRING, TType.STRUCT, struct.answers.size());
      for (Map.Entry<String, SurveyAnswer> entry : struct.answers.entrySet()) {
        protocol.writeString(entry.getKey());
        SurveyAnswer.ADAPTER.write(protocol, entry.getValue());
      }
      protocol.writeMapEnd();
      protocol.writeFieldEnd();
      // Leaving buttonId out when null means the reader never calls builder.buttonId, and the
      // field stays null.
      if (struct.buttonId != null) {
        protocol.writeFieldBegin("buttonId", 3, TType.STRING);
        protocol.writeString(struct.buttonId);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveySubmissionRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }

    @Override
    public SurveySubmissionRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields may arrive in any order; the loop runs until the STOP marker written by
      // writeFieldStop.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // A known id with the wrong wire type, or an unknown id, is skipped whole so the following
        // fields stay aligned.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String formId = protocol.readString();
              builder.formId(formId);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.MAP) {
              MapMetadata mapMetadata1 = protocol.readMapBegin();
              // Sized from the declared count; a repeated key overwrites the earlier entry, so the
              // last one wins.
              Map<String, SurveyAnswer> answers = new HashMap<>(mapMetadata1.size);
              for (int i1 = 0; i1 < mapMetadata1.size; ++i1) {
                String key1 = protocol.readString();
                SurveyAnswer value1 = SurveyAnswer.ADAPTER.read(protocol);
                answers.put(key1, value1);
              }
              protocol.readMapEnd();
              builder.answers(answers);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String buttonId = protocol.readString();
              builder.buttonId(buttonId);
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
      // Throws IllegalStateException when field 1 or 2 never arrived, for example in a stream
      // holding only buttonId.
      return builder.build();
    }
  }

  public static final class Builder implements StructBuilder<SurveySubmissionRequest> {
    private String formId;

    private Map<String, SurveyAnswer> answers;

    private String buttonId;

    public Builder() {
    }

    /**
     * Shares the struct's answers map reference instead of copying it.
     */
    public Builder(SurveySubmissionRequest struct) {
      this.formId = struct.formId;
      this.answers = struct.answers;
      this.buttonId = struct.buttonId;
    }

    public Builder formId(String formId) {
      // Required setters fail at once with NullPointerException, while build() reports fields that
      // were never set with IllegalStateException.
      this.formId = Objects.requireNonNull(formId, "Required field 'formId' cannot be null");
      return this;
    }

    public Builder answers(Map<String, SurveyAnswer> answers) {
      this.answers = Objects.requireNonNull(answers, "Required field 'answers' cannot be null");
      return this;
    }

    public Builder buttonId(String buttonId) {
      this.buttonId = buttonId;
      return this;
    }

    @Override
    public SurveySubmissionRequest build() {
      if (formId == null) {
        throw new IllegalStateException("Required field 'formId' is missing");
      }
      if (answers == null) {
        throw new IllegalStateException("Required field 'answers' is missing");
      }
      return new SurveySubmissionRequest(this);
    }

    @Override
    public void reset() {
      this.formId = null;
      this.answers = null;
      this.buttonId = null;
    }
  }
}
