/*
 * An immutable record of six strings that can be serialized two ways: through a Thrifty Protocol
 * via ADAPTER, and through an Android Parcel via writeToParcel and CREATOR. Instances come only
 * from Builder.build(), which checks that id, title and url are set, or from the Parcel
 * constructor, which reads fields back in the order writeToParcel wrote them. On the Thrift path,
 * the adapter writes fields 1 to 6 by numeric id and omits null optional fields. Its read method
 * fills a Builder field by field and then calls build(). equals and hashCode both cover all six
 * fields, so entries can serve as map keys.
 */
package org.valrivik.plugin.directory.thrift;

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
 * An entry in the directory
 */
public final class DirectoryEntry implements Struct, Parcelable {
    /**
     * Passed to every Parcel.readValue call when unparcelling; the fields are all Strings, so the
     * loader matters only for the type tag readValue reads.
     */
    private static final ClassLoader CLASS_LOADER = DirectoryEntry.class.getClassLoader();

    /**
     * Entry's ID
     */
    public final String id;

    /**
     * Entry's title
     */
    public final String title;

    /**
     * URL to access entry's page
     */
    public final String url;

    /**
     * Sub-title
     */
    public final String subtitle;

    /**
     * Thumbnail ID
     */
    public final String thumbnailId;

    /**
     * URI from where to retrieve the thumbnail
     */
    public final String thumbnailUri;

    /**
     * Reached only from Builder.build(), after it has rejected a null id, title or url, so those
     * three fields are non-null on any entry built this way.
     */
    private DirectoryEntry(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.url = builder.url;
        this.subtitle = builder.subtitle;
        this.thumbnailId = builder.thumbnailId;
        this.thumbnailUri = builder.thumbnailUri;
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        // Delegates to the shared adapter, so the Thrift layout is defined in one place.
        ADAPTER.write(protocol, this);
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly;
        // reordering either side silently swaps field values. writeValue records a null marker, so
        // null optional fields come back as null.
        dest.writeValue(this.id);
        dest.writeValue(this.title);
        dest.writeValue(this.url);
        dest.writeValue(this.subtitle);
        dest.writeValue(this.thumbnailId);
        dest.writeValue(this.thumbnailUri);

    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Android finds this creator through the static field named CREATOR when it rebuilds a
     * DirectoryEntry from a Parcel.
     */
    public static final Parcelable.Creator<DirectoryEntry> CREATOR = new Parcelable.Creator<DirectoryEntry>() {

        public DirectoryEntry createFromParcel(Parcel in) {
            return new DirectoryEntry(in);
        }

        public DirectoryEntry[] newArray(int size) {
            return new DirectoryEntry[size];
        }

    };

    /**
     * Reads values in the same order as writeToParcel. It builds the entry directly and does not
     * pass through Builder.build().
     */
    private DirectoryEntry(Parcel in) {
        this.id = (String) in.readValue(CLASS_LOADER);
        this.title = (String) in.readValue(CLASS_LOADER);
        this.url = (String) in.readValue(CLASS_LOADER);
        this.subtitle = (String) in.readValue(CLASS_LOADER);
        this.thumbnailId = (String) in.readValue(CLASS_LOADER);
        this.thumbnailUri = (String) in.readValue(CLASS_LOADER);
    }

    /**
     * One shared adapter instance; it keeps no fields of its own, so every caller can use it.
     */
    public static final Adapter<DirectoryEntry, Builder> ADAPTER = new DirectoryEntryAdapter();

    private static final class DirectoryEntryAdapter implements Adapter<DirectoryEntry, Builder> {
        @Override
        public void write(Protocol protocol, DirectoryEntry struct) throws IOException {
            // Fields 1 to 3 are always written. Fields 4 to 6 are written only when non-null, so a
            // reader sees them as absent and its builder leaves them null. writeFieldStop marks
            // the end of the fields, which is what ends the read loop.
            protocol.writeStructBegin("DirectoryEntry");
            protocol.writeFieldBegin("id", 1, TType.STRING);
            protocol.writeString(struct.id);
            protocol.writeFieldEnd();
            protocol.writeFieldBegin("title", 2, TType.STRING);
            protocol.writeString(struct.title);
            protocol.writeFieldEnd();
            protocol.writeFieldBegin("url", 3, TType.STRING);
            protocol.writeString(struct.url);
            protocol.writeFieldEnd();
            if (struct.subtitle != null) {
                protocol.writeFieldBegin("subtitle", 4, TType.STRING);
                protocol.writeString(struct.subtitle);
                protocol.writeFieldEnd();
            }
            if (struct.thumbnailId != null) {
                protocol.writeFieldBegin("thumbnailId", 5, TType.STRING);
                protocol.writeString(struct.thumbnailId);
                protocol.writeFieldEnd();
            }
            if (struct.thumbnailUri != null) {
                protocol.writeFieldBegin("thumbnailUri", 6, TType.STRING);
                protocol.writeString(struct.thumbnailUri);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public DirectoryEntry read(Protocol protocol, Builder builder) throws IOException {
            // Fields are matched by id, not position, so they may arrive in any order. If the same
            // id appears twice, the later value overwrites the earlier one in the builder.
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // A STOP field carries no id or value, so the loop exits before the switch and
                // before readFieldEnd.
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1: {
                        // If field 1 arrives with a type other than STRING, its value is skipped
                        // rather than cast, so id stays unset and build() later reports it as
                        // missing.
                        if (field.typeId == TType.STRING) {
                            String id = protocol.readString();
                            builder.id(id);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 2: {
                        if (field.typeId == TType.STRING) {
                            String title = protocol.readString();
                            builder.title(title);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 3: {
                        if (field.typeId == TType.STRING) {
                            String url = protocol.readString();
                            builder.url(url);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 4: {
                        if (field.typeId == TType.STRING) {
                            String subtitle = protocol.readString();
                            builder.subtitle(subtitle);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 5: {
                        if (field.typeId == TType.STRING) {
                            String thumbnailId = protocol.readString();
                            builder.thumbnailId(thumbnailId);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 6: {
                        if (field.typeId == TType.STRING) {
                            String thumbnailUri = protocol.readString();
                            builder.thumbnailUri(thumbnailUri);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    default: {
                        // Ids other than 1 to 6 are skipped, together with their whole value,
                        // instead of causing an error.
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                    }
                }
                // Called after every field, including skipped ones, to keep the begin and end
                // calls paired.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Throws IllegalStateException if the input lacked a string for field 1, 2 or 3. For
            // example, input holding only ids 1 and 3 fails with the title message.
            return builder.build();
        }

        @Override
        public DirectoryEntry read(Protocol protocol) throws IOException {
            // Uses a fresh Builder on each call, so no values leak from one read into the next.
            return read(protocol, new Builder());
        }
    }

    /**
     * A mutable counterpart of DirectoryEntry. Each setter returns this so calls can be chained,
     * and build() produces the immutable entry.
     */
    public static final class Builder implements StructBuilder<DirectoryEntry> {
        private String id;

        private String title;

        private String url;

        private String subtitle;

        private String thumbnailId;

        private String thumbnailUri;

        public Builder() {
        }

        /**
         * Copies every field of an existing entry so a caller can change a few fields and build a
         * new entry.
         */
        public Builder(DirectoryEntry struct) {
            this.id = struct.id;
            this.title = struct.title;
            this.url = struct.url;
            this.subtitle = struct.subtitle;
            this.thumbnailId = struct.thumbnailId;
            this.thumbnailUri = struct.thumbnailUri;
        }

        @Override
        public void reset() {
            this.id = null;
            this.title = null;
            this.url = null;
            this.subtitle = null;
            this.thumbnailId = null;
            this.thumbnailUri = null;
        }

        /**
         * Entry's ID
         */
        public Builder id(String id) {
            // Throws NullPointerException at once with this message, so a required field can never
            // be cleared through its setter.
            Objects.requireNonNull(id, "Required field 'id' cannot be null");
            this.id = id;
            return this;
        }

        /**
         * Entry's title
         */
        public Builder title(String title) {
            Objects.requireNonNull(title, "Required field 'title' cannot be null");
            this.title = title;
            return this;
        }

        /**
         * URL to access entry's page
         */
        public Builder url(String url) {
            Objects.requireNonNull(url, "Required field 'url' cannot be null");
            this.url = url;
            return this;
        }

        /**
         * Sub-title
         */
        public Builder subtitle(String subtitle) {
            // Null is accepted and clears the field; the adapter then leaves field 4 out of the
            // output.
            this.subtitle = subtitle;
            return this;
        }

        /**
         * Thumbnail ID
         */
        public Builder thumbnailId(String thumbnailId) {
            this.thumbnailId = thumbnailId;
            return this;
        }

        /**
         * URI from where to retrieve the thumbnail
         */
        public Builder thumbnailUri(String thumbnailUri) {
            this.thumbnailUri = thumbnailUri;
            return this;
        }

        @Override
        public DirectoryEntry build() {
            // The checks run in the order id, title, url, so when several fields are missing only
            // the first is reported.
            if (this.id == null) {
                throw new IllegalStateException("Required field 'id' is missing");
            }
            if (this.title == null) {
                throw new IllegalStateException("Required field 'title' is missing");
            }
            if (this.url == null) {
                throw new IllegalStateException("Required field 'url' is missing");
            }
            // The builder stays usable afterwards, and calling build() again yields another equal
            // entry.
            return new DirectoryEntry(this);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Same reference is equal; null or a non-DirectoryEntry is not. The class is final, so
        // instanceof cannot match a subclass.
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DirectoryEntry)) return false;
        DirectoryEntry o = (DirectoryEntry) other;
        // The required fields are compared with equals() directly, relying on them being non-null.
        // Each optional field matches when both sides hold the same reference (including both
        // null) or when this side is non-null and equal to the other.
        return (this.id == o.id || this.id.equals(o.id))
            && (this.title == o.title || this.title.equals(o.title))
            && (this.url == o.url || this.url.equals(o.url))
            && (this.subtitle == o.subtitle || (this.subtitle != null && this.subtitle.equals(o.subtitle)))
            && (this.thumbnailId == o.thumbnailId || (this.thumbnailId != null && this.thumbnailId.equals(o.thumbnailId)))
            && (this.thumbnailUri == o.thumbnailUri || (this.thumbnailUri != null && this.thumbnailUri.equals(o.thumbnailUri)));
    }

    @Override
    public int hashCode() {
        // Each field's hash is XORed in and then multiplied, with int overflow wrapping as Java
        // defines it. A null optional field adds 0, but the multiply still runs, so each field's
        // position changes the result. For example, swapping the title and url values usually
        // changes the hash.
        int h = 0x1000193;
        h ^= this.id.hashCode();
        h *= 0x811c9dc5;
        h ^= this.title.hashCode();
        h *= 0x811c9dc5;
        h ^= this.url.hashCode();
        h *= 0x811c9dc5;
        // Null maps to 0 here to match equals, where two null subtitles count as equal.
        h ^= (this.subtitle == null ? 0 : this.subtitle.hashCode());
        h *= 0x811c9dc5;
        h ^= (this.thumbnailId == null ? 0 : this.thumbnailId.hashCode());
        h *= 0x811c9dc5;
        h ^= (this.thumbnailUri == null ? 0 : this.thumbnailUri.hashCode());
        h *= 0x811c9dc5;
        return h;
    }

    @Override
    public String toString() {
        // String concatenation prints absent optional fields as "null", for example subtitle=null.
        return "DirectoryEntry{"
            + "id=" + id
            + ", "
            + "title=" + title
            + ", "
            + "url=" + url
            + ", "
            + "subtitle=" + subtitle
            + ", "
            + "thumbnailId=" + thumbnailId
            + ", "
            + "thumbnailUri=" + thumbnailUri
            + "}";
    }
}
