/*
 * Holds the dashboard configuration as an immutable value and moves it between two encodings:
 * Android Parcels for passing between components, and Thrift protocols through the nested adapter.
 * Values normally come from the Builder, whose build() rejects a missing plugin or banner list.
 * The adapter decodes a Thrift struct field by field into a Builder and encodes a struct back out,
 * dropping optional fields that are null. The Parcel path writes and reads all seven fields
 * positionally, so writeToParcel and the Parcel constructor must keep the same order.
 */
package org.valrivik.plugin.dashboard.thrift;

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

public final class DashboardConfigResponse implements Struct, Parcelable {
    /**
     * Passed to every Parcel.readValue call so that the classes of values stored in a parcel, such
     * as list elements, can be resolved when reading.
     */
    private static final ClassLoader CLASS_LOADER = DashboardConfigResponse.class.getClassLoader();

    /**
     * Lets Android rebuild instances from a parcel by calling the private Parcel constructor,
     * which reads fields in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<DashboardConfigResponse> CREATOR = new Parcelable.Creator<DashboardConfigResponse>() {
        @Override
        public DashboardConfigResponse createFromParcel(Parcel in) {
            return new DashboardConfigResponse(in);
        }

        @Override
        public DashboardConfigResponse[] newArray(int size) {
            return new DashboardConfigResponse[size];
        }
    };

    /**
     * Shared stateless Thrift codec; the instance write method and any external reader both go
     * through it.
     */
    public static final Adapter<DashboardConfigResponse, Builder> ADAPTER = new DashboardConfigResponseAdapter();

    /**
     * Required: build() refuses a null list, so a built instance always has one, possibly empty;
     * it is a read-only view over the list given to the Builder.
     */
    public final List<DashboardPluginData> plugins;

    public final List<DashboardBanner> banners;

    /**
     * Optional fields use boxed or reference types so that null can mean the field was absent on
     * the wire; the Thrift writer omits them when null.
     */
    public final Boolean showSettingsButton;

    public final String emergencyUrl;

    public final String searchUrl;

    public final String institutionLogoId;

    public final String institutionPhotoId;

    /**
     * Parcel values carry no field names, so each read here must line up with the matching write
     * in writeToParcel; reordering either side would hand a value to the wrong field or fail a
     * cast.
     */
    private DashboardConfigResponse(Parcel in) {
        this.plugins = (List<DashboardPluginData>) in.readValue(CLASS_LOADER);
        this.banners = (List<DashboardBanner>) in.readValue(CLASS_LOADER);
        this.showSettingsButton = (Boolean) in.readValue(CLASS_LOADER);
        this.emergencyUrl = (String) in.readValue(CLASS_LOADER);
        this.searchUrl = (String) in.readValue(CLASS_LOADER);
        this.institutionLogoId = (String) in.readValue(CLASS_LOADER);
        this.institutionPhotoId = (String) in.readValue(CLASS_LOADER);
    }

    private DashboardConfigResponse(Builder builder) {
        // The unmodifiableList wrapper is a view, not a copy, so later changes to the list held by
        // the caller still show through this field.
        this.plugins = Collections.unmodifiableList(builder.plugins);
        this.banners = Collections.unmodifiableList(builder.banners);
        this.showSettingsButton = builder.showSettingsButton;
        this.emergencyUrl = builder.emergencyUrl;
        this.searchUrl = builder.searchUrl;
        this.institutionLogoId = builder.institutionLogoId;
        this.institutionPhotoId = builder.institutionPhotoId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the exact order the Parcel constructor reads them back.
        dest.writeValue(this.plugins);
        dest.writeValue(this.banners);
        dest.writeValue(this.showSettingsButton);
        dest.writeValue(this.emergencyUrl);
        dest.writeValue(this.searchUrl);
        dest.writeValue(this.institutionLogoId);
        dest.writeValue(this.institutionPhotoId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DashboardConfigResponse)) return false;
        DashboardConfigResponse that = (DashboardConfigResponse) other;
        // The identity check on each optional field also covers both sides being null; lists
        // compare element by element under the List equals contract.
        return (this.plugins == that.plugins || this.plugins.equals(that.plugins))
             && (this.banners == that.banners || this.banners.equals(that.banners))
             && (this.showSettingsButton == that.showSettingsButton || (this.showSettingsButton != null && this.showSettingsButton.equals(that.showSettingsButton)))
             && (this.emergencyUrl == that.emergencyUrl || (this.emergencyUrl != null && this.emergencyUrl.equals(that.emergencyUrl)))
             && (this.searchUrl == that.searchUrl || (this.searchUrl != null && this.searchUrl.equals(that.searchUrl)))
             && (this.institutionLogoId == that.institutionLogoId || (this.institutionLogoId != null && this.institutionLogoId.equals(that.institutionLogoId)))
             && (this.institutionPhotoId == that.institutionPhotoId || (this.institutionPhotoId != null && this.institutionPhotoId.equals(that.institutionPhotoId)));
    }

    @Override
    public int hashCode() {
        // Each field's hash is XORed in and then multiplied, with int overflow simply wrapping;
        // null optional fields contribute 0. Equal structs give equal hashes because every field
        // used here is also compared in equals.
        int hashCode = 16777619;
        hashCode ^= this.plugins.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= this.banners.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.showSettingsButton == null ? 0 : this.showSettingsButton.hashCode());
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.emergencyUrl == null ? 0 : this.emergencyUrl.hashCode());
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.searchUrl == null ? 0 : this.searchUrl.hashCode());
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.institutionLogoId == null ? 0 : this.institutionLogoId.hashCode());
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.institutionPhotoId == null ? 0 : this.institutionPhotoId.hashCode());
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "DashboardConfigResponse{"
             + "plugins=" + plugins
             + ", banners=" + banners
             + ", showSettingsButton=" + showSettingsButton
             + ", emergencyUrl=" + emergencyUrl
             + ", searchUrl=" + searchUrl
             + ", institutionLogoId=" + institutionLogoId
             + ", institutionPhotoId=" + institutionPhotoId
             + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        // Thrift serialization lives entirely in the adapter; this only forwards to it.
        ADAPTER.write(protocol, this);
    }

    /**
     * Converts between this struct and a Thrift Protocol stream, using the field ids 1 to 7 as the
     * wire identifiers rather than the names.
     */
    private static final class DashboardConfigResponseAdapter implements Adapter<DashboardConfigResponse, Builder> {
        @Override
        public void write(Protocol protocol, DashboardConfigResponse struct) throws IOException {
            protocol.writeStructBegin("DashboardConfigResponse");
            protocol.writeFieldBegin("plugins", 1, TType.LIST);
            // A list is encoded as a header with element type and count, followed by each element
            // written by that element type's own adapter; an empty list still writes a header with
            // count 0.
            protocol.writeListBegin(TType.STRUCT, struct.plugins.size());
            for (DashboardPluginData item : struct.plugins) {
                DashboardPluginData.ADAPTER.write(protocol, item);
            }
            protocol.writeListEnd();
            protocol.writeFieldEnd();
            protocol.writeFieldBegin("banners", 2, TType.LIST);
            protocol.writeListBegin(TType.STRUCT, struct.banners.size());
            for (DashboardBanner item : struct.banners) {
                DashboardBanner.ADAPTER.write(protocol, item);
            }
            protocol.writeListEnd();
            protocol.writeFieldEnd();
            // Optional fields are written only when non-null, so a reader sees them as absent and
            // leaves its builder value untouched.
            if (struct.showSettingsButton != null) {
                protocol.writeFieldBegin("showSettingsButton", 3, TType.BOOL);
                protocol.writeBool(struct.showSettingsButton);
                protocol.writeFieldEnd();
            }
            if (struct.emergencyUrl != null) {
                protocol.writeFieldBegin("emergencyUrl", 4, TType.STRING);
                protocol.writeString(struct.emergencyUrl);
                protocol.writeFieldEnd();
            }
            // Field 7 is written between 4 and 5; the reader dispatches on the id, so this write
            // order has no effect on decoding.
            if (struct.searchUrl != null) {
                protocol.writeFieldBegin("searchUrl", 7, TType.STRING);
                protocol.writeString(struct.searchUrl);
                protocol.writeFieldEnd();
            }
            if (struct.institutionLogoId != null) {
                protocol.writeFieldBegin("institutionLogoId", 5, TType.STRING);
                protocol.writeString(struct.institutionLogoId);
                protocol.writeFieldEnd();
            }
            if (struct.institutionPhotoId != null) {
                protocol.writeFieldBegin("institutionPhotoId", 6, TType.STRING);
                protocol.writeString(struct.institutionPhotoId);
                protocol.writeFieldEnd();
            }
            // The stop marker is what ends the read loop on the receiving side.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public DashboardConfigResponse read(Protocol protocol) throws IOException {
            // Starts from an empty Builder, so any field missing from the input stays null and the
            // required lists fail in build().
            return read(protocol, new Builder());
        }

        @Override
        public DashboardConfigResponse read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // A STOP field type marks the end of the struct, and no field id follows it.
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.LIST) {
                            ListMetadata listMetadata = protocol.readListBegin();
                            // The count from the list header sizes the ArrayList up front; each
                            // element is then decoded in sequence from the same protocol.
                            final List<DashboardPluginData> list = new ArrayList<>(listMetadata.size);
                            for (int k = 0; k < listMetadata.size; k++) {
                                list.add(DashboardPluginData.ADAPTER.read(protocol));
                            }
                            protocol.readListEnd();
                            builder.plugins(list);
                        } else {
                            // A known id that arrives with an unexpected type is consumed and
                            // discarded, leaving the field unset; for example, plugins sent as a
                            // string leaves plugins null, and build() then throws.
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.LIST) {
                            ListMetadata listMetadata = protocol.readListBegin();
                            final List<DashboardBanner> list = new ArrayList<>(listMetadata.size);
                            for (int k = 0; k < listMetadata.size; k++) {
                                list.add(DashboardBanner.ADAPTER.read(protocol));
                            }
                            protocol.readListEnd();
                            builder.banners(list);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.BOOL) {
                            // The primitive from readBool is autoboxed, so a decoded flag is never
                            // null.
                            builder.showSettingsButton(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 4:
                        if (field.typeId == TType.STRING) {
                            builder.emergencyUrl(protocol.readString());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 7:
                        if (field.typeId == TType.STRING) {
                            builder.searchUrl(protocol.readString());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 5:
                        if (field.typeId == TType.STRING) {
                            builder.institutionLogoId(protocol.readString());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 6:
                        if (field.typeId == TType.STRING) {
                            builder.institutionPhotoId(protocol.readString());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        // Ids this struct does not know are skipped whole, so input carrying extra
                        // fields still decodes.
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                // Called after every field, whether it was decoded or skipped, to keep the
                // protocol's field framing balanced.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Throws IllegalStateException if the input lacked field 1 or 2 as a list.
            return builder.build();
        }
    }

    /**
     * Mutable staging area for a response; setters chain, and build() checks the two required
     * lists before creating the immutable struct.
     */
    public static final class Builder implements StructBuilder<DashboardConfigResponse> {
        private List<DashboardPluginData> plugins;

        private List<DashboardBanner> banners;

        private Boolean showSettingsButton;

        private String emergencyUrl;

        private String searchUrl;

        private String institutionLogoId;

        private String institutionPhotoId;

        public Builder() {
        }

        /**
         * Starts from an existing struct's values; the lists carried over are that struct's
         * read-only views, which build() wraps again.
         */
        public Builder(DashboardConfigResponse struct) {
            this.plugins = struct.plugins;
            this.banners = struct.banners;
            this.showSettingsButton = struct.showSettingsButton;
            this.emergencyUrl = struct.emergencyUrl;
            this.searchUrl = struct.searchUrl;
            this.institutionLogoId = struct.institutionLogoId;
            this.institutionPhotoId = struct.institutionPhotoId;
        }

        /**
         * Rejects null right away with NullPointerException, whereas a list that was simply never
         * set is reported later by build() as IllegalStateException.
         */
        public Builder plugins(List<DashboardPluginData> plugins) {
            if (plugins == null) {
                throw new NullPointerException("Required field 'plugins' cannot be null");
            }
            this.plugins = plugins;
            return this;
        }

        public Builder banners(List<DashboardBanner> banners) {
            if (banners == null) {
                throw new NullPointerException("Required field 'banners' cannot be null");
            }
            this.banners = banners;
            return this;
        }

        /**
         * Optional setters accept null, which clears the field and keeps it off the Thrift wire.
         */
        public Builder showSettingsButton(Boolean showSettingsButton) {
            this.showSettingsButton = showSettingsButton;
            return this;
        }

        public Builder emergencyUrl(String emergencyUrl) {
            this.emergencyUrl = emergencyUrl;
            return this;
        }

        public Builder searchUrl(String searchUrl) {
            this.searchUrl = searchUrl;
            return this;
        }

        public Builder institutionLogoId(String institutionLogoId) {
            this.institutionLogoId = institutionLogoId;
            return this;
        }

        public Builder institutionPhotoId(String institutionPhotoId) {
            this.institutionPhotoId = institutionPhotoId;
            return this;
        }

        @Override
        public DashboardConfigResponse build() {
            // Only the two lists are required; every optional field may be null in the result.
            if (this.plugins == null) {
                throw new IllegalStateException("Required field 'plugins' is missing");
            }
            if (this.banners == null) {
                throw new IllegalStateException("Required field 'banners' is missing");
            }
            return new DashboardConfigResponse(this);
        }

        @Override
        public void reset() {
            this.plugins = null;
            this.banners = null;
            this.showSettingsButton = null;
            this.emergencyUrl = null;
            this.searchUrl = null;
            this.institutionLogoId = null;
            this.institutionPhotoId = null;
        }
    }
}
