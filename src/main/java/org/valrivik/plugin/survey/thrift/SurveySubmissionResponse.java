/*
 * Holds the server's answer to a submission: a required SurveyStatus plus an optional SurveyForm,
 * url and alert, each serialised to Thrift and to Android parcels. A Builder collects the fields,
 * and build() insists only on status. The adapter writes status as its integer value and omits
 * null optional fields. Reading maps the integer back through SurveyStatus.findByValue and fails
 * the whole read on an unknown value.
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

/**
 * Reply of submit: the form to show next (null closes the screen), a URL to open and an alert.
 */
@SuppressWarnings("all")
public final class SurveySubmissionResponse implements Struct, Parcelable {
  /**
   * Used by Parcel.readValue to rebuild the nested values.
   */
  private static final ClassLoader CLASS_LOADER = SurveySubmissionResponse.class.getClassLoader();

  public static final Adapter<SurveySubmissionResponse, Builder> ADAPTER = new SurveySubmissionResponseAdapter();

  public final SurveyStatus status;

  public final SurveyForm form;

  public final String url;

  public final String alert;

  private SurveySubmissionResponse(Builder builder) {
    this.status = builder.status;
    this.form = builder.form;
    this.url = builder.url;
    this.alert = builder.alert;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The written order (status, form, url, alert) must stay in step with the Parcel constructor
    // below; the enum goes through writeValue as a Serializable.
    dest.writeValue(status);
    dest.writeValue(form);
    dest.writeValue(url);
    dest.writeValue(alert);
  }

  public static final Parcelable.Creator<SurveySubmissionResponse> CREATOR = new Parcelable.Creator<SurveySubmissionResponse>() {
    @Override
    public SurveySubmissionResponse createFromParcel(Parcel in) {
      return new SurveySubmissionResponse(in);
    }

    @Override
    public SurveySubmissionResponse[] newArray(int size) {
      return new SurveySubmissionResponse[size];
    }
  };

  private SurveySubmissionResponse(Parcel in) {
    // Casts assume the writer's order; a null written for an absent field reads back as null.
    this.status = (SurveyStatus) in.readValue(CLASS_LOADER);
    this.form = (SurveyForm) in.readValue(CLASS_LOADER);
    this.url = (String) in.readValue(CLASS_LOADER);
    this.alert = (String) in.readValue(CLASS_LOADER);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof SurveySubmissionResponse)) return false;
    SurveySubmissionResponse that = (SurveySubmissionResponse) o;
    // status is compared without a null check since build() requires it, and enum constants are
    // singletons, so == already decides most cases; optional fields match when both are null.
    return (this.status == that.status || this.status.equals(that.status))
        && (this.form == that.form || (this.form != null && this.form.equals(that.form)))
        && (this.url == that.url || (this.url != null && this.url.equals(that.url)))
        && (this.alert == that.alert || (this.alert != null && this.alert.equals(that.alert)));
  }

  @Override
  public int hashCode() {
    // Uses the same XOR-then-multiply fold as the request, in field order; each null optional
    // field adds 0, so a reply with only status set hashes from status alone.
    int h = 16777619;
    h ^= this.status.hashCode();
    h *= 0x811c9dc5;
    h ^= (this.form == null ? 0 : this.form.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.url == null ? 0 : this.url.hashCode());
    h *= 0x811c9dc5;
    h ^= (this.alert == null ? 0 : this.alert.hashCode());
    h *= 0x811c9dc5;
    return h;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SurveySubmissionResponse{");
    sb.append("status=").append(status);
    sb.append(", ").append("form=").append(form);
    sb.append(", ").append("url=").append(url);
    sb.append(", ").append("alert=").append(alert);
    sb.append("}");
    return sb.toString();
  }

  private static final class SurveySubmissionResponseAdapter implements Adapter<SurveySubmissionResponse, Builder> {
    @Override
    public void write(Protocol protocol, SurveySubmissionResponse struct) throws IOException {
      protocol.writeStructBegin("SurveySubmissionResponse");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // The enum travels as its value field, so SUBMISSION_REJECTED is written as 1.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // Optional fields are written only when non-null, so a null form is absent on the wire and
      // reads back as null.
      if (struct.form != null) {
        protocol.writeFieldBegin("form", 2, TType.STRUCT);
        SurveyForm.ADAPTER.write(protocol, struct.form);
        protocol.writeFieldEnd();
      }
      if (struct.url != null) {
        protocol.writeFieldBegin("url", 3, TType.STRING);
        protocol.writeString(struct.url);
        protocol.writeFieldEnd();
      }
      if (struct.alert != null) {
        protocol.writeFieldBegin("alert", 4, TType.STRING);
        protocol.writeString(struct.alert);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveySubmissionResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }

    @Override
    public SurveySubmissionResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads until the STOP marker; fields may arrive in any order, and a later duplicate
      // overwrites the earlier value in the builder.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              int rawValue = protocol.readI32();
              // An integer outside 0 and 1, say 7, gives null here and aborts the read with a
              // PROTOCOL_ERROR rather than leaving status unset.
              SurveyStatus status = SurveyStatus.findByValue(rawValue);
              if (status == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type SurveyStatus: " + rawValue);
              }
              builder.status(status);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRUCT) {
              // The nested form is decoded by SurveyForm's own adapter before this loop moves on
              // to the next field.
              SurveyForm form = SurveyForm.ADAPTER.read(protocol);
              builder.form(form);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String url = protocol.readString();
              builder.url(url);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String alert = protocol.readString();
              builder.alert(alert);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Unknown ids are skipped whole by wire type, so the next field header is read from the
          // right position.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if no status field arrived, for example in an empty struct.
      return builder.build();
    }
  }

  public static final class Builder implements StructBuilder<SurveySubmissionResponse> {
    private SurveyStatus status;

    private SurveyForm form;

    private String url;

    private String alert;

    public Builder() {
    }

    /**
     * Copies references, so a new builder starts with the same form object.
     */
    public Builder(SurveySubmissionResponse struct) {
      this.status = struct.status;
      this.form = struct.form;
      this.url = struct.url;
      this.alert = struct.alert;
    }

    public Builder status(SurveyStatus status) {
      // status is the only setter that rejects null; form, url and alert accept null to clear
      // them.
      this.status = Objects.requireNonNull(status, "Required field 'status' cannot be null");
      return this;
    }

    public Builder form(SurveyForm form) {
      this.form = form;
      return this;
    }

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    public Builder alert(String alert) {
      this.alert = alert;
      return this;
    }

    @Override
    public SurveySubmissionResponse build() {
      // Only status is checked; a reply with every optional field null is valid.
      if (status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new SurveySubmissionResponse(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.form = null;
      this.url = null;
      this.alert = null;
    }
  }
}
