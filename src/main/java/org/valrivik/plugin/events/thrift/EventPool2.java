/*
 * Carries the list of EventItem2 returned for an event pool, moving it over a Thrift protocol
 * through the nested adapter and across Android processes as a Parcel. Reading fills a Builder
 * field by field, then build wraps the list so the struct's items cannot be changed through it.
 * Writing omits field 1 when items is null, so null survives a round trip as absence. Each element
 * is read and written by EventItem2's own adapter.
 */
package org.valrivik.plugin.events.thrift;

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

/**
 * An event pool as the pool call returns it: the event items of the requested category. items is
 * optional and null when absent.
 */
@SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
public final class EventPool2 implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = EventPool2.class.getClassLoader();

  public static final Parcelable.Creator<EventPool2> CREATOR = new Parcelable.Creator<EventPool2>() {
    public EventPool2 createFromParcel(Parcel parcel) {
      return new EventPool2(parcel);
    }

    public EventPool2[] newArray(int size) {
      return new EventPool2[size];
    }
  };

  public static final Adapter<EventPool2, Builder> ADAPTER = new EventPool2Adapter();

  public final List<EventItem2> items;

  private EventPool2(Parcel in) {
    // Reads back the single value writeToParcel writes; if fields are added, both sides must keep
    // the same order.
    this.items = (List<EventItem2>) in.readValue(CLASS_LOADER);
  }

  private EventPool2(Builder builder) {
    // unmodifiableList wraps the builder's list instead of copying it, so a list handed to items()
    // should not be changed afterwards; null stays null to mark the field as absent.
    this.items = builder.items == null ? null : Collections.unmodifiableList(builder.items);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.items);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof EventPool2)) return false;
    EventPool2 that = (EventPool2) other;
    // Null items equals only null items; otherwise List.equals compares the elements one by one in
    // order.
    return this.items == that.items || (this.items != null && this.items.equals(that.items));
  }

  @Override
  public int hashCode() {
    // Xor then multiply mixes the field in; a null list adds 0, so with items null the result is
    // 16777619 times 0x811c9dc5, wrapped to 32 bits.
    int result = 16777619;
    result ^= (items == null ? 0 : this.items.hashCode());
    result *= 0x811c9dc5;
    return result;
  }

  @Override
  public String toString() {
    return "EventPool2{"
        + "items=" + items
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  public static final class Builder implements StructBuilder<EventPool2> {
    private List<EventItem2> items;

    public Builder() {
    }

    public Builder(EventPool2 struct) {
      // Shares the struct's unmodifiable list; calling items() later replaces it rather than
      // editing it.
      this.items = struct.items;
    }

    public Builder items(List<EventItem2> items) {
      this.items = items;
      return this;
    }

    @Override
    public EventPool2 build() {
      return new EventPool2(this);
    }

    @Override
    public void reset() {
      this.items = null;
    }
  }

  private static final class EventPool2Adapter implements Adapter<EventPool2, Builder> {
    @Override
    public void write(Protocol protocol, EventPool2 struct) throws IOException {
      protocol.writeStructBegin("EventPool2");
      if (struct.items != null) {
        protocol.writeFieldBegin("items", 1, TType.LIST);
        // The list header carries the element type and count, which the reader uses to size its
        // ArrayList and to bound its loop.
        protocol.writeListBegin(TType.STRUCT, struct.items.size());
        for (EventItem2 _iter0 : struct.items) {
          EventItem2.ADAPTER.write(protocol, _iter0);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventPool2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // An unknown field id, or field 1 arriving with a type other than list, is skipped, so
        // items stays null; a repeated field 1 replaces the earlier list.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              // Capacity comes from the count in the list header, and exactly that many EventItem2
              // structs are then read.
              List<EventItem2> _list0 = new ArrayList<>(listMetadata.size);
              for (int _i0 = 0; _i0 < listMetadata.size; ++_i0) {
                EventItem2 _item0;
                _item0 = EventItem2.ADAPTER.read(protocol);
                _list0.add(_item0);
              }
              protocol.readListEnd();
              builder.items(_list0);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Builds whatever was collected; with no field 1 the pool comes back with items null rather
      // than an empty list.
      return builder.build();
    }

    @Override
    public EventPool2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
