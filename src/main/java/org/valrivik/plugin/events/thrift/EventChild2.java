/*
 * A child entry of an event with a required id and title plus five optional strings, usable as an
 * Android Parcelable and as a Thrift struct. The Builder enforces the two required fields. The
 * adapter writes optional fields only when they are set, and reads fields in any order into a
 * Builder before building. The Parcel constructor reads the seven values back in the order
 * writeToParcel emits them. equals and hashCode compare the required fields directly and treat the
 * optional ones as nullable.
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
public final class EventChild2 implements Struct, Parcelable {


    private static final ClassLoader CLASS_LOADER = EventChild2.class.getClassLoader();

    // Android uses this to rebuild instances and arrays from a Parcel, relying on the private
    // Parcel constructor's read order.
    public static final Parcelable.Creator<EventChild2> CREATOR = new Parcelable.Creator<EventChild2>() {
        @Override
        public EventChild2 createFromParcel(Parcel in) {
            return new EventChild2(in);
        }

        @Override
        public EventChild2[] newArray(int size) {
            return new EventChild2[size];
        }
    };

    public static final Adapter<EventChild2, Builder> ADAPTER = new EventChild2Adapter();

    // Required; build() refuses to create an instance without it.
    public final String id;

    // Required, like id.
    public final String title;

    // This and the following optional fields may be null; the adapter leaves null ones off the
    // wire, so a reader sees them as absent rather than empty.
    public final String subtitle;

    public final String thumbnailId;

    public final String overrideLink;

    /**
     * Is this child searchable ?
     */
    public final String searchable;

    /**
     * Url for context-menu items.
     */
    public final String contextMenuUrl;

    // Seven reads in exactly the order of writeToParcel; a new field must be added at the same
    // position in both methods.
    private EventChild2(Parcel in) {
        this.id = (String) in.readValue(CLASS_LOADER);
        this.title = (String) in.readValue(CLASS_LOADER);
        this.subtitle = (String) in.readValue(CLASS_LOADER);
        this.thumbnailId = (String) in.readValue(CLASS_LOADER);
        this.overrideLink = (String) in.readValue(CLASS_LOADER);
        this.searchable = (String) in.readValue(CLASS_LOADER);
        this.contextMenuUrl = (String) in.readValue(CLASS_LOADER);
    }

    // Copies the builder's fields; build() has already checked id and title before calling this.
    private EventChild2(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.thumbnailId = builder.thumbnailId;
        this.overrideLink = builder.overrideLink;
        this.searchable = builder.searchable;
        this.contextMenuUrl = builder.contextMenuUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
         // writeValue records each string with a type tag, so null optional fields come back as
         // null after a round trip.
         dest.writeValue(this.id);
         dest.writeValue(this.title);
         dest.writeValue(this.subtitle);
         dest.writeValue(this.thumbnailId);
         dest.writeValue(this.overrideLink);
         dest.writeValue(this.searchable);
         dest.writeValue(this.contextMenuUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof EventChild2)) return false;

        EventChild2 that = (EventChild2) other;
        // id and title are compared without a null check, while the five optional fields match
        // when both sides are null or the strings are equal; a null subtitle and an empty
        // subtitle, for example, make two children unequal.
        return (this.id == that.id || this.id.equals(that.id))
            && (this.title == that.title || this.title.equals(that.title))
            && (this.subtitle == that.subtitle || (this.subtitle != null && this.subtitle.equals(that.subtitle)))
            && (this.thumbnailId == that.thumbnailId || (this.thumbnailId != null && this.thumbnailId.equals(that.thumbnailId)))
            && (this.overrideLink == that.overrideLink || (this.overrideLink != null && this.overrideLink.equals(that.overrideLink)))
            && (this.searchable == that.searchable || (this.searchable != null && this.searchable.equals(that.searchable)))
            && (this.contextMenuUrl == that.contextMenuUrl || (this.contextMenuUrl != null && this.contextMenuUrl.equals(that.contextMenuUrl)));
    }

    @Override
    public int hashCode() {
        int hashCode = 0x01000193;
        hashCode = (hashCode ^ this.id.hashCode()) * 0x811c9dc5;
        hashCode = (hashCode ^ this.title.hashCode()) * 0x811c9dc5;
        // A null optional field mixes in 0, which keeps the hash defined for every combination
        // that equals accepts.
        hashCode = (hashCode ^ (this.subtitle == null ? 0 : this.subtitle.hashCode())) * 0x811c9dc5;
        hashCode = (hashCode ^ (this.thumbnailId == null ? 0 : this.thumbnailId.hashCode())) * 0x811c9dc5;
        hashCode = (hashCode ^ (this.overrideLink == null ? 0 : this.overrideLink.hashCode())) * 0x811c9dc5;
        hashCode = (hashCode ^ (this.searchable == null ? 0 : this.searchable.hashCode())) * 0x811c9dc5;
        hashCode = (hashCode ^ (this.contextMenuUrl == null ? 0 : this.contextMenuUrl.hashCode())) * 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EventChild2{");
        // Null fields print as the text "null".
        builder.append("id=").append(id);
        builder.append(", title=").append(title);
        builder.append(", subtitle=").append(subtitle);
        builder.append(", thumbnailId=").append(thumbnailId);
        builder.append(", overrideLink=").append(overrideLink);
        builder.append(", searchable=").append(searchable);
        builder.append(", contextMenuUrl=").append(contextMenuUrl);
        builder.append("}");
        return builder.toString();
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }


    // A stateless codec shared through ADAPTER; write(Protocol) on the struct delegates to it.
    private static final class EventChild2Adapter implements Adapter<EventChild2, Builder> {
        @Override
        public void write(Protocol protocol, EventChild2 struct) throws IOException {
            protocol.writeStructBegin("EventChild2");

            // Required fields are always written; each optional one below is written only when
            // non-null.
            protocol.writeFieldBegin("id", 1, TType.STRING);
            protocol.writeString(struct.id);
            protocol.writeFieldEnd();

            protocol.writeFieldBegin("title", 2, TType.STRING);
            protocol.writeString(struct.title);
            protocol.writeFieldEnd();

            if (struct.subtitle != null) {
                protocol.writeFieldBegin("subtitle", 3, TType.STRING);
                protocol.writeString(struct.subtitle);
                protocol.writeFieldEnd();
            }

            if (struct.thumbnailId != null) {
                protocol.writeFieldBegin("thumbnailId", 4, TType.STRING);
                protocol.writeString(struct.thumbnailId);
                protocol.writeFieldEnd();
            }

            if (struct.overrideLink != null) {
                protocol.writeFieldBegin("overrideLink", 5, TType.STRING);
                protocol.writeString(struct.overrideLink);
                protocol.writeFieldEnd();
            }

            if (struct.searchable != null) {
                protocol.writeFieldBegin("searchable", 6, TType.STRING);
                protocol.writeString(struct.searchable);
                protocol.writeFieldEnd();
            }

            if (struct.contextMenuUrl != null) {
                // contextMenuUrl uses field id 33 rather than the next number in sequence; the
                // read switch must use the same id.
                protocol.writeFieldBegin("contextMenuUrl", 33, TType.STRING);
                protocol.writeString(struct.contextMenuUrl);
                protocol.writeFieldEnd();
            }

            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }


        @Override
        public EventChild2 read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();

            while (true) {
                FieldMetadata schemeField = protocol.readFieldBegin();
                if (schemeField.typeId == TType.STOP) {
                    break;
                }

                // Fields may arrive in any order. Each recognised id with string type sets the
                // builder, and anything else is skipped, so fields this reader does not know about
                // do not break it.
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
                        String title = protocol.readString();
                        builder.title(title);
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                case 3:
                    if (schemeField.typeId == TType.STRING) {
                        String subtitle = protocol.readString();
                        builder.subtitle(subtitle);
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                case 4:
                    if (schemeField.typeId == TType.STRING) {
                        String thumbnailId = protocol.readString();
                        builder.thumbnailId(thumbnailId);
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                case 5:
                    if (schemeField.typeId == TType.STRING) {
                        String overrideLink = protocol.readString();
                        builder.overrideLink(overrideLink);
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                case 6:
                    if (schemeField.typeId == TType.STRING) {
                        String searchable = protocol.readString();
                        builder.searchable(searchable);
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                // Matches the id 33 used when writing.
                case 33:
                    if (schemeField.typeId == TType.STRING) {
                        String contextMenuUrl = protocol.readString();
                        builder.contextMenuUrl(contextMenuUrl);
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                // Unknown ids are consumed with ProtocolUtil.skip so the stream stays aligned on
                // the next field header.
                default:
                    ProtocolUtil.skip(protocol, schemeField.typeId);
                    break;
                }

                protocol.readFieldEnd();
            }

            protocol.readStructEnd();

            // build() throws IllegalStateException when id or title did not arrive as strings;
            // missing optional fields simply stay null.
            return builder.build();
        }

        @Override
        public EventChild2 read(Protocol protocol) throws IOException {
            // Convenience overload with a fresh Builder; the two-argument form lets a caller pass
            // in a builder it supplies, for example one cleared with reset().
            return read(protocol, new Builder());
        }
    }

    public static final class Builder implements StructBuilder<EventChild2> {
        private String id;
        private String title;
        private String subtitle;
        private String thumbnailId;
        private String overrideLink;
        private String searchable;
        private String contextMenuUrl;

        public Builder() {
        }

        /**
         * Copies every field of an existing child, so a changed copy can be made by calling one
         * setter and then build().
         */
        public Builder(EventChild2 struct) {
            this.id = struct.id;
            this.title = struct.title;
            this.subtitle = struct.subtitle;
            this.thumbnailId = struct.thumbnailId;
            this.overrideLink = struct.overrideLink;
            this.searchable = struct.searchable;
            this.contextMenuUrl = struct.contextMenuUrl;
        }

        public Builder id(String id) {
            // Required setters reject null here, unlike the optional setters below, which accept
            // null to clear a value.
            Objects.requireNonNull(id, "Required field 'id' cannot be null");
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            Objects.requireNonNull(title, "Required field 'title' cannot be null");
            this.title = title;
            return this;
        }

        public Builder subtitle(String subtitle) {
            // Accepts null, which clears the field.
            this.subtitle = subtitle;
            return this;
        }

        public Builder thumbnailId(String thumbnailId) {
            this.thumbnailId = thumbnailId;
            return this;
        }

        public Builder overrideLink(String overrideLink) {
            this.overrideLink = overrideLink;
            return this;
        }

        /**
         * Is this child searchable ?
         */
        public Builder searchable(String searchable) {
            this.searchable = searchable;
            return this;
        }

        /**
         * Url for context-menu items.
         */
        public Builder contextMenuUrl(String contextMenuUrl) {
            this.contextMenuUrl = contextMenuUrl;
            return this;
        }


        @Override
        public EventChild2 build() {
            // Only the two required fields are checked; a builder with just id and title set is
            // enough to build.
            if (this.id == null) {
                throw new IllegalStateException("Required field 'id' is missing");
            }
            if (this.title == null) {
                throw new IllegalStateException("Required field 'title' is missing");
            }

            return new EventChild2(this);
        }

        @Override
        public void reset() {
            // Returns every field to null so the builder can be reused.
            this.id = null;
            this.title = null;
            this.subtitle = null;
            this.thumbnailId = null;
            this.overrideLink = null;
            this.searchable = null;
            this.contextMenuUrl = null;
        }
    }
}
