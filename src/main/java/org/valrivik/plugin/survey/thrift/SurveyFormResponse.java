/*
 * Wraps exactly one SurveyForm as the reply. The adapter writes it as a nested struct and hands
 * both directions to SurveyForm.ADAPTER, so reading a response fully parses and validates the
 * form. Builder makes the form required, and the Parcel path writes it with writeValue, relying on
 * SurveyForm's own Parcelable support.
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
 * Reply of getForm.
 */
@SuppressWarnings("all")
public final class SurveyFormResponse implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = SurveyFormResponse.class.getClassLoader();

  public static final Adapter<SurveyFormResponse, Builder> ADAPTER = new SurveyFormResponseAdapter();

  /**
   * Non-null on any response made by build.
   */
  public final SurveyForm form;

  private SurveyFormResponse(Builder builder) {
    this.form = builder.form;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(form);
  }

  public static final Parcelable.Creator<SurveyFormResponse> CREATOR = new Parcelable.Creator<SurveyFormResponse>() {
    @Override
    public SurveyFormResponse createFromParcel(Parcel in) {
      return new SurveyFormResponse(in);
    }

    @Override
    public SurveyFormResponse[] newArray(int size) {
      return new SurveyFormResponse[size];
    }
  };

  private SurveyFormResponse(Parcel in) {
    // Bypasses Builder, so the required check on form does not run on this path.
    this.form = (SurveyForm) in.readValue(CLASS_LOADER);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof SurveyFormResponse)) return false;
    SurveyFormResponse that = (SurveyFormResponse) o;
    // No null guard on form, relying on build's check; SurveyForm.equals then compares the whole
    // tree.
    return (this.form == that.form || this.form.equals(that.form));
  }

  @Override
  public int hashCode() {
    int h = 16777619;
    // Hashes the whole nested form, so the cost grows with the number of questions, buttons and
    // answers.
    h ^= this.form.hashCode();
    h *= 0x811c9dc5;
    return h;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SurveyFormResponse{");
    sb.append("form=").append(form);
    sb.append("}");
    return sb.toString();
  }

  private static final class SurveyFormResponseAdapter implements Adapter<SurveyFormResponse, Builder> {
    @Override
    public void write(Protocol protocol, SurveyFormResponse struct) throws IOException {
      protocol.writeStructBegin("SurveyFormResponse");
      // Always written as a STRUCT field because build guarantees the form is present.
      protocol.writeFieldBegin("form", 1, TType.STRUCT);
      SurveyForm.ADAPTER.write(protocol, struct.form);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyFormResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }

    @Override
    public SurveyFormResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRUCT) {
              // A nested form that lacks id, questions or buttons throws IllegalStateException
              // from SurveyForm's builder, which aborts this whole read.
              SurveyForm form = SurveyForm.ADAPTER.read(protocol);
              builder.form(form);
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
      // Throws IllegalStateException when no field 1 of STRUCT type arrived, for example when the
      // sender used another type and the value was skipped.
      return builder.build();
    }
  }

  public static final class Builder implements StructBuilder<SurveyFormResponse> {
    private SurveyForm form;

    public Builder() {
    }

    public Builder(SurveyFormResponse struct) {
      this.form = struct.form;
    }

    public Builder form(SurveyForm form) {
      this.form = Objects.requireNonNull(form, "Required field 'form' cannot be null");
      return this;
    }

    @Override
    public SurveyFormResponse build() {
      if (form == null) {
        throw new IllegalStateException("Required field 'form' is missing");
      }
      return new SurveyFormResponse(this);
    }

    @Override
    public void reset() {
      this.form = null;
    }
  }
}
