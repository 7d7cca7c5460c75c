/*
 * Holds the data of one widget: a required list of items plus an optional no-data text and
 * settings URL. ADAPTER writes the list as a LIST of STRUCT, delegating each element to
 * DashboardWidgetItem.ADAPTER, and reads it back the same way before build checks that the list is
 * present. Parcelable carries the three values in a fixed order. An empty list is valid and
 * distinct from a missing one: empty passes build, absent throws.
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
 * The data of a widget.
 */
public final class DashboardWidgetResponse implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = DashboardWidgetResponse.class.getClassLoader();

  /**
   * The items shown
   */
  public final List<DashboardWidgetItem> items;

  /**
   * Shown when there are no items
   */
  public final String noDataText;

  /**
   * Opens the widget settings
   */
  public final String settingsUrl;

  /**
   * Reads the fields in the order writeToParcel writes them.
   */
  private DashboardWidgetResponse(Parcel in) {
    // The read order must match writeToParcel. The list is kept as readValue returns it, without
    // the unmodifiable wrapper the builder path adds, and Builder.build does not run here.
    this.items = (List<DashboardWidgetItem>) in.readValue(CLASS_LOADER);
    this.noDataText = (String) in.readValue(CLASS_LOADER);
    this.settingsUrl = (String) in.readValue(CLASS_LOADER);
  }

  private DashboardWidgetResponse(Builder builder) {
    // unmodifiableList is a view, not a copy. The struct cannot change the list, but changes made
    // to the list passed to Builder.items still show through.
    this.items = Collections.unmodifiableList(builder.items);
    this.noDataText = builder.noDataText;
    this.settingsUrl = builder.settingsUrl;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<DashboardWidgetResponse> CREATOR = new Parcelable.Creator<DashboardWidgetResponse>() {
    @Override
    public DashboardWidgetResponse createFromParcel(Parcel in) {
      return new DashboardWidgetResponse(in);
    }

    @Override
    public DashboardWidgetResponse[] newArray(int size) {
      return new DashboardWidgetResponse[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The whole list goes in as one value. Each element is Parcelable, so it is written through
    // its own writeToParcel.
    out.writeValue(this.items);
    out.writeValue(this.noDataText);
    out.writeValue(this.settingsUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<DashboardWidgetResponse, Builder> ADAPTER = new DashboardWidgetResponseAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof DashboardWidgetResponse)) {
      return false;
    }

    DashboardWidgetResponse that = (DashboardWidgetResponse) o;
    // items is compared with List.equals, so two responses are equal only when their items are
    // equal in the same order. The optional strings match when both are null.
    return (this.items == that.items || this.items.equals(that.items))
        && (this.noDataText == that.noDataText || (this.noDataText != null && this.noDataText.equals(that.noDataText)))
        && (this.settingsUrl == that.settingsUrl || (this.settingsUrl != null && this.settingsUrl.equals(that.settingsUrl)));
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    // The list's hash already mixes in every item's hash in order, so reordering items changes
    // this value.
    hashCode ^= this.items.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (noDataText == null) ? 0 : this.noDataText.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (settingsUrl == null) ? 0 : this.settingsUrl.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DashboardWidgetResponse{"
        + "items=" + this.items + ", "
        + "noDataText=" + this.noDataText + ", "
        + "settingsUrl=" + this.settingsUrl
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DashboardWidgetResponseAdapter implements Adapter<DashboardWidgetResponse, Builder> {
    @Override
    public void write(Protocol protocol, DashboardWidgetResponse struct) throws IOException {
      protocol.writeStructBegin("DashboardWidgetResponse");
      // items is always written. An empty list still goes out as field 1, with a LIST header of
      // size 0 and no elements.
      protocol.writeFieldBegin("items", 1, TType.LIST);
      // The element type and count come before the elements. The reader sizes its loop from this
      // count, so it must equal the number written.
      protocol.writeListBegin(TType.STRUCT, struct.items.size());
      for (DashboardWidgetItem item0 : struct.items) {
        DashboardWidgetItem.ADAPTER.write(protocol, item0);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      if (struct.noDataText != null) {
        protocol.writeFieldBegin("noDataText", 2, TType.STRING);
        protocol.writeString(struct.noDataText);
        protocol.writeFieldEnd();
      }
      if (struct.settingsUrl != null) {
        protocol.writeFieldBegin("settingsUrl", 3, TType.STRING);
        protocol.writeString(struct.settingsUrl);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardWidgetResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.LIST) {
              // The count from the header drives the loop below and presizes the ArrayList; for 3
              // items the loop makes exactly 3 reads.
              ListMetadata listMetadata = protocol.readListBegin();
              List<DashboardWidgetItem> value = new ArrayList<DashboardWidgetItem>(listMetadata.size);
              for (int i0 = 0; i0 < listMetadata.size; ++i0) {
                // Each element goes through the item adapter, so one item without a title throws
                // and the whole response read fails.
                value.add(DashboardWidgetItem.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              // The list is handed over only after all elements are read, so a failure mid-list
              // leaves the builder without items.
              builder.items(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.noDataText(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              builder.settingsUrl(protocol.readString());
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
      // Fails when field 1 was absent or not a LIST. A LIST of size 0 passes and yields an empty
      // items list.
      return builder.build();
    }

    @Override
    public DashboardWidgetResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<DashboardWidgetResponse> {
    private List<DashboardWidgetItem> items;

    private String noDataText;

    private String settingsUrl;

    public Builder() {
    }

    public Builder(DashboardWidgetResponse struct) {
      // Takes the struct's unmodifiable list as is. Rebuilding wraps it once more, and changing
      // items means passing a new list.
      this.items = struct.items;
      this.noDataText = struct.noDataText;
      this.settingsUrl = struct.settingsUrl;
    }

    /**
     * The items shown
     */
    public Builder items(List<DashboardWidgetItem> items) {
      // Null is refused, so a response with no items needs an empty list instead.
      Objects.requireNonNull(items, "Required field 'items' cannot be null");
      this.items = items;
      return this;
    }

    /**
     * Shown when there are no items
     */
    public Builder noDataText(String noDataText) {
      this.noDataText = noDataText;
      return this;
    }

    /**
     * Opens the widget settings
     */
    public Builder settingsUrl(String settingsUrl) {
      this.settingsUrl = settingsUrl;
      return this;
    }

    @Override
    public DashboardWidgetResponse build() {
      // Only items is required; both strings may stay null and are then left off the wire.
      if (items == null) {
        throw new IllegalStateException("Required field 'items' is missing");
      }

      return new DashboardWidgetResponse(this);
    }

    @Override
    public void reset() {
      this.items = null;
      this.noDataText = null;
      this.settingsUrl = null;
    }
  }
}
