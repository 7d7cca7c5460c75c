/*
 * Represents a tag with required id and value strings, optional thumbnail id and link strings, and
 * an optional list of child tags of the same type, so tags form a tree. It converts between a
 * Builder, an Android Parcel and a Thrift stream. build requires id and value, and the adapter
 * writes fields by numeric id and reads them back into a Builder. Both the Parcel path and the
 * Thrift path recurse through children, so the nesting depth of the data sets the recursion depth.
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

@SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
public final class EventTag2 implements Struct, Parcelable {
  // Passed to readValue so each child in the children list can be recreated through this class's
  // CREATOR.
  private static final ClassLoader CLASS_LOADER = EventTag2.class.getClassLoader();

  public static final Parcelable.Creator<EventTag2> CREATOR = new Parcelable.Creator<EventTag2>() {
    public EventTag2 createFromParcel(Parcel parcel) {
      return new EventTag2(parcel);
    }

    public EventTag2[] newArray(int size) {
      return new EventTag2[size];
    }
  };

  public static final Adapter<EventTag2, Builder> ADAPTER = new EventTag2Adapter();

  public final String id;

  public final String value;

  public final String thumbnailId;

  public final String moreInfoUrl;

  public final List<EventTag2> children;

  // The order must mirror writeToParcel. The children list is read last, and each element is
  // rebuilt by a nested call to this constructor.
  private EventTag2(Parcel in) {
    this.id = (String) in.readValue(CLASS_LOADER);
    this.value = (String) in.readValue(CLASS_LOADER);
    this.thumbnailId = (String) in.readValue(CLASS_LOADER);
    this.moreInfoUrl = (String) in.readValue(CLASS_LOADER);
    this.children = (List<EventTag2>) in.readValue(CLASS_LOADER);
  }

  private EventTag2(Builder builder) {
    this.id = builder.id;
    this.value = builder.value;
    this.thumbnailId = builder.thumbnailId;
    this.moreInfoUrl = builder.moreInfoUrl;
    // children is wrapped as a read-only view of the builder's list, not copied, and null stays
    // null.
    this.children = builder.children == null ? null : Collections.unmodifiableList(builder.children);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.id);
    dest.writeValue(this.value);
    dest.writeValue(this.thumbnailId);
    dest.writeValue(this.moreInfoUrl);
    // Writing the list writes each child with writeToParcel in turn, so subtrees are laid out
    // depth first.
    dest.writeValue(this.children);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof EventTag2)) return false;
    EventTag2 that = (EventTag2) other;
    // id and value are dereferenced without null checks, relying on build requiring them.
    // Comparing children compares element by element, recursing through the whole subtree.
    return (this.id == that.id || this.id.equals(that.id))
        && (this.value == that.value || this.value.equals(that.value))
        && (this.thumbnailId == that.thumbnailId || (this.thumbnailId != null && this.thumbnailId.equals(that.thumbnailId)))
        && (this.moreInfoUrl == that.moreInfoUrl || (this.moreInfoUrl != null && this.moreInfoUrl.equals(that.moreInfoUrl)))
        && (this.children == that.children || (this.children != null && this.children.equals(that.children)));
  }

  @Override
  public int hashCode() {
    // Each field's hash, or 0 if null, is XORed in and the result is multiplied with int
    // wraparound. Hashing children hashes every descendant, so the cost grows with the size of the
    // tree.
    int result = 16777619;
    result ^= id.hashCode();
    result *= 0x811c9dc5;
    result ^= value.hashCode();
    result *= 0x811c9dc5;
    result ^= (thumbnailId == null ? 0 : this.thumbnailId.hashCode());
    result *= 0x811c9dc5;
    result ^= (moreInfoUrl == null ? 0 : this.moreInfoUrl.hashCode());
    result *= 0x811c9dc5;
    result ^= (children == null ? 0 : this.children.hashCode());
    result *= 0x811c9dc5;
    return result;
  }

  @Override
  public String toString() {
    return "EventTag2{"
        + "id=" + id
        + ", value=" + value
        + ", thumbnailId=" + thumbnailId
        + ", moreInfoUrl=" + moreInfoUrl
        + ", children=" + children
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  // The id and value setters reject null immediately; the other setters accept null to mean
  // absent.
  public static final class Builder implements StructBuilder<EventTag2> {
    private String id;

    private String value;

    private String thumbnailId;

    private String moreInfoUrl;

    private List<EventTag2> children;

    public Builder() {
    }

    /**
     * Shares the struct's read-only children list; pass a new list to children to change it.
     */
    public Builder(EventTag2 struct) {
      this.id = struct.id;
      this.value = struct.value;
      this.thumbnailId = struct.thumbnailId;
      this.moreInfoUrl = struct.moreInfoUrl;
      this.children = struct.children;
    }

    public Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    public Builder value(String value) {
      if (value == null) {
        throw new NullPointerException("Required field 'value' cannot be null");
      }
      this.value = value;
      return this;
    }

    public Builder thumbnailId(String thumbnailId) {
      this.thumbnailId = thumbnailId;
      return this;
    }

    public Builder moreInfoUrl(String moreInfoUrl) {
      this.moreInfoUrl = moreInfoUrl;
      return this;
    }

    public Builder children(List<EventTag2> children) {
      this.children = children;
      return this;
    }

    @Override
    public EventTag2 build() {
      // Checks id before value, so when both are missing the message names id.
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (value == null) {
        throw new IllegalStateException("Required field 'value' is missing");
      }
      return new EventTag2(this);
    }

    @Override
    public void reset() {
      this.id = null;
      this.value = null;
      this.thumbnailId = null;
      this.moreInfoUrl = null;
      this.children = null;
    }
  }

  // Writes ids 1 to 5 in order: id and value always, the others only when non-null. Children are
  // written recursively through this same ADAPTER.
  private static final class EventTag2Adapter implements Adapter<EventTag2, Builder> {
    @Override
    public void write(Protocol protocol, EventTag2 struct) throws IOException {
      protocol.writeStructBegin("EventTag2");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("value", 2, TType.STRING);
      protocol.writeString(struct.value);
      protocol.writeFieldEnd();
      if (struct.thumbnailId != null) {
        protocol.writeFieldBegin("thumbnailId", 3, TType.STRING);
        protocol.writeString(struct.thumbnailId);
        protocol.writeFieldEnd();
      }
      if (struct.moreInfoUrl != null) {
        protocol.writeFieldBegin("moreInfoUrl", 4, TType.STRING);
        protocol.writeString(struct.moreInfoUrl);
        protocol.writeFieldEnd();
      }
      // An empty children list is written with size 0 and reads back as empty, keeping it distinct
      // from null.
      if (struct.children != null) {
        protocol.writeFieldBegin("children", 5, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.children.size());
        for (EventTag2 _iter0 : struct.children) {
          EventTag2.ADAPTER.write(protocol, _iter0);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventTag2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads until STOP. A known id with an unexpected wire type is skipped, as is any unknown
      // id, and the tag is built from the remaining fields.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.id(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              builder.value(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              builder.thumbnailId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              builder.moreInfoUrl(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              List<EventTag2> _list0 = new ArrayList<>(listMetadata.size);
              for (int _i0 = 0; _i0 < listMetadata.size; ++_i0) {
                EventTag2 _item0;
                // Each child is read by a recursive call with its own fresh builder, so a child's
                // fields never leak into the parent's builder.
                _item0 = EventTag2.ADAPTER.read(protocol);
                _list0.add(_item0);
              }
              protocol.readListEnd();
              builder.children(_list0);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
        }
        // Runs after every field, whether read or skipped, to close its framing.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if the stream lacked a string id or value; for example, a tag
      // sent with only field 1 fails on value.
      return builder.build();
    }

    @Override
    public EventTag2 read(Protocol protocol) throws IOException {
      // Uses a fresh builder; nested children are read through this path too.
      return read(protocol, new Builder());
    }
  }
}
