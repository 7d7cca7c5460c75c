/*
 * Describes a request for an event pool: a required poolId, an optional categId and an optional
 * list of tag ids. A Builder collects the values and refuses a null poolId both when set and when
 * built, so every built instance has one. The nested adapter writes poolId always and the optional
 * fields only when non-null, and reading sends each known field through the same Builder setters,
 * so a struct read without field 1 fails in build. The Parcel form writes and reads the three
 * values in one fixed order.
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
 * Asks for one category of an event pool. poolId is required; categId (null for the pool's
 * first category) and tagIds (null for all tags) are optional.
 */
@SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
public final class EventPoolRequest2 implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = EventPoolRequest2.class.getClassLoader();

  public static final Parcelable.Creator<EventPoolRequest2> CREATOR = new Parcelable.Creator<EventPoolRequest2>() {
    public EventPoolRequest2 createFromParcel(Parcel parcel) {
      return new EventPoolRequest2(parcel);
    }

    public EventPoolRequest2[] newArray(int size) {
      return new EventPoolRequest2[size];
    }
  };

  public static final Adapter<EventPoolRequest2, Builder> ADAPTER = new EventPoolRequest2Adapter();

  public final String poolId;

  public final String categId;

  public final List<String> tagIds;

  private EventPoolRequest2(Parcel in) {
    // These three reads must match writeToParcel value for value and in order: poolId, then
    // categId, then tagIds.
    this.poolId = (String) in.readValue(CLASS_LOADER);
    this.categId = (String) in.readValue(CLASS_LOADER);
    this.tagIds = (List<String>) in.readValue(CLASS_LOADER);
  }

  private EventPoolRequest2(Builder builder) {
    this.poolId = builder.poolId;
    this.categId = builder.categId;
    // The tag list is wrapped, not copied, so the caller should leave the list passed to tagIds()
    // alone; null keeps the field absent.
    this.tagIds = builder.tagIds == null ? null : Collections.unmodifiableList(builder.tagIds);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.poolId);
    dest.writeValue(this.categId);
    dest.writeValue(this.tagIds);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof EventPoolRequest2)) return false;
    EventPoolRequest2 that = (EventPoolRequest2) other;
    // build() rejects a null poolId, so poolId is compared without a null guard; the two optional
    // fields compare equal only when both are null or both are equal.
    return (this.poolId == that.poolId || this.poolId.equals(that.poolId))
        && (this.categId == that.categId || (this.categId != null && this.categId.equals(that.categId)))
        && (this.tagIds == that.tagIds || (this.tagIds != null && this.tagIds.equals(that.tagIds)));
  }

  @Override
  public int hashCode() {
    int result = 16777619;
    // poolId is hashed unguarded for the same reason; each optional field adds 0 when null before
    // its multiply, so the same values always give the same hash.
    result ^= poolId.hashCode();
    result *= 0x811c9dc5;
    result ^= (categId == null ? 0 : this.categId.hashCode());
    result *= 0x811c9dc5;
    result ^= (tagIds == null ? 0 : this.tagIds.hashCode());
    result *= 0x811c9dc5;
    return result;
  }

  @Override
  public String toString() {
    return "EventPoolRequest2{"
        + "poolId=" + poolId
        + ", categId=" + categId
        + ", tagIds=" + tagIds
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  public static final class Builder implements StructBuilder<EventPoolRequest2> {
    private String poolId;

    private String categId;

    private List<String> tagIds;

    public Builder() {
    }

    /**
     * Copies the references as they stand, so the new builder shares the struct's unmodifiable tag
     * list.
     */
    public Builder(EventPoolRequest2 struct) {
      this.poolId = struct.poolId;
      this.categId = struct.categId;
      this.tagIds = struct.tagIds;
    }

    public Builder poolId(String poolId) {
      if (poolId == null) {
        // Fails at the setter, so a null id is reported where it was given rather than later in
        // build.
        throw new NullPointerException("Required field 'poolId' cannot be null");
      }
      this.poolId = poolId;
      return this;
    }

    public Builder categId(String categId) {
      this.categId = categId;
      return this;
    }

    public Builder tagIds(List<String> tagIds) {
      this.tagIds = tagIds;
      return this;
    }

    @Override
    public EventPoolRequest2 build() {
      if (poolId == null) {
        // This also covers reading: a peer struct without field 1 reaches build with poolId unset
        // and throws here.
        throw new IllegalStateException("Required field 'poolId' is missing");
      }
      return new EventPoolRequest2(this);
    }

    @Override
    public void reset() {
      this.poolId = null;
      this.categId = null;
      this.tagIds = null;
    }
  }

  private static final class EventPoolRequest2Adapter implements Adapter<EventPoolRequest2, Builder> {
    @Override
    public void write(Protocol protocol, EventPoolRequest2 struct) throws IOException {
      protocol.writeStructBegin("EventPoolRequest2");
      // Required, so it is written unconditionally, always as field 1.
      protocol.writeFieldBegin("poolId", 1, TType.STRING);
      protocol.writeString(struct.poolId);
      protocol.writeFieldEnd();
      // Optional fields are left out when null, which the reader turns back into null.
      if (struct.categId != null) {
        protocol.writeFieldBegin("categId", 2, TType.STRING);
        protocol.writeString(struct.categId);
        protocol.writeFieldEnd();
      }
      if (struct.tagIds != null) {
        protocol.writeFieldBegin("tagIds", 3, TType.LIST);
        // Every element is written as a string; the count in the header tells the reader how many
        // strings follow.
        protocol.writeListBegin(TType.STRING, struct.tagIds.size());
        for (String _iter0 : struct.tagIds) {
          protocol.writeString(_iter0);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventPoolRequest2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Each known id is accepted only with its expected type; any other type, or an unknown id,
        // is skipped so the stream stays aligned.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              // A second field 1 simply overwrites the first through the setter.
              builder.poolId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              builder.categId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              List<String> _list0 = new ArrayList<>(listMetadata.size);
              // Reads exactly the count the list header announced.
              for (int _i0 = 0; _i0 < listMetadata.size; ++_i0) {
                _list0.add(protocol.readString());
              }
              protocol.readListEnd();
              // A list read off the wire is always non-null, even when empty, unlike an absent
              // field 3, which stays null.
              builder.tagIds(_list0);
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
      // Throws IllegalStateException when no field 1 was read.
      return builder.build();
    }

    @Override
    public EventPoolRequest2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
