/*
 * Stands for a struct whose fields are all ignored: its adapter reads every field only to step
 * over it and writes nothing but the struct frame, and the Parcel form moves no data. Since no two
 * instances differ, equality is simply a type check and the hash never changes.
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
 * How an event item's thumbnail is shown (EventItem2 field 5). The app reads none of its fields, so it has none here: any field a peer sends is
 * skipped.
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public final class EventThumbnailConfig2 implements Struct, Parcelable {

    // Creating from a Parcel consumes nothing, matching writeToParcel, which puts nothing in.
    public static final Parcelable.Creator<EventThumbnailConfig2> CREATOR = new Parcelable.Creator<EventThumbnailConfig2>() {
        @Override
        public EventThumbnailConfig2 createFromParcel(Parcel in) {
            return new EventThumbnailConfig2(in);
        }

        @Override
        public EventThumbnailConfig2[] newArray(int size) {
            return new EventThumbnailConfig2[size];
        }
    };

    public static final Adapter<EventThumbnailConfig2, Builder> ADAPTER = new EventThumbnailConfig2Adapter();

    private EventThumbnailConfig2(Parcel in) {
    }

    private EventThumbnailConfig2(Builder builder) {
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
        // Every instance equals every other; a null argument fails the instanceof test and gives
        // false.
        return other instanceof EventThumbnailConfig2;
    }

    @Override
    public int hashCode() {
        // Fixed because equals has no fields to distinguish instances by.
        return 0x01000193;
    }

    @Override
    public String toString() {
        return "EventThumbnailConfig2{}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class EventThumbnailConfig2Adapter implements Adapter<EventThumbnailConfig2, Builder> {
        @Override
        public void write(Protocol protocol, EventThumbnailConfig2 struct) throws IOException {
            // Only the frame and the stop marker are written, so no field reaches the peer.
            protocol.writeStructBegin("EventThumbnailConfig2");
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public EventThumbnailConfig2 read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            // Whatever the peer sends, each field is stepped over by its type id until the stop
            // marker, leaving the protocol right after this struct.
            while (true) {
                FieldMetadata schemeField = protocol.readFieldBegin();
                if (schemeField.typeId == TType.STOP) {
                    break;
                }
                ProtocolUtil.skip(protocol, schemeField.typeId);
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Nothing was kept, so the result is identical for every input.
            return builder.build();
        }

        @Override
        public EventThumbnailConfig2 read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }
    }

    public static final class Builder implements StructBuilder<EventThumbnailConfig2> {
        public Builder() {
        }

        public Builder(EventThumbnailConfig2 struct) {
        }

        @Override
        public EventThumbnailConfig2 build() {
            // The builder has no state, so every build gives an equal, empty instance.
            return new EventThumbnailConfig2(this);
        }

        @Override
        public void reset() {
        }
    }
}
