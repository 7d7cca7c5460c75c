/*
 * Wraps one optional form id as a Thrift struct and an Android Parcelable. The adapter writes
 * formId only when it is set and reads it back through Builder, which has no required fields, so
 * an empty request is valid in both directions.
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

/**
 * Asks for one form; a null formId asks for the default form.
 */
@SuppressWarnings("all")
public final class SurveyFormRequest implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = SurveyFormRequest.class.getClassLoader();

  public static final Adapter<SurveyFormRequest, Builder> ADAPTER = new SurveyFormRequestAdapter();

  /**
   * May be null; neither build nor the adapter checks its content.
   */
  public final String formId;

  private SurveyFormRequest(Builder builder) {
    this.formId = builder.formId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The single value goes out alone; the Parcel constructor reads it back with the same class
    // loader.
    dest.writeValue(formId);
  }

  public static final Parcelable.Creator<SurveyFormRequest> CREATOR = new Parcelable.Creator<SurveyFormRequest>() {
    @Override
    public SurveyFormRequest createFromParcel(Parcel in) {
      return new SurveyFormRequest(in);
    }

    @Override
    public SurveyFormRequest[] newArray(int size) {
      return new SurveyFormRequest[size];
    }
  };

  private SurveyFormRequest(Parcel in) {
    this.formId = (String) in.readValue(CLASS_LOADER);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof SurveyFormRequest)) return false;
    SurveyFormRequest that = (SurveyFormRequest) o;
    // Null-safe: two requests that both have a null formId are equal through the == test.
    return (this.formId == that.formId || (this.formId != null && this.formId.equals(that.formId)));
  }

  @Override
  public int hashCode() {
    // XORs the formId hash (0 for null) into the seed and multiplies once, so every request with a
    // null formId has the same hash.
    int h = 16777619;
    h ^= (this.formId == null ? 0 : this.formId.hashCode());
    h *= 0x811c9dc5;
    return h;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SurveyFormRequest{");
    sb.append("formId=").append(formId);
    sb.append("}");
    return sb.toString();
  }

  private static final class SurveyFormRequestAdapter implements Adapter<SurveyFormRequest, Builder> {
    @Override
    public void write(Protocol protocol, SurveyFormRequest struct) throws IOException {
      protocol.writeStructBegin("SurveyFormRequest");
      // Leaving the field out when null is what makes the reader's builder keep formId null.
      if (struct.formId != null) {
        protocol.writeFieldBegin("formId", 1, TType.STRING);
        protocol.writeString(struct.formId);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyFormRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }

    @Override
    public SurveyFormRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Only id 1 with STRING type is kept; anything else is skipped, and a repeated id 1 leaves
        // the last value.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String formId = protocol.readString();
              builder.formId(formId);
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
      return builder.build();
    }
  }

  public static final class Builder implements StructBuilder<SurveyFormRequest> {
    private String formId;

    public Builder() {
    }

    public Builder(SurveyFormRequest struct) {
      this.formId = struct.formId;
    }

    public Builder formId(String formId) {
      this.formId = formId;
      return this;
    }

    @Override
    public SurveyFormRequest build() {
      // No checks, because every field is optional, so build never throws.
      return new SurveyFormRequest(this);
    }

    @Override
    public void reset() {
      this.formId = null;
    }
  }
}
