/*
 * Holds one dashboard plugin entry as an immutable value that travels two ways: through Thrift
 * protocols via the static ADAPTER, and through Android Parcels via CREATOR and writeToParcel.
 * Reading from a protocol fills a Builder field by field and ends with build(), which throws when
 * pluginId, localizedName or uri is missing. Writing always emits those three required fields, and
 * emits the four optional ones only when they are non-null. The Builder path checks required
 * fields and wraps widgets in an unmodifiable list, while the Parcel path restores whatever values
 * were written, and DashboardWidgetTemplate.ADAPTER encodes each widget template.
 */
package org.valrivik.plugin.dashboard.thrift;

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
 * A plugin as the dashboard lists it: an entry, or a widget card built from one of its templates.
 */
public final class DashboardPluginData implements Struct, Parcelable {
  /**
   * Passed to every Parcel.readValue call so the values read back, such as the widget list, are
   * loaded with this class's loader.
   */
  private static final ClassLoader CLASS_LOADER = DashboardPluginData.class.getClassLoader();

  /**
   * Id of the plugin
   */
  public final String pluginId;

  /**
   * Name shown to the user
   */
  public final String localizedName;

  /**
   * App URL that opens the plugin
   */
  public final String uri;

  /**
   * When true, the URL to open is asked with getPluginUrl first
   */
  public final Boolean interceptUriRedirect;

  /**
   * Short text shown in a badge
   */
  public final String badge;

  /**
   * The widgets the plugin offers
   */
  public final List<DashboardWidgetTemplate> widgets;

  /**
   * Template id, ENTRY or HIDDEN: the mode used until the user picks one
   */
  public final String defaultWidgetId;

  /**
   * Reads the fields in the order writeToParcel writes them.
   */
  private DashboardPluginData(Parcel in) {
    // The order must match writeToParcel exactly, because Parcel values carry no names: swapping
    // two lines would put, for example, the uri into localizedName. No required-field check runs
    // on this path.
    this.pluginId = (String) in.readValue(CLASS_LOADER);
    this.localizedName = (String) in.readValue(CLASS_LOADER);
    this.uri = (String) in.readValue(CLASS_LOADER);
    this.interceptUriRedirect = (Boolean) in.readValue(CLASS_LOADER);
    this.badge = (String) in.readValue(CLASS_LOADER);
    this.widgets = (List<DashboardWidgetTemplate>) in.readValue(CLASS_LOADER);
    this.defaultWidgetId = (String) in.readValue(CLASS_LOADER);
  }

  private DashboardPluginData(Builder builder) {
    this.pluginId = builder.pluginId;
    this.localizedName = builder.localizedName;
    this.uri = builder.uri;
    this.interceptUriRedirect = builder.interceptUriRedirect;
    this.badge = builder.badge;
    // A null list stays null, so an absent widgets field stays distinct from an empty list. The
    // wrapper is a read-only view over the builder's list, not a copy.
    this.widgets = builder.widgets == null ? null : Collections.unmodifiableList(builder.widgets);
    this.defaultWidgetId = builder.defaultWidgetId;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<DashboardPluginData> CREATOR = new Parcelable.Creator<DashboardPluginData>() {
    @Override
    public DashboardPluginData createFromParcel(Parcel in) {
      return new DashboardPluginData(in);
    }

    @Override
    public DashboardPluginData[] newArray(int size) {
      return new DashboardPluginData[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // writeValue tags each value with its type, so null and present values both round-trip. The
    // order here fixes the order the Parcel constructor reads in.
    out.writeValue(this.pluginId);
    out.writeValue(this.localizedName);
    out.writeValue(this.uri);
    out.writeValue(this.interceptUriRedirect);
    out.writeValue(this.badge);
    out.writeValue(this.widgets);
    out.writeValue(this.defaultWidgetId);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written into the Parcel, so no content flags are reported.
    return 0;
  }

  /**
   * One adapter instance is shared by every struct; it keeps no state between calls, because each
   * read works on its own Builder.
   */
  public static final Adapter<DashboardPluginData, Builder> ADAPTER = new DashboardPluginDataAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof DashboardPluginData)) {
      return false;
    }

    DashboardPluginData that = (DashboardPluginData) o;
    // Required fields are compared by reference and then with equals on this side. Optional fields
    // check for null first, so badge null against null is equal, while null against "x" is not.
    return (this.pluginId == that.pluginId || this.pluginId.equals(that.pluginId))
        && (this.localizedName == that.localizedName || this.localizedName.equals(that.localizedName))
        && (this.uri == that.uri || this.uri.equals(that.uri))
        && (this.interceptUriRedirect == that.interceptUriRedirect || (this.interceptUriRedirect != null && this.interceptUriRedirect.equals(that.interceptUriRedirect)))
        && (this.badge == that.badge || (this.badge != null && this.badge.equals(that.badge)))
        && (this.widgets == that.widgets || (this.widgets != null && this.widgets.equals(that.widgets)))
        && (this.defaultWidgetId == that.defaultWidgetId || (this.defaultWidgetId != null && this.defaultWidgetId.equals(that.defaultWidgetId)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed and, for each field in declaration order, XORs in that field's hash
    // and multiplies by a constant, letting int overflow wrap. A null optional adds 0, so two
    // structs that equals accepts always get the same hash.
    int hashCode = 16777619;
    hashCode ^= this.pluginId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.localizedName.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.uri.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (interceptUriRedirect == null) ? 0 : this.interceptUriRedirect.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (badge == null) ? 0 : this.badge.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (widgets == null) ? 0 : this.widgets.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (defaultWidgetId == null) ? 0 : this.defaultWidgetId.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    // Nulls print as "null", and the widget list prints through its own toString.
    return "DashboardPluginData{"
        + "pluginId=" + this.pluginId + ", "
        + "localizedName=" + this.localizedName + ", "
        + "uri=" + this.uri + ", "
        + "interceptUriRedirect=" + this.interceptUriRedirect + ", "
        + "badge=" + this.badge + ", "
        + "widgets=" + this.widgets + ", "
        + "defaultWidgetId=" + this.defaultWidgetId
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    // Delegating to ADAPTER means encoding through the instance and encoding through the adapter
    // produce identical output.
    ADAPTER.write(protocol, this);
  }

  private static final class DashboardPluginDataAdapter implements Adapter<DashboardPluginData, Builder> {
    @Override
    public void write(Protocol protocol, DashboardPluginData struct) throws IOException {
      // Field ids 1 to 7 and their types are the contract that the switch in read decodes;
      // changing one here without matching read breaks round trips.
      protocol.writeStructBegin("DashboardPluginData");
      protocol.writeFieldBegin("pluginId", 1, TType.STRING);
      protocol.writeString(struct.pluginId);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("localizedName", 2, TType.STRING);
      protocol.writeString(struct.localizedName);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("uri", 3, TType.STRING);
      protocol.writeString(struct.uri);
      protocol.writeFieldEnd();
      // A null optional field is left out entirely, so a reader never sees it and its builder
      // keeps its prior value, which is null for a fresh builder.
      if (struct.interceptUriRedirect != null) {
        protocol.writeFieldBegin("interceptUriRedirect", 4, TType.BOOL);
        protocol.writeBool(struct.interceptUriRedirect);
        protocol.writeFieldEnd();
      }
      if (struct.badge != null) {
        protocol.writeFieldBegin("badge", 5, TType.STRING);
        protocol.writeString(struct.badge);
        protocol.writeFieldEnd();
      }
      if (struct.widgets != null) {
        protocol.writeFieldBegin("widgets", 6, TType.LIST);
        // The list header records element type and count before the elements; for example, three
        // templates write a header with size 3 and then three structs, and read loops on that
        // count.
        protocol.writeListBegin(TType.STRUCT, struct.widgets.size());
        for (DashboardWidgetTemplate item0 : struct.widgets) {
          DashboardWidgetTemplate.ADAPTER.write(protocol, item0);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.defaultWidgetId != null) {
        protocol.writeFieldBegin("defaultWidgetId", 7, TType.STRING);
        protocol.writeString(struct.defaultWidgetId);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardPluginData read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Loops until the STOP marker written by writeFieldStop. Fields may arrive in any order, and
      // a repeated id overwrites the earlier value in the builder.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // Unknown ids, and known ids carrying an unexpected type, are skipped rather than failing,
        // so input with extra or retyped fields still decodes.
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
              builder.localizedName(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              builder.uri(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.BOOL) {
              builder.interceptUriRedirect(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 5:
            if (field.typeId == TType.STRING) {
              builder.badge(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 6:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              // The list is presized to the declared count, and each
              // DashboardWidgetTemplate.ADAPTER.read call consumes exactly one element struct.
              List<DashboardWidgetTemplate> value = new ArrayList<DashboardWidgetTemplate>(listMetadata.size);
              for (int i0 = 0; i0 < listMetadata.size; ++i0) {
                value.add(DashboardWidgetTemplate.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              // A zero-length list on the wire yields an empty list, not null.
              builder.widgets(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 7:
            if (field.typeId == TType.STRING) {
              builder.defaultWidgetId(protocol.readString());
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
      // build() throws IllegalStateException if pluginId, localizedName or uri never arrived. A
      // caller-supplied builder is not reset first, so values already in it fill any fields the
      // input lacks.
      return builder.build();
    }

    @Override
    public DashboardPluginData read(Protocol protocol) throws IOException {
      // A fresh Builder per call keeps separate reads from sharing state.
      return read(protocol, new Builder());
    }
  }

  /**
   * Mutable accumulator whose setters return this for chaining. Required fields are guarded twice:
   * their setters reject null, and build rejects any that were never set.
   */
  public static final class Builder implements StructBuilder<DashboardPluginData> {
    private String pluginId;

    private String localizedName;

    private String uri;

    private Boolean interceptUriRedirect;

    private String badge;

    private List<DashboardWidgetTemplate> widgets;

    private String defaultWidgetId;

    public Builder() {
    }

    /**
     * Copies every field, including the widget list reference, so a struct can be rebuilt with
     * only a few fields changed.
     */
    public Builder(DashboardPluginData struct) {
      this.pluginId = struct.pluginId;
      this.localizedName = struct.localizedName;
      this.uri = struct.uri;
      this.interceptUriRedirect = struct.interceptUriRedirect;
      this.badge = struct.badge;
      this.widgets = struct.widgets;
      this.defaultWidgetId = struct.defaultWidgetId;
    }

    /**
     * Id of the plugin
     */
    public Builder pluginId(String pluginId) {
      // Rejects null at once with NullPointerException, so a required field stays unset only if
      // its setter is never called or reset runs.
      Objects.requireNonNull(pluginId, "Required field 'pluginId' cannot be null");
      this.pluginId = pluginId;
      return this;
    }

    /**
     * Name shown to the user
     */
    public Builder localizedName(String localizedName) {
      Objects.requireNonNull(localizedName, "Required field 'localizedName' cannot be null");
      this.localizedName = localizedName;
      return this;
    }

    /**
     * App URL that opens the plugin
     */
    public Builder uri(String uri) {
      Objects.requireNonNull(uri, "Required field 'uri' cannot be null");
      this.uri = uri;
      return this;
    }

    /**
     * When true, the URL to open is asked with getPluginUrl first
     */
    public Builder interceptUriRedirect(Boolean interceptUriRedirect) {
      // Optional setters accept null, which clears the value and makes write leave the field out.
      this.interceptUriRedirect = interceptUriRedirect;
      return this;
    }

    /**
     * Short text shown in a badge
     */
    public Builder badge(String badge) {
      this.badge = badge;
      return this;
    }

    /**
     * The widgets the plugin offers
     */
    public Builder widgets(List<DashboardWidgetTemplate> widgets) {
      this.widgets = widgets;
      return this;
    }

    /**
     * Template id, ENTRY or HIDDEN: the mode used until the user picks one
     */
    public Builder defaultWidgetId(String defaultWidgetId) {
      this.defaultWidgetId = defaultWidgetId;
      return this;
    }

    @Override
    public DashboardPluginData build() {
      // Checks run in the order pluginId, localizedName, uri, and only the first missing field is
      // reported.
      if (pluginId == null) {
        throw new IllegalStateException("Required field 'pluginId' is missing");
      }

      if (localizedName == null) {
        throw new IllegalStateException("Required field 'localizedName' is missing");
      }

      if (uri == null) {
        throw new IllegalStateException("Required field 'uri' is missing");
      }

      return new DashboardPluginData(this);
    }

    @Override
    public void reset() {
      // Returns the builder to the state of new Builder(), so it can be reused for another read.
      this.pluginId = null;
      this.localizedName = null;
      this.uri = null;
      this.interceptUriRedirect = null;
      this.badge = null;
      this.widgets = null;
      this.defaultWidgetId = null;
    }
  }
}
