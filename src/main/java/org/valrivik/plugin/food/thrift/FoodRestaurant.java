/*
 * Holds one restaurant record that travels both over Thrift and between Android components as a
 * Parcelable. The Builder collects fields, one by one or from the adapter's read loop, and build
 * checks the two required ones. The adapter's write emits id and name as fields 1 and 2, and the
 * optional fields as 3 and 4 only when set. Parcel writing and reading use one fixed field order,
 * which both sides must keep.
 */
package org.valrivik.plugin.food.thrift;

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

/**
 * A restaurant: id and name are required; satisfactionText (its rating line) and url (what a tap
 * opens) are optional and null when absent.
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public final class FoodRestaurant implements Struct, Parcelable {

    // Class loader handed to Parcel.readValue when fields are rebuilt from a parcel.
    private static final ClassLoader CLASS_LOADER = FoodRestaurant.class.getClassLoader();

    // Required by Parcelable so Android can recreate records and arrays of them from a parcel.
    public static final Parcelable.Creator<FoodRestaurant> CREATOR = new Parcelable.Creator<FoodRestaurant>() {
        @Override
        public FoodRestaurant createFromParcel(Parcel in) {
            return new FoodRestaurant(in);
        }

        @Override
        public FoodRestaurant[] newArray(int size) {
            return new FoodRestaurant[size];
        }
    };

    // Single stateless adapter through which write and both read paths go.
    public static final Adapter<FoodRestaurant, Builder> ADAPTER = new FoodRestaurantAdapter();

    public final String id;

    public final String name;

    public final String satisfactionText;

    public final String url;

    // Reads the four values in exactly the order writeToParcel wrote them; reordering either side
    // would swap fields. Unlike Builder.build, this path performs no required-field check.
    private FoodRestaurant(Parcel in) {
        this.id = (String) in.readValue(CLASS_LOADER);
        this.name = (String) in.readValue(CLASS_LOADER);
        this.satisfactionText = (String) in.readValue(CLASS_LOADER);
        this.url = (String) in.readValue(CLASS_LOADER);
    }

    private FoodRestaurant(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.satisfactionText = builder.satisfactionText;
        this.url = builder.url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeValue(this.name);
        dest.writeValue(this.satisfactionText);
        dest.writeValue(this.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof FoodRestaurant)) return false;

        FoodRestaurant that = (FoodRestaurant) other;
        // Relies on id and name being non-null, as build guarantees. The optional fields count as
        // equal when both are null.
        return (this.id == that.id || this.id.equals(that.id))
            && (this.name == that.name || this.name.equals(that.name))
            && (this.satisfactionText == that.satisfactionText || (this.satisfactionText != null && this.satisfactionText.equals(that.satisfactionText)))
            && (this.url == that.url || (this.url != null && this.url.equals(that.url)));
    }

    @Override
    public int hashCode() {
        // Folds each field into the hash by xor, then multiplies by a fixed constant, wrapping on
        // int overflow. A null optional field contributes 0, so records equal under equals hash
        // alike.
        int hashCode = 0x01000193;
        hashCode = (hashCode ^ this.id.hashCode()) * 0x811c9dc5;
        hashCode = (hashCode ^ this.name.hashCode()) * 0x811c9dc5;
        hashCode = (hashCode ^ (this.satisfactionText == null ? 0 : this.satisfactionText.hashCode())) * 0x811c9dc5;
        hashCode = (hashCode ^ (this.url == null ? 0 : this.url.hashCode())) * 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FoodRestaurant{");
        builder.append("id=").append(id);
        builder.append(", name=").append(name);
        builder.append(", satisfactionText=").append(satisfactionText);
        builder.append(", url=").append(url);
        builder.append("}");
        return builder.toString();
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        // Delegates to ADAPTER so there is a single Thrift serialization path.
        ADAPTER.write(protocol, this);
    }

    private static final class FoodRestaurantAdapter implements Adapter<FoodRestaurant, Builder> {
        @Override
        public void write(Protocol protocol, FoodRestaurant struct) throws IOException {
            protocol.writeStructBegin("FoodRestaurant");

            protocol.writeFieldBegin("id", 1, TType.STRING);
            protocol.writeString(struct.id);
            protocol.writeFieldEnd();

            protocol.writeFieldBegin("name", 2, TType.STRING);
            protocol.writeString(struct.name);
            protocol.writeFieldEnd();

            // Optional fields are left off the wire when null, so a reader's builder keeps them
            // null.
            if (struct.satisfactionText != null) {
                protocol.writeFieldBegin("satisfactionText", 3, TType.STRING);
                protocol.writeString(struct.satisfactionText);
                protocol.writeFieldEnd();
            }

            if (struct.url != null) {
                protocol.writeFieldBegin("url", 4, TType.STRING);
                protocol.writeString(struct.url);
                protocol.writeFieldEnd();
            }

            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public FoodRestaurant read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();

            // Reads fields until STOP, in whatever order they arrive. A field whose id is known
            // but whose type is wrong, or whose id is unknown, is skipped rather than failing, so
            // extra fields from the sender are tolerated.
            while (true) {
                FieldMetadata schemeField = protocol.readFieldBegin();
                if (schemeField.typeId == TType.STOP) {
                    break;
                }

                switch (schemeField.fieldId) {
                case 1:
                    if (schemeField.typeId == TType.STRING) {
                        builder.id(protocol.readString());
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                case 2:
                    if (schemeField.typeId == TType.STRING) {
                        builder.name(protocol.readString());
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                case 3:
                    if (schemeField.typeId == TType.STRING) {
                        builder.satisfactionText(protocol.readString());
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                case 4:
                    if (schemeField.typeId == TType.STRING) {
                        builder.url(protocol.readString());
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                default:
                    ProtocolUtil.skip(protocol, schemeField.typeId);
                    break;
                }

                // Runs after every field, whether read or skipped, to keep the protocol state in
                // step.
                protocol.readFieldEnd();
            }

            protocol.readStructEnd();

            // Throws IllegalStateException if id or name never arrived with the STRING type.
            return builder.build();
        }

        @Override
        public FoodRestaurant read(Protocol protocol) throws IOException {
            // Uses a fresh Builder per read, so no field carries over from an earlier record.
            return read(protocol, new Builder());
        }
    }

    // Collects fields for one record; reset clears it so it can be reused.
    public static final class Builder implements StructBuilder<FoodRestaurant> {
        private String id;
        private String name;
        private String satisfactionText;
        private String url;

        public Builder() {
        }

        /**
         * Starts from an existing record, so a caller can change one field and build a new record.
         */
        public Builder(FoodRestaurant struct) {
            this.id = struct.id;
            this.name = struct.name;
            this.satisfactionText = struct.satisfactionText;
            this.url = struct.url;
        }

        public Builder id(String id) {
            // Required setters reject null at once with NullPointerException; build separately
            // rejects fields that were never set.
            Objects.requireNonNull(id, "Required field 'id' cannot be null");
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            Objects.requireNonNull(name, "Required field 'name' cannot be null");
            this.name = name;
            return this;
        }

        /**
         * Optional setters accept null, which clears the field.
         */
        public Builder satisfactionText(String satisfactionText) {
            this.satisfactionText = satisfactionText;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        @Override
        public FoodRestaurant build() {
            // Checks id before name, so a builder missing both reports id.
            if (this.id == null) {
                throw new IllegalStateException("Required field 'id' is missing");
            }
            if (this.name == null) {
                throw new IllegalStateException("Required field 'name' is missing");
            }

            return new FoodRestaurant(this);
        }

        @Override
        public void reset() {
            // Clears the required fields too, so build fails until id and name are set again.
            this.id = null;
            this.name = null;
            this.satisfactionText = null;
            this.url = null;
        }
    }
}
