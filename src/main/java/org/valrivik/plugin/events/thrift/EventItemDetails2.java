/*
 * Holds no data: reading consumes and discards every field of the struct up to its stop marker,
 * writing emits an empty struct, and the Parcel form carries no bytes at all. Because every
 * instance is alike, equals accepts any EventItemDetails2 and hashCode is a fixed constant, which
 * keeps the two consistent.
 */
package org.valrivik.plugin.events.thrift;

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

/**
 * One line of an event item's details (EventItem2 field 14). The app reads none of its fields, so it has none here: any field a peer sends is
 * skipped.
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public final class EventItemDetails2 implements Struct, Parcelable {

    // The Parcel round trip carries nothing, since writeToParcel writes no bytes and the Parcel
    // constructor reads none, so the Parcel stays aligned for whatever value follows.
    public static final Parcelable.Creator<EventItemDetails2> CREATOR = new Parcelable.Creator<EventItemDetails2>() {
        @Override
        public EventItemDetails2 createFromParcel(Parcel in) {
            return new EventItemDetails2(in);
        }

        @Override
        public EventItemDetails2[] newArray(int size) {
            return new EventItemDetails2[size];
        }
    };

    public static final Adapter<EventItemDetails2, Builder> ADAPTER = new EventItemDetails2Adapter();

    private EventItemDetails2(Parcel in) {
    }

    private EventItemDetails2(Builder builder) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // With no fields to compare, any two instances are equal; instanceof is false for null, so
        // null still gives false.
        return other instanceof EventItemDetails2;
    }

    @Override
    public int hashCode() {
        // A constant is the only hash that agrees with equals treating every instance as equal.
        return 0x01000193;
    }

    @Override
    public String toString() {
        return "EventItemDetails2{}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class EventItemDetails2Adapter implements Adapter<EventItemDetails2, Builder> {
        @Override
        public void write(Protocol protocol, EventItemDetails2 struct) throws IOException {
            // Only the struct frame and the stop marker go out, so the reading side sees a struct
            // with no fields.
            protocol.writeStructBegin("EventItemDetails2");
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public EventItemDetails2 read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            // Each field is skipped by its type id, nested structs and lists included, so the
            // protocol stays positioned at the next field header; the loop ends only on the stop
            // marker.
            while (true) {
                FieldMetadata schemeField = protocol.readFieldBegin();
                if (schemeField.typeId == TType.STOP) {
                    break;
                }
                ProtocolUtil.skip(protocol, schemeField.typeId);
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // The builder holds nothing, so the result is the same whatever fields were skipped.
            return builder.build();
        }

        @Override
        public EventItemDetails2 read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }
    }

    public static final class Builder implements StructBuilder<EventItemDetails2> {
        public Builder() {
        }

        public Builder(EventItemDetails2 struct) {
        }

        @Override
        public EventItemDetails2 build() {
            return new EventItemDetails2(this);
        }

        @Override
        public void reset() {
        }
    }
}
