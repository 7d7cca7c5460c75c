/*
 * Holds an immutable reorder request made of an optional reorder type, three optional string ids
 * and a required list of child ids, and moves it through Thrift protocols and Android parcels. The
 * nested adapter reads fields by numeric id into a Builder and builds the struct when the stop
 * marker arrives. Writing goes the other way and omits null optional fields. The Builder checks
 * that childrenIds is present, while the Parcel constructor fills the fields directly. equals and
 * hashCode cover all five fields.
 */
package org.valrivik.plugin.events.thrift;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EventsReorderRequest implements Struct, android.os.Parcelable {

    /**
     * Passed to each Parcel.readValue call so that parcelled values are resolved with this class's
     * loader.
     */
    private static final ClassLoader CLASS_LOADER = EventsReorderRequest.class.getClassLoader();

    public final EventsReorderType type;
    public final String itemId;
    public final String poolId;
    public final String categId;
    /**
     * Required field: when built through Builder it is never null.
     */
    public final List<String> childrenIds;

    private EventsReorderRequest(Builder builder) {
        this.type = builder.type;
        this.itemId = builder.itemId;
        this.poolId = builder.poolId;
        this.categId = builder.categId;
        // Collections.unmodifiableList is a read-only view, so changes made later to the builder's
        // list object still show through this field.
        this.childrenIds = Collections.unmodifiableList(builder.childrenIds);
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    @Override
    public String toString() {
        return "EventsReorderRequest{"
                + "type=" + type
                + ", itemId=" + itemId
                + ", poolId=" + poolId
                + ", categId=" + categId
                + ", childrenIds=" + childrenIds
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!(o instanceof EventsReorderRequest)) return false;
        EventsReorderRequest that = (EventsReorderRequest) o;
        // A nullable field matches when both sides hold the same reference (including both null)
        // or equals holds. childrenIds has no null guard because the builder path guarantees it is
        // set.
        return (this.type == that.type || (this.type != null && this.type.equals(that.type)))
            && (this.itemId == that.itemId || (this.itemId != null && this.itemId.equals(that.itemId)))
            && (this.poolId == that.poolId || (this.poolId != null && this.poolId.equals(that.poolId)))
            && (this.categId == that.categId || (this.categId != null && this.categId.equals(that.categId)))
            && (this.childrenIds == that.childrenIds || this.childrenIds.equals(that.childrenIds));
    }

    @Override
    public int hashCode() {
        // Each field's hash is XORed in and then multiplied, so the order of fields changes the
        // result. A null field contributes 0 before its multiply.
        int code = 16777619;
        code ^= (this.type == null ? 0 : this.type.hashCode());
        code *= 0x811c9dc5;
        code ^= (this.itemId == null ? 0 : this.itemId.hashCode());
        code *= 0x811c9dc5;
        code ^= (this.poolId == null ? 0 : this.poolId.hashCode());
        code *= 0x811c9dc5;
        code ^= (this.categId == null ? 0 : this.categId.hashCode());
        code *= 0x811c9dc5;
        code ^= this.childrenIds.hashCode();
        code *= 0x811c9dc5;
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // The fields are written in a fixed order that the Parcel constructor reads back in the
        // same order.
        parcel.writeValue(type);
        parcel.writeValue(itemId);
        parcel.writeValue(poolId);
        parcel.writeValue(categId);
        parcel.writeValue(childrenIds);
    }

    public static final android.os.Parcelable.Creator<EventsReorderRequest> CREATOR = new android.os.Parcelable.Creator<EventsReorderRequest>() {
        @Override
        public EventsReorderRequest createFromParcel(android.os.Parcel parcel) {
            return new EventsReorderRequest(parcel);
        }

        @Override
        public EventsReorderRequest[] newArray(int size) {
            return new EventsReorderRequest[size];
        }
    };

    private EventsReorderRequest(android.os.Parcel parcel) {
        // Values come back in write order, and the casts assume that layout.
        this.type = (EventsReorderType)parcel.readValue(CLASS_LOADER);
        this.itemId = (String)parcel.readValue(CLASS_LOADER);
        this.poolId = (String)parcel.readValue(CLASS_LOADER);
        this.categId = (String)parcel.readValue(CLASS_LOADER);
        this.childrenIds = (List<String>)parcel.readValue(CLASS_LOADER);
    }

    /**
     * A single stateless instance, used by write() and by callers that read.
     */
    public static final Adapter<EventsReorderRequest, Builder> ADAPTER = new EventsReorderRequestAdapter();

    private static final class EventsReorderRequestAdapter implements Adapter<EventsReorderRequest, Builder> {
        @Override
        public EventsReorderRequest read(Protocol protocol) throws IOException {
            // A fresh builder for each read, so values from an earlier read cannot carry over.
            return read(protocol, new Builder());
        }

        @Override
        public EventsReorderRequest read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            // Fields may arrive in any order; the field id, not the position, chooses the target,
            // and the loop ends only at STOP.
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                // For example, id 3 with wire type LIST fills childrenIds, but id 3 with any other
                // wire type is skipped, so a type mismatch drops the field rather than failing.
                switch (field.fieldId) {
                    case 5: {
                        if (field.typeId == TType.I32) {
                            int rawValue = protocol.readI32();
                            EventsReorderType value = EventsReorderType.findByValue(rawValue);
                            // An unknown enum number, such as 7, is rejected with a protocol error
                            // rather than skipped.
                            if (value == null) {
                                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type EventsReorderType: " + rawValue);
                            }
                            builder.type(value);
                        } else {
                            com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 1: {
                        if (field.typeId == TType.STRING) {
                            builder.itemId(protocol.readString());
                        } else {
                            com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 2: {
                        if (field.typeId == TType.STRING) {
                            builder.poolId(protocol.readString());
                        } else {
                            com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 4: {
                        if (field.typeId == TType.STRING) {
                            builder.categId(protocol.readString());
                        } else {
                            com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 3: {
                        if (field.typeId == TType.LIST) {
                            ListMetadata listMetadata = protocol.readListBegin();
                            // Pre-sized to the declared count, and each element is read as a
                            // string.
                            List<String> list = new ArrayList<String>(listMetadata.size);
                            for (int k = 0; k < listMetadata.size; k++) {
                                list.add(protocol.readString());
                            }
                            protocol.readListEnd();
                            builder.childrenIds(list);
                        } else {
                            com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    // Unknown field ids are skipped, so data carrying extra fields still reads.
                    default: {
                        com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
                        break;
                    }
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Throws IllegalStateException if no usable field 3 was seen, for example when the
            // struct holds only STOP.
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, EventsReorderRequest struct) throws IOException {
            protocol.writeStructBegin("EventsReorderRequest");
            // Each optional field is written only when non-null. Ids 5, 1, 2 and 4 go out in this
            // order, which reading tolerates.
            if (struct.type != null) {
                protocol.writeFieldBegin("type", 5, TType.I32);
                protocol.writeI32(struct.type.value);
                protocol.writeFieldEnd();
            }
            if (struct.itemId != null) {
                protocol.writeFieldBegin("itemId", 1, TType.STRING);
                protocol.writeString(struct.itemId);
                protocol.writeFieldEnd();
            }
            if (struct.poolId != null) {
                protocol.writeFieldBegin("poolId", 2, TType.STRING);
                protocol.writeString(struct.poolId);
                protocol.writeFieldEnd();
            }
            if (struct.categId != null) {
                protocol.writeFieldBegin("categId", 4, TType.STRING);
                protocol.writeString(struct.categId);
                protocol.writeFieldEnd();
            }
            // childrenIds is always written and is assumed non-null. An empty list writes a list
            // header with size 0 and no elements.
            protocol.writeFieldBegin("childrenIds", 3, TType.LIST);
            protocol.writeListBegin(TType.STRING, struct.childrenIds.size());
            for (String item : struct.childrenIds) {
                protocol.writeString(item);
            }
            protocol.writeListEnd();
            protocol.writeFieldEnd();
            // This stop marker ends the field loop in read().
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A mutable accumulator for the struct. The optional setters accept null, and only childrenIds
     * is checked, both in its setter and in build().
     */
    public static final class Builder implements StructBuilder<EventsReorderRequest> {
        private EventsReorderType type;
        private String itemId;
        private String poolId;
        private String categId;
        private List<String> childrenIds;

        public Builder() {
        }

        /**
         * Copies references, including the read-only list, so a struct built from here shares that
         * list with the source.
         */
        public Builder(EventsReorderRequest struct) {
            this.type = struct.type;
            this.itemId = struct.itemId;
            this.poolId = struct.poolId;
            this.categId = struct.categId;
            this.childrenIds = struct.childrenIds;
        }

        public Builder type(EventsReorderType type) {
            this.type = type;
            return this;
        }

        public Builder itemId(String itemId) {
            this.itemId = itemId;
            return this;
        }

        public Builder poolId(String poolId) {
            this.poolId = poolId;
            return this;
        }

        public Builder categId(String categId) {
            this.categId = categId;
            return this;
        }

        public Builder childrenIds(List<String> childrenIds) {
            // A null is rejected at the setter, so the error appears at the call that passed it
            // rather than later in build().
            if (childrenIds == null) {
                throw new NullPointerException("Required field 'childrenIds' cannot be null");
            }
            this.childrenIds = childrenIds;
            return this;
        }

        @Override
        public EventsReorderRequest build() {
            // Catches the case where childrenIds(...) was never called, or where reset() cleared
            // it afterwards.
            if (this.childrenIds == null) {
                throw new IllegalStateException("Required field 'childrenIds' is missing");
            }
            return new EventsReorderRequest(this);
        }

        @Override
        public void reset() {
            // After reset, build() fails until childrenIds is set again.
            this.type = null;
            this.itemId = null;
            this.poolId = null;
            this.categId = null;
            this.childrenIds = null;
        }
    }
}
