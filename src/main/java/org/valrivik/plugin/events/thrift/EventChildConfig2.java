/*
 * A Thrift struct with no fields, kept so EventItem2 has a type for its child config. The adapter
 * writes an empty struct, and on reading it consumes and discards everything up to the stop
 * marker. All instances are interchangeable, as equals and hashCode reflect, and the Parcel form
 * writes and reads nothing.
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
 * How an event item's children pools are shown (EventItem2 field 22, required). The app reads none of its fields, so it has none here: any field a peer sends is
 * skipped.
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public final class EventChildConfig2 implements Struct, Parcelable {

    public static final Parcelable.Creator<EventChildConfig2> CREATOR = new Parcelable.Creator<EventChildConfig2>() {
        @Override
        public EventChildConfig2 createFromParcel(Parcel in) {
            // Reads nothing, matching writeToParcel, which writes nothing. Adding a field later
            // means changing both.
            return new EventChildConfig2(in);
        }

        @Override
        public EventChildConfig2[] newArray(int size) {
            return new EventChildConfig2[size];
        }
    };

    public static final Adapter<EventChildConfig2, Builder> ADAPTER = new EventChildConfig2Adapter();

    private EventChildConfig2(Parcel in) {
    }

    private EventChildConfig2(Builder builder) {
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
        // Any EventChildConfig2 equals any other, since there is no state that could differ.
        return other instanceof EventChildConfig2;
    }

    @Override
    public int hashCode() {
        // Constant, so all instances, which are all equal, share one hash.
        return 0x01000193;
    }

    @Override
    public String toString() {
        return "EventChildConfig2{}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class EventChildConfig2Adapter implements Adapter<EventChildConfig2, Builder> {
        @Override
        public void write(Protocol protocol, EventChildConfig2 struct) throws IOException {
            // No fields are ever written, so a peer receiving this sees only the stop marker.
            protocol.writeStructBegin("EventChildConfig2");
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public EventChildConfig2 read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            // Loops until STOP, skipping each field whole by its type so the stream stays aligned
            // for the fields of EventItem2 that follow.
            while (true) {
                FieldMetadata schemeField = protocol.readFieldBegin();
                if (schemeField.typeId == TType.STOP) {
                    break;
                }
                ProtocolUtil.skip(protocol, schemeField.typeId);
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // There are no required fields, so building cannot fail once the stop marker is
            // reached.
            return builder.build();
        }

        @Override
        public EventChildConfig2 read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }
    }

    public static final class Builder implements StructBuilder<EventChildConfig2> {
        public Builder() {
        }

        /**
         * There is no state to copy from the given struct.
         */
        public Builder(EventChildConfig2 struct) {
        }

        @Override
        public EventChildConfig2 build() {
            // Never fails, since there is nothing to validate.
            return new EventChildConfig2(this);
        }

        @Override
        public void reset() {
        }
    }
}
