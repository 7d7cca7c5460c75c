/*
 * Holds a reply made of a required status code, an optional event pool, optional lists of
 * categories and tags, and two optional strings, and moves it between three forms: a Builder, an
 * Android Parcel and a Thrift protocol stream. Both constructors are private, so instances come
 * only from Builder.build, which requires status, or from a Parcel through CREATOR. The nested
 * adapter writes each field under its numeric id. On reading, it feeds the fields back into a
 * Builder, skipping ids or wire types it does not expect, and then calls build.
 */
package org.valrivik.plugin.events.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
public final class EventPoolReply2 implements Struct, Parcelable {
  // Handed to Parcel.readValue so the classes of nested Parcelable values, such as the event pool
  // or list elements, can be resolved.
  private static final ClassLoader CLASS_LOADER = EventPoolReply2.class.getClassLoader();

  public static final Parcelable.Creator<EventPoolReply2> CREATOR = new Parcelable.Creator<EventPoolReply2>() {
    public EventPoolReply2 createFromParcel(Parcel parcel) {
      return new EventPoolReply2(parcel);
    }

    public EventPoolReply2[] newArray(int size) {
      return new EventPoolReply2[size];
    }
  };

  public static final Adapter<EventPoolReply2, Builder> ADAPTER = new EventPoolReply2Adapter();

  public final EventsStatusCode status;

  public final EventPool2 eventPool;

  public final List<EventCateg2> categories;

  public final List<EventTag2> tags;

  public final String tagsButtonText;

  public final String tagsButtonOverrideLink;

  // Reads fields in exactly the order writeToParcel writes them. Parcel values carry no names, so
  // changing one order without the other assigns values to the wrong fields, and the unchecked
  // casts then fail with ClassCastException.
  private EventPoolReply2(Parcel in) {
    this.status = (EventsStatusCode) in.readValue(CLASS_LOADER);
    this.eventPool = (EventPool2) in.readValue(CLASS_LOADER);
    this.categories = (List<EventCateg2>) in.readValue(CLASS_LOADER);
    this.tags = (List<EventTag2>) in.readValue(CLASS_LOADER);
    this.tagsButtonText = (String) in.readValue(CLASS_LOADER);
    this.tagsButtonOverrideLink = (String) in.readValue(CLASS_LOADER);
  }

  // Lists are wrapped as read-only views, not copied, so later changes to a list passed to the
  // builder show through in this instance. A null list stays null rather than becoming empty.
  private EventPoolReply2(Builder builder) {
    this.status = builder.status;
    this.eventPool = builder.eventPool;
    this.categories = builder.categories == null ? null : Collections.unmodifiableList(builder.categories);
    this.tags = builder.tags == null ? null : Collections.unmodifiableList(builder.tags);
    this.tagsButtonText = builder.tagsButtonText;
    this.tagsButtonOverrideLink = builder.tagsButtonOverrideLink;
  }

  // writeValue records a type tag ahead of each value, so null fields come back as null in the
  // Parcel constructor.
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.status);
    dest.writeValue(this.eventPool);
    dest.writeValue(this.categories);
    dest.writeValue(this.tags);
    dest.writeValue(this.tagsButtonText);
    dest.writeValue(this.tagsButtonOverrideLink);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  // status is dereferenced without a null check, relying on build requiring it. Every other field
  // tolerates null, and two nulls count as equal.
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof EventPoolReply2)) return false;
    EventPoolReply2 that = (EventPoolReply2) other;
    return (this.status == that.status || this.status.equals(that.status))
        && (this.eventPool == that.eventPool || (this.eventPool != null && this.eventPool.equals(that.eventPool)))
        && (this.categories == that.categories || (this.categories != null && this.categories.equals(that.categories)))
        && (this.tags == that.tags || (this.tags != null && this.tags.equals(that.tags)))
        && (this.tagsButtonText == that.tagsButtonText || (this.tagsButtonText != null && this.tagsButtonText.equals(that.tagsButtonText)))
        && (this.tagsButtonOverrideLink == that.tagsButtonOverrideLink || (this.tagsButtonOverrideLink != null && this.tagsButtonOverrideLink.equals(that.tagsButtonOverrideLink)));
  }

  // Starts from a fixed seed. For each field it XORs in the field's hash, or 0 for null, then
  // multiplies by a fixed constant with int overflow wrapping. Every field gets the multiply even
  // when null, so a value's position among the fields affects the result.
  @Override
  public int hashCode() {
    int result = 16777619;
    result ^= status.hashCode();
    result *= 0x811c9dc5;
    result ^= (eventPool == null ? 0 : this.eventPool.hashCode());
    result *= 0x811c9dc5;
    result ^= (categories == null ? 0 : this.categories.hashCode());
    result *= 0x811c9dc5;
    result ^= (tags == null ? 0 : this.tags.hashCode());
    result *= 0x811c9dc5;
    result ^= (tagsButtonText == null ? 0 : this.tagsButtonText.hashCode());
    result *= 0x811c9dc5;
    result ^= (tagsButtonOverrideLink == null ? 0 : this.tagsButtonOverrideLink.hashCode());
    result *= 0x811c9dc5;
    return result;
  }

  @Override
  public String toString() {
    return "EventPoolReply2{"
        + "status=" + status
        + ", eventPool=" + eventPool
        + ", categories=" + categories
        + ", tags=" + tags
        + ", tagsButtonText=" + tagsButtonText
        + ", tagsButtonOverrideLink=" + tagsButtonOverrideLink
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    // Thrift writes made through the struct and through ADAPTER share one encoding.
    ADAPTER.write(protocol, this);
  }

  // Setters return this for chaining. Every field except status accepts null, which means the
  // field is left out when written.
  public static final class Builder implements StructBuilder<EventPoolReply2> {
    private EventsStatusCode status;

    private EventPool2 eventPool;

    private List<EventCateg2> categories;

    private List<EventTag2> tags;

    private String tagsButtonText;

    private String tagsButtonOverrideLink;

    public Builder() {
    }

    /**
     * Copies field references, including the struct's read-only lists; to change a list, pass a
     * new one to its setter.
     */
    public Builder(EventPoolReply2 struct) {
      this.status = struct.status;
      this.eventPool = struct.eventPool;
      this.categories = struct.categories;
      this.tags = struct.tags;
      this.tagsButtonText = struct.tagsButtonText;
      this.tagsButtonOverrideLink = struct.tagsButtonOverrideLink;
    }

    public Builder status(EventsStatusCode status) {
      // Rejects null immediately, so status can be cleared only through reset.
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    public Builder eventPool(EventPool2 eventPool) {
      this.eventPool = eventPool;
      return this;
    }

    public Builder categories(List<EventCateg2> categories) {
      this.categories = categories;
      return this;
    }

    public Builder tags(List<EventTag2> tags) {
      this.tags = tags;
      return this;
    }

    public Builder tagsButtonText(String tagsButtonText) {
      this.tagsButtonText = tagsButtonText;
      return this;
    }

    public Builder tagsButtonOverrideLink(String tagsButtonOverrideLink) {
      this.tagsButtonOverrideLink = tagsButtonOverrideLink;
      return this;
    }

    @Override
    public EventPoolReply2 build() {
      // Only status is checked. The builder keeps its values after building, so it can be changed
      // and built again.
      if (status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new EventPoolReply2(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.eventPool = null;
      this.categories = null;
      this.tags = null;
      this.tagsButtonText = null;
      this.tagsButtonOverrideLink = null;
    }
  }

  // Readers match fields by id, not by position, so the ids 1, 2, 4, 8, 6 and 7 must stay stable
  // while the order of writes does not matter.
  private static final class EventPoolReply2Adapter implements Adapter<EventPoolReply2, Builder> {
    @Override
    public void write(Protocol protocol, EventPoolReply2 struct) throws IOException {
      protocol.writeStructBegin("EventPoolReply2");
      // status is written unconditionally as its numeric value, relying on build having required
      // it.
      protocol.writeFieldBegin("status", 1, TType.I32);
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // Optional fields are omitted entirely when null, so readers see them as absent. An empty
      // list is still written with size 0 and reads back as an empty list, not null.
      if (struct.eventPool != null) {
        protocol.writeFieldBegin("eventPool", 2, TType.STRUCT);
        EventPool2.ADAPTER.write(protocol, struct.eventPool);
        protocol.writeFieldEnd();
      }
      if (struct.categories != null) {
        protocol.writeFieldBegin("categories", 4, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.categories.size());
        for (EventCateg2 _iter0 : struct.categories) {
          EventCateg2.ADAPTER.write(protocol, _iter0);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.tags != null) {
        protocol.writeFieldBegin("tags", 8, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.tags.size());
        for (EventTag2 _iter1 : struct.tags) {
          EventTag2.ADAPTER.write(protocol, _iter1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.tagsButtonText != null) {
        protocol.writeFieldBegin("tagsButtonText", 6, TType.STRING);
        protocol.writeString(struct.tagsButtonText);
        protocol.writeFieldEnd();
      }
      if (struct.tagsButtonOverrideLink != null) {
        protocol.writeFieldBegin("tagsButtonOverrideLink", 7, TType.STRING);
        protocol.writeString(struct.tagsButtonOverrideLink);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the field sequence that the read loop scans for.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventPoolReply2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Loops until the STOP field. Each case checks the wire type and skips a value whose type
      // does not match, so a mistyped field is dropped instead of failing the read. A repeated id
      // overwrites the earlier value in the builder.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              int value = protocol.readI32();
              EventsStatusCode status = EventsStatusCode.findByValue(value);
              // If the sender uses a code with no constant on this side, the null result aborts
              // the whole read with a protocol error rather than skipping the field.
              if (status == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type EventsStatusCode: " + value);
              }
              builder.status(status);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRUCT) {
              builder.eventPool(EventPool2.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              // Presizes the list to the declared count and reads exactly that many element
              // structs, so a count of 0 yields an empty list.
              List<EventCateg2> _list0 = new ArrayList<>(listMetadata.size);
              for (int _i0 = 0; _i0 < listMetadata.size; ++_i0) {
                EventCateg2 _item0;
                _item0 = EventCateg2.ADAPTER.read(protocol);
                _list0.add(_item0);
              }
              protocol.readListEnd();
              builder.categories(_list0);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              List<EventTag2> _list1 = new ArrayList<>(listMetadata.size);
              for (int _i1 = 0; _i1 < listMetadata.size; ++_i1) {
                EventTag2 _item1;
                _item1 = EventTag2.ADAPTER.read(protocol);
                _list1.add(_item1);
              }
              protocol.readListEnd();
              builder.tags(_list1);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.STRING) {
              builder.tagsButtonText(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.STRING) {
              builder.tagsButtonOverrideLink(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
        }
        // Runs after every case, including skips, to close each field's framing.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no valid status field was seen, for example in a stream
      // holding only field 2.
      return builder.build();
    }

    @Override
    public EventPoolReply2 read(Protocol protocol) throws IOException {
      // Starts from an empty builder. Calling the two-argument form with a reused builder keeps
      // any fields absent from the stream.
      return read(protocol, new Builder());
    }
  }
}
