/*
 * Carries the request for a plugin's opening URL: a required pluginId and an optional redirectUrl.
 * ADAPTER moves it through Thrift protocols and CREATOR through Android Parcels. Decoding fills a
 * Builder and ends in build(), which throws when pluginId never arrived. Encoding always writes
 * field 1 and writes field 2 only when redirectUrl is non-null. Values rebuilt from a Parcel
 * bypass the Builder, so no required-field check applies to them.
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
 * Asks for the URL that opens a plugin.
 */
public final class DashboardPluginUrlRequest implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = DashboardPluginUrlRequest.class.getClassLoader();

  /**
   * Id of the plugin, or AppLink for a web link
   */
  public final String pluginId;

  /**
   * The URL the user followed
   */
  public final String redirectUrl;

  /**
   * Reads the fields in the order writeToParcel writes them.
   */
  private DashboardPluginUrlRequest(Parcel in) {
    // Reads pluginId first and then redirectUrl, matching the order in writeToParcel; the two
    // reads must stay in that order.
    this.pluginId = (String) in.readValue(CLASS_LOADER);
    this.redirectUrl = (String) in.readValue(CLASS_LOADER);
  }

  private DashboardPluginUrlRequest(Builder builder) {
    this.pluginId = builder.pluginId;
    this.redirectUrl = builder.redirectUrl;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<DashboardPluginUrlRequest> CREATOR = new Parcelable.Creator<DashboardPluginUrlRequest>() {
    @Override
    public DashboardPluginUrlRequest createFromParcel(Parcel in) {
      return new DashboardPluginUrlRequest(in);
    }

    @Override
    public DashboardPluginUrlRequest[] newArray(int size) {
      return new DashboardPluginUrlRequest[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.pluginId);
    out.writeValue(this.redirectUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * One adapter instance is shared by every struct; each read gets its own Builder, so no state
   * carries over between calls.
   */
  public static final Adapter<DashboardPluginUrlRequest, Builder> ADAPTER = new DashboardPluginUrlRequestAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof DashboardPluginUrlRequest)) {
      return false;
    }

    DashboardPluginUrlRequest that = (DashboardPluginUrlRequest) o;
    // A null redirectUrl on both sides counts as equal, while null against a value does not.
    return (this.pluginId == that.pluginId || this.pluginId.equals(that.pluginId))
        && (this.redirectUrl == that.redirectUrl || (this.redirectUrl != null && this.redirectUrl.equals(that.redirectUrl)));
  }

  @Override
  public int hashCode() {
    // Mixes the two fields from a fixed seed by XOR and then multiply, wrapping on overflow. A
    // null redirectUrl adds 0, which keeps the hash consistent with equals.
    int hashCode = 16777619;
    hashCode ^= this.pluginId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (redirectUrl == null) ? 0 : this.redirectUrl.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DashboardPluginUrlRequest{"
        + "pluginId=" + this.pluginId + ", "
        + "redirectUrl=" + this.redirectUrl
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DashboardPluginUrlRequestAdapter implements Adapter<DashboardPluginUrlRequest, Builder> {
    @Override
    public void write(Protocol protocol, DashboardPluginUrlRequest struct) throws IOException {
      protocol.writeStructBegin("DashboardPluginUrlRequest");
      // pluginId is always written as field 1, the id that read maps back to the builder's
      // pluginId.
      protocol.writeFieldBegin("pluginId", 1, TType.STRING);
      protocol.writeString(struct.pluginId);
      protocol.writeFieldEnd();
      // When redirectUrl is null, field 2 is omitted, so a reader's builder keeps its prior value,
      // null for a fresh one.
      if (struct.redirectUrl != null) {
        protocol.writeFieldBegin("redirectUrl", 2, TType.STRING);
        protocol.writeString(struct.redirectUrl);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardPluginUrlRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // Unknown ids, and ids 1 or 2 sent with a non-string type, are skipped, so input with
        // extra fields still decodes.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.pluginId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.redirectUrl(protocol.readString());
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
      // Throws IllegalStateException if field 1 never arrived. A caller-supplied builder keeps its
      // earlier values for any fields missing from the input.
      return builder.build();
    }

    @Override
    public DashboardPluginUrlRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<DashboardPluginUrlRequest> {
    private String pluginId;

    private String redirectUrl;

    public Builder() {
    }

    public Builder(DashboardPluginUrlRequest struct) {
      this.pluginId = struct.pluginId;
      this.redirectUrl = struct.redirectUrl;
    }

    /**
     * Id of the plugin, or AppLink for a web link
     */
    public Builder pluginId(String pluginId) {
      // A null pluginId fails here with NullPointerException, before build is ever reached.
      Objects.requireNonNull(pluginId, "Required field 'pluginId' cannot be null");
      this.pluginId = pluginId;
      return this;
    }

    /**
     * The URL the user followed
     */
    public Builder redirectUrl(String redirectUrl) {
      // Null is accepted and clears the value.
      this.redirectUrl = redirectUrl;
      return this;
    }

    @Override
    public DashboardPluginUrlRequest build() {
      // This is the only check on the request; redirectUrl may be left unset.
      if (pluginId == null) {
        throw new IllegalStateException("Required field 'pluginId' is missing");
      }

      return new DashboardPluginUrlRequest(this);
    }

    @Override
    public void reset() {
      // Clears both fields so the builder can be reused for another read.
      this.pluginId = null;
      this.redirectUrl = null;
    }
  }
}
