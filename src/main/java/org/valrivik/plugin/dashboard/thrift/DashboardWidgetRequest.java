/*
 * Carries one required value, the id of a widget template. ADAPTER moves it over a Thrift
 * Protocol, and Parcelable moves it between Android components. Builder rejects a missing id, and
 * ADAPTER.read ends in build, so a wire struct without field 1 throws rather than producing a
 * request with a null id.
 */
package org.valrivik.plugin.dashboard.thrift;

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
 * Asks for the data of a widget.
 */
public final class DashboardWidgetRequest implements Struct, Parcelable {
  /**
   * Passed to readValue so the parcel resolves classes through this class's loader.
   */
  private static final ClassLoader CLASS_LOADER = DashboardWidgetRequest.class.getClassLoader();

  /**
   * Id of the widget template
   */
  public final String widgetId;

  /**
   * Reads the fields in the order writeToParcel writes them.
   */
  private DashboardWidgetRequest(Parcel in) {
    // Takes the single value writeToParcel wrote. This path skips Builder.build, so no missing-id
    // check runs here.
    this.widgetId = (String) in.readValue(CLASS_LOADER);
  }

  private DashboardWidgetRequest(Builder builder) {
    this.widgetId = builder.widgetId;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<DashboardWidgetRequest> CREATOR = new Parcelable.Creator<DashboardWidgetRequest>() {
    @Override
    public DashboardWidgetRequest createFromParcel(Parcel in) {
      return new DashboardWidgetRequest(in);
    }

    @Override
    public DashboardWidgetRequest[] newArray(int size) {
      return new DashboardWidgetRequest[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.widgetId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<DashboardWidgetRequest, Builder> ADAPTER = new DashboardWidgetRequestAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof DashboardWidgetRequest)) {
      return false;
    }

    DashboardWidgetRequest that = (DashboardWidgetRequest) o;
    // widgetId is dereferenced directly, relying on build having rejected null.
    return (this.widgetId == that.widgetId || this.widgetId.equals(that.widgetId));
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    // Seed, XOR with the id's hash, then multiply: the same mixing step the other structs here
    // apply once per field.
    hashCode ^= this.widgetId.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DashboardWidgetRequest{"
        + "widgetId=" + this.widgetId
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DashboardWidgetRequestAdapter implements Adapter<DashboardWidgetRequest, Builder> {
    @Override
    public void write(Protocol protocol, DashboardWidgetRequest struct) throws IOException {
      protocol.writeStructBegin("DashboardWidgetRequest");
      // widgetId is always written as field 1, since it is required.
      protocol.writeFieldBegin("widgetId", 1, TType.STRING);
      protocol.writeString(struct.widgetId);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardWidgetRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // Loops until STOP, so unknown fields before or after field 1 are tolerated.
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              // A field 1 of any type but STRING is skipped, and build then fails for a missing
              // id.
              builder.widgetId(protocol.readString());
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
      // Throws IllegalStateException when no string field 1 arrived.
      return builder.build();
    }

    @Override
    public DashboardWidgetRequest read(Protocol protocol) throws IOException {
      // A new Builder for each read, so no id carries over from an earlier request.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<DashboardWidgetRequest> {
    private String widgetId;

    public Builder() {
    }

    public Builder(DashboardWidgetRequest struct) {
      this.widgetId = struct.widgetId;
    }

    /**
     * Id of the widget template
     */
    public Builder widgetId(String widgetId) {
      // Refuses null here as well, so once set the id can only be cleared with reset.
      Objects.requireNonNull(widgetId, "Required field 'widgetId' cannot be null");
      this.widgetId = widgetId;
      return this;
    }

    @Override
    public DashboardWidgetRequest build() {
      if (widgetId == null) {
        throw new IllegalStateException("Required field 'widgetId' is missing");
      }

      return new DashboardWidgetRequest(this);
    }

    @Override
    public void reset() {
      // After reset, build fails until widgetId is set again.
      this.widgetId = null;
    }
  }
}
