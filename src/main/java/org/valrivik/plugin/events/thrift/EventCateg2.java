/*
 * An immutable id/value category pair that can cross Android component boundaries as a Parcelable
 * and be written or read as a Thrift struct through the nested adapter. Instances come from the
 * Builder, which insists on both fields, or from the Parcel constructor, which reads back the two
 * values writeToParcel wrote in the same order. The adapter's read path fills a Builder field by
 * field and finishes with build().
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
import java.util.Objects;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public final class EventCateg2 implements Struct, Parcelable {


    // Passed to readValue when unparcelling.
    private static final ClassLoader CLASS_LOADER = EventCateg2.class.getClassLoader();

    // Android uses this to rebuild single instances and arrays from a Parcel.
    public static final Parcelable.Creator<EventCateg2> CREATOR = new Parcelable.Creator<EventCateg2>() {
        @Override
        public EventCateg2 createFromParcel(Parcel in) {
            return new EventCateg2(in);
        }

        @Override
        public EventCateg2[] newArray(int size) {
            return new EventCateg2[size];
        }
    };

    // A stateless codec shared by all instances; write(Protocol) delegates to it.
    public static final Adapter<EventCateg2, Builder> ADAPTER = new EventCateg2Adapter();

    public final String id;

    public final String value;

    // Must read in the same order writeToParcel writes, id then value; values come back as
    // written, without the builder's checks.
    private EventCateg2(Parcel in) {
        this.id = (String) in.readValue(CLASS_LOADER);
        this.value = (String) in.readValue(CLASS_LOADER);
    }

    private EventCateg2(Builder builder) {
        this.id = builder.id;
        this.value = builder.value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
         dest.writeValue(this.id);
         dest.writeValue(this.value);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof EventCateg2)) return false;

        EventCateg2 that = (EventCateg2) other;
        // Two categories are equal only when both id and value match, so the pool fragment's
        // setTabs, which compares whole lists, treats a renamed tab as a change.
        return (this.id == that.id || this.id.equals(that.id))
            && (this.value == that.value || this.value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // Each field is folded in by XOR and then multiplied by a fixed constant, with int
        // overflow wrapping silently; the hash uses the same two fields as equals.
        int hashCode = 0x01000193;
        hashCode = (hashCode ^ this.id.hashCode()) * 0x811c9dc5;
        hashCode = (hashCode ^ this.value.hashCode()) * 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EventCateg2{");
        builder.append("id=").append(id);
        builder.append(", value=").append(value);
        builder.append("}");
        return builder.toString();
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }


    private static final class EventCateg2Adapter implements Adapter<EventCateg2, Builder> {
        @Override
        public void write(Protocol protocol, EventCateg2 struct) throws IOException {
            // Both fields are written unconditionally as field ids 1 and 2, then a stop marker;
            // read matches on these ids.
            protocol.writeStructBegin("EventCateg2");

            protocol.writeFieldBegin("id", 1, TType.STRING);
            protocol.writeString(struct.id);
            protocol.writeFieldEnd();

            protocol.writeFieldBegin("value", 2, TType.STRING);
            protocol.writeString(struct.value);
            protocol.writeFieldEnd();

            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }


        @Override
        public EventCateg2 read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();

            while (true) {
                FieldMetadata schemeField = protocol.readFieldBegin();
                // STOP ends the struct; unknown ids, and known ids carrying the wrong type, are
                // skipped rather than failing.
                if (schemeField.typeId == TType.STOP) {
                    break;
                }

                switch (schemeField.fieldId) {
                case 1:
                    if (schemeField.typeId == TType.STRING) {
                        String id = protocol.readString();
                        builder.id(id);
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                case 2:
                    if (schemeField.typeId == TType.STRING) {
                        String value = protocol.readString();
                        builder.value(value);
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                default:
                    ProtocolUtil.skip(protocol, schemeField.typeId);
                    break;
                }

                protocol.readFieldEnd();
            }

            protocol.readStructEnd();

            // If id or value never arrived as a string, build() throws IllegalStateException; for
            // example, a payload carrying field 2 as an integer leaves value unset.
            return builder.build();
        }

        @Override
        public EventCateg2 read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }
    }

    public static final class Builder implements StructBuilder<EventCateg2> {
        private String id;
        private String value;

        public Builder() {
        }

        public Builder(EventCateg2 struct) {
            this.id = struct.id;
            this.value = struct.value;
        }

        public Builder id(String id) {
            // Setters reject null at once with NullPointerException, while build() reports a field
            // that was never set with IllegalStateException.
            Objects.requireNonNull(id, "Required field 'id' cannot be null");
            this.id = id;
            return this;
        }

        public Builder value(String value) {
            Objects.requireNonNull(value, "Required field 'value' cannot be null");
            this.value = value;
            return this;
        }


        @Override
        public EventCateg2 build() {
            if (this.id == null) {
                throw new IllegalStateException("Required field 'id' is missing");
            }
            if (this.value == null) {
                throw new IllegalStateException("Required field 'value' is missing");
            }

            return new EventCateg2(this);
        }

        @Override
        public void reset() {
            // Clears both fields so the builder can be reused for another read.
            this.id = null;
            this.value = null;
        }
    }
}
