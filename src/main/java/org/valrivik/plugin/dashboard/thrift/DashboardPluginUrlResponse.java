/*
 * Carries the single URL returned for opening a plugin, as an immutable value that ADAPTER encodes
 * for Thrift and CREATOR for Android Parcels. The adapter writes pluginUrl as field 1. When
 * reading, it skips every other id, and any field 1 with the wrong type, and then calls build(),
 * which throws when no URL arrived. A Parcel round trip restores the value directly, without that
 * check.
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
 * The URL that opens a plugin.
 */
public final class DashboardPluginUrlResponse implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = DashboardPluginUrlResponse.class.getClassLoader();

  /**
   * URL to open
   */
  public final String pluginUrl;

  /**
   * Reads the fields in the order writeToParcel writes them.
   */
  private DashboardPluginUrlResponse(Parcel in) {
    // Reads the one value that writeToParcel writes, in the same position.
    this.pluginUrl = (String) in.readValue(CLASS_LOADER);
  }

  private DashboardPluginUrlResponse(Builder builder) {
    this.pluginUrl = builder.pluginUrl;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<DashboardPluginUrlResponse> CREATOR = new Parcelable.Creator<DashboardPluginUrlResponse>() {
    @Override
    public DashboardPluginUrlResponse createFromParcel(Parcel in) {
      return new DashboardPluginUrlResponse(in);
    }

    @Override
    public DashboardPluginUrlResponse[] newArray(int size) {
      return new DashboardPluginUrlResponse[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.pluginUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * One adapter instance is shared; each read gets its own Builder.
   */
  public static final Adapter<DashboardPluginUrlResponse, Builder> ADAPTER = new DashboardPluginUrlResponseAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof DashboardPluginUrlResponse)) {
      return false;
    }

    DashboardPluginUrlResponse that = (DashboardPluginUrlResponse) o;
    // The strings are compared by reference first and then with equals, called on this side's
    // value.
    return (this.pluginUrl == that.pluginUrl || this.pluginUrl.equals(that.pluginUrl));
  }

  @Override
  public int hashCode() {
    // Applies one round of XOR and multiply from a fixed seed, wrapping on overflow, so equal URLs
    // give equal hashes.
    int hashCode = 16777619;
    hashCode ^= this.pluginUrl.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DashboardPluginUrlResponse{"
        + "pluginUrl=" + this.pluginUrl
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DashboardPluginUrlResponseAdapter implements Adapter<DashboardPluginUrlResponse, Builder> {
    @Override
    public void write(Protocol protocol, DashboardPluginUrlResponse struct) throws IOException {
      protocol.writeStructBegin("DashboardPluginUrlResponse");
      // The URL is always written; it is the only field, and the stop marker follows it.
      protocol.writeFieldBegin("pluginUrl", 1, TType.STRING);
      protocol.writeString(struct.pluginUrl);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardPluginUrlResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // Only id 1 with a string type sets the URL; anything else is skipped, so extra fields
        // from the other side do no harm.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.pluginUrl(protocol.readString());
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
      // Input holding only unknown fields, or a field 1 with a non-string type, reaches build with
      // no URL and throws IllegalStateException.
      return builder.build();
    }

    @Override
    public DashboardPluginUrlResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<DashboardPluginUrlResponse> {
    private String pluginUrl;

    public Builder() {
    }

    public Builder(DashboardPluginUrlResponse struct) {
      this.pluginUrl = struct.pluginUrl;
    }

    /**
     * URL to open
     */
    public Builder pluginUrl(String pluginUrl) {
      // A null URL fails here with NullPointerException, before build is ever reached.
      Objects.requireNonNull(pluginUrl, "Required field 'pluginUrl' cannot be null");
      this.pluginUrl = pluginUrl;
      return this;
    }

    @Override
    public DashboardPluginUrlResponse build() {
      if (pluginUrl == null) {
        throw new IllegalStateException("Required field 'pluginUrl' is missing");
      }

      return new DashboardPluginUrlResponse(this);
    }

    @Override
    public void reset() {
      // Clears the URL so the builder can be reused for another read.
      this.pluginUrl = null;
    }
  }
}
