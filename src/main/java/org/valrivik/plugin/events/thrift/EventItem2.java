/*
 * Defines an immutable event record that can be sent in two ways: as a Thrift struct through a
 * Thrifty Protocol, and as an Android Parcelable between components. Instances are made by
 * Builder, which rejects a missing id, details, childrenPools or childrenConfig, or by the private
 * Parcel constructor used by CREATOR. The nested adapter writes each set field under its numeric
 * Thrift id, and reads fields in any order back into a Builder. writeToParcel and the Parcel
 * constructor must handle the eighteen fields in the same order, because a Parcel carries no field
 * names.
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
 * Four fields are required: id, details, childrenPools and childrenConfig. All others may be null,
 * and a null optional field is left out of the Thrift output rather than written as an empty
 * value.
 */
public final class EventItem2 implements Struct, Parcelable {
    /**
     * Shared, stateless codec for this type; write(Protocol) and nested structs that hold an
     * EventItem2 reach the wire format through it.
     */
    public static final Adapter<EventItem2, Builder> ADAPTER = new EventItem2Adapter();
    
    /**
     * Required; Thrift field 1, type STRING. Builder refuses null here, and equals and hashCode
     * call methods on it without a null check.
     */
    public final String id;
    
    public final String title;
    
    /**
     * Optional, Thrift field 19. The writer emits it between fields 2 and 3 because it follows
     * declaration order, not id order.
     */
    public final String barTitle;
    
    public final String subtitle;
    
    public final String thumbnailId;
    
    public final EventThumbnailConfig2 thumbnailConfig;
    
    public final String pictureId;
    
    public final String htmlBody;
    
    public final Boolean allowMarkFavorite;
    
    public final String syncWithCalendarUrl;
    
    public final Boolean allowReordering;
    
    /**
     * Optional, Thrift field 33; searchUrl below is field 34.
     */
    public final String contextMenuUrl;
    
    public final String searchUrl;
    
    /**
     * Required; Thrift field 14, a list of structs. It is always written, even when empty, so a
     * reader always sees the field.
     */
    public final List<EventItemDetails2> details;
    
    /**
     * Required; Thrift field 21, a list of structs that is always written, like details.
     */
    public final List<EventChild2> childrenPools;
    
    /**
     * Required; Thrift field 22, a single nested struct that is always written.
     */
    public final EventChildConfig2 childrenConfig;
    
    /**
     * Optional, Thrift field 24, type I64. Null means the value is absent and is not written;
     * reminderLimitInSeconds below is handled the same way as field 25.
     */
    public final Long scheduledReminderInSeconds;
    
    public final Long reminderLimitInSeconds;
    
    /**
     * Copies the builder's values. Only Builder.build() calls this, after it has checked the four
     * required fields, so none of them is null here.
     */
    private EventItem2(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.barTitle = builder.barTitle;
        this.subtitle = builder.subtitle;
        this.thumbnailId = builder.thumbnailId;
        this.thumbnailConfig = builder.thumbnailConfig;
        this.pictureId = builder.pictureId;
        this.htmlBody = builder.htmlBody;
        this.allowMarkFavorite = builder.allowMarkFavorite;
        this.syncWithCalendarUrl = builder.syncWithCalendarUrl;
        this.allowReordering = builder.allowReordering;
        this.contextMenuUrl = builder.contextMenuUrl;
        this.searchUrl = builder.searchUrl;
        // Wraps both lists in read-only views, so callers cannot add or remove elements through
        // this object. The view reads through to the builder's list, so a list passed to the
        // builder and changed afterwards also changes here.
        this.details = Collections.unmodifiableList(builder.details);
        this.childrenPools = Collections.unmodifiableList(builder.childrenPools);
        this.childrenConfig = builder.childrenConfig;
        this.scheduledReminderInSeconds = builder.scheduledReminderInSeconds;
        this.reminderLimitInSeconds = builder.reminderLimitInSeconds;
    }
    
    /**
     * Compares every one of the eighteen fields. Lists are equal only with the same elements in
     * the same order, so swapping two details makes two items unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof EventItem2)) {
            return false;
        }
        EventItem2 that = (EventItem2) other;
        // For an optional field, == is true when both sides are null or share one reference;
        // otherwise equals decides. Two separately boxed Long values of 300 are different
        // references but still equal. Required fields call equals without a null guard because
        // build() never leaves them null.
        return (this.id == that.id || this.id.equals(that.id))
            && (this.title == that.title || (this.title != null && this.title.equals(that.title)))
            && (this.barTitle == that.barTitle || (this.barTitle != null && this.barTitle.equals(that.barTitle)))
            && (this.subtitle == that.subtitle || (this.subtitle != null && this.subtitle.equals(that.subtitle)))
            && (this.thumbnailId == that.thumbnailId || (this.thumbnailId != null && this.thumbnailId.equals(that.thumbnailId)))
            && (this.thumbnailConfig == that.thumbnailConfig || (this.thumbnailConfig != null && this.thumbnailConfig.equals(that.thumbnailConfig)))
            && (this.pictureId == that.pictureId || (this.pictureId != null && this.pictureId.equals(that.pictureId)))
            && (this.htmlBody == that.htmlBody || (this.htmlBody != null && this.htmlBody.equals(that.htmlBody)))
            && (this.allowMarkFavorite == that.allowMarkFavorite || (this.allowMarkFavorite != null && this.allowMarkFavorite.equals(that.allowMarkFavorite)))
            && (this.syncWithCalendarUrl == that.syncWithCalendarUrl || (this.syncWithCalendarUrl != null && this.syncWithCalendarUrl.equals(that.syncWithCalendarUrl)))
            && (this.allowReordering == that.allowReordering || (this.allowReordering != null && this.allowReordering.equals(that.allowReordering)))
            && (this.contextMenuUrl == that.contextMenuUrl || (this.contextMenuUrl != null && this.contextMenuUrl.equals(that.contextMenuUrl)))
            && (this.searchUrl == that.searchUrl || (this.searchUrl != null && this.searchUrl.equals(that.searchUrl)))
            && (this.details == that.details || this.details.equals(that.details))
            && (this.childrenPools == that.childrenPools || this.childrenPools.equals(that.childrenPools))
            && (this.childrenConfig == that.childrenConfig || this.childrenConfig.equals(that.childrenConfig))
            && (this.scheduledReminderInSeconds == that.scheduledReminderInSeconds || (this.scheduledReminderInSeconds != null && this.scheduledReminderInSeconds.equals(that.scheduledReminderInSeconds)))
            && (this.reminderLimitInSeconds == that.reminderLimitInSeconds || (this.reminderLimitInSeconds != null && this.reminderLimitInSeconds.equals(that.reminderLimitInSeconds)));
    }
    
    /**
     * Folds every field into one int, in declaration order, by XOR followed by multiplication. The
     * steps multiply in turn, so the same two strings placed in title and subtitle give a
     * different hash when swapped. Any field that takes part in equals must also be folded in
     * here.
     */
    @Override
    public int hashCode() {
        int hashCode = 16777619;
        // With an id of "a", whose hashCode is 97, the XOR gives 16777619 ^ 97 = 16777714 before
        // the first multiplication. That multiplication, like every later one, wraps silently on
        // int overflow.
        hashCode ^= id.hashCode();
        hashCode *= 0x811c9dc5;
        // A null optional field adds 0 to the XOR, so only the multiplication that follows changes
        // the hash for that step.
        hashCode ^= (title == null) ? 0 : title.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (barTitle == null) ? 0 : barTitle.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (subtitle == null) ? 0 : subtitle.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (thumbnailId == null) ? 0 : thumbnailId.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (thumbnailConfig == null) ? 0 : thumbnailConfig.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (pictureId == null) ? 0 : pictureId.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (htmlBody == null) ? 0 : htmlBody.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (allowMarkFavorite == null) ? 0 : allowMarkFavorite.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (syncWithCalendarUrl == null) ? 0 : syncWithCalendarUrl.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (allowReordering == null) ? 0 : allowReordering.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (contextMenuUrl == null) ? 0 : contextMenuUrl.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (searchUrl == null) ? 0 : searchUrl.hashCode();
        hashCode *= 0x811c9dc5;
        // The list's hashCode is built from its elements in order, so this stays consistent with
        // the element-wise list check in equals.
        hashCode ^= details.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= childrenPools.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= childrenConfig.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (scheduledReminderInSeconds == null) ? 0 : scheduledReminderInSeconds.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (reminderLimitInSeconds == null) ? 0 : reminderLimitInSeconds.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }
    
    /**
     * Prints every field, including the full htmlBody and each list element's own toString, so the
     * output can be long.
     */
    @Override
    public String toString() {
        return "EventItem2{"
            + "id=" + id
            + ", title=" + title
            + ", barTitle=" + barTitle
            + ", subtitle=" + subtitle
            + ", thumbnailId=" + thumbnailId
            + ", thumbnailConfig=" + thumbnailConfig
            + ", pictureId=" + pictureId
            + ", htmlBody=" + htmlBody
            + ", allowMarkFavorite=" + allowMarkFavorite
            + ", syncWithCalendarUrl=" + syncWithCalendarUrl
            + ", allowReordering=" + allowReordering
            + ", contextMenuUrl=" + contextMenuUrl
            + ", searchUrl=" + searchUrl
            + ", details=" + details
            + ", childrenPools=" + childrenPools
            + ", childrenConfig=" + childrenConfig
            + ", scheduledReminderInSeconds=" + scheduledReminderInSeconds
            + ", reminderLimitInSeconds=" + reminderLimitInSeconds
            + "}";
    }
    
    /**
     * Hands off to the shared adapter, so the Thrift format is defined in one place.
     */
    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }
    
    /**
     * Stateless, so the single ADAPTER instance can serve any number of callers. Writing and
     * reading must agree on each field's numeric id and type; the names passed to writeFieldBegin
     * are not used when reading.
     */
    private static final class EventItem2Adapter implements Adapter<EventItem2, Builder> {
        @Override
        public void write(Protocol protocol, EventItem2 struct) throws IOException {
            // The four required fields are written with no null check. Every optional field is
            // wrapped in an if, so a null value leaves no trace in the stream.
            protocol.writeStructBegin("EventItem2");
            
            // Required id first, as field 1 of type STRING.
            protocol.writeFieldBegin("id", 1, TType.STRING);
            protocol.writeString(struct.id);
            protocol.writeFieldEnd();
            if (struct.title != null) {
                protocol.writeFieldBegin("title", 2, TType.STRING);
                protocol.writeString(struct.title);
                protocol.writeFieldEnd();
            }
            if (struct.barTitle != null) {
                // Field 19 comes before field 3 in the stream. Readers match on the id, so this
                // order has no effect on decoding.
                protocol.writeFieldBegin("barTitle", 19, TType.STRING);
                protocol.writeString(struct.barTitle);
                protocol.writeFieldEnd();
            }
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
            if (struct.thumbnailConfig != null) {
                // Nested struct: its own adapter writes its fields and their stop marker inside
                // this field.
                protocol.writeFieldBegin("thumbnailConfig", 5, TType.STRUCT);
                EventThumbnailConfig2.ADAPTER.write(protocol, struct.thumbnailConfig);
                protocol.writeFieldEnd();
            }
            if (struct.pictureId != null) {
                protocol.writeFieldBegin("pictureId", 6, TType.STRING);
                protocol.writeString(struct.pictureId);
                protocol.writeFieldEnd();
            }
            if (struct.htmlBody != null) {
                protocol.writeFieldBegin("htmlBody", 7, TType.STRING);
                protocol.writeString(struct.htmlBody);
                protocol.writeFieldEnd();
            }
            // Boolean is unboxed by writeBool. This only runs inside the null check, so it cannot
            // fail on a missing value.
            if (struct.allowMarkFavorite != null) {
                protocol.writeFieldBegin("allowMarkFavorite", 8, TType.BOOL);
                protocol.writeBool(struct.allowMarkFavorite);
                protocol.writeFieldEnd();
            }
            if (struct.syncWithCalendarUrl != null) {
                protocol.writeFieldBegin("syncWithCalendarUrl", 10, TType.STRING);
                protocol.writeString(struct.syncWithCalendarUrl);
                protocol.writeFieldEnd();
            }
            if (struct.allowReordering != null) {
                protocol.writeFieldBegin("allowReordering", 11, TType.BOOL);
                protocol.writeBool(struct.allowReordering);
                protocol.writeFieldEnd();
            }
            if (struct.contextMenuUrl != null) {
                protocol.writeFieldBegin("contextMenuUrl", 33, TType.STRING);
                protocol.writeString(struct.contextMenuUrl);
                protocol.writeFieldEnd();
            }
            if (struct.searchUrl != null) {
                protocol.writeFieldBegin("searchUrl", 34, TType.STRING);
                protocol.writeString(struct.searchUrl);
                protocol.writeFieldEnd();
            }
            // Each list is written as a header giving the element type and count, then each
            // element through its adapter. An empty list writes a count of 0 and no elements.
            protocol.writeFieldBegin("details", 14, TType.LIST);
            protocol.writeListBegin(TType.STRUCT, struct.details.size());
            for (EventItemDetails2 _item : struct.details) {
                EventItemDetails2.ADAPTER.write(protocol, _item);
            }
            protocol.writeListEnd();
            protocol.writeFieldEnd();
            // Written the same way as details, under field 21.
            protocol.writeFieldBegin("childrenPools", 21, TType.LIST);
            protocol.writeListBegin(TType.STRUCT, struct.childrenPools.size());
            for (EventChild2 _item : struct.childrenPools) {
                EventChild2.ADAPTER.write(protocol, _item);
            }
            protocol.writeListEnd();
            protocol.writeFieldEnd();
            // Required nested struct, written with no null check. EventChildConfig2's adapter
            // writes its content.
            protocol.writeFieldBegin("childrenConfig", 22, TType.STRUCT);
            EventChildConfig2.ADAPTER.write(protocol, struct.childrenConfig);
            protocol.writeFieldEnd();
            // The last two optional fields are I64 values, unboxed from Long inside the null
            // check.
            if (struct.scheduledReminderInSeconds != null) {
                protocol.writeFieldBegin("scheduledReminderInSeconds", 24, TType.I64);
                protocol.writeI64(struct.scheduledReminderInSeconds);
                protocol.writeFieldEnd();
            }
            if (struct.reminderLimitInSeconds != null) {
                protocol.writeFieldBegin("reminderLimitInSeconds", 25, TType.I64);
                protocol.writeI64(struct.reminderLimitInSeconds);
                protocol.writeFieldEnd();
            }
            // The stop marker is what ends the reader's field loop; without it, read would go on
            // consuming whatever bytes follow.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
        
        /**
         * Fills the given builder from the stream and returns builder.build(). The builder is not
         * reset first, so a value it already holds stays in place when the stream lacks that
         * field. If the stream lacks id, details, childrenPools or childrenConfig and the builder
         * does not already hold them, build() throws IllegalStateException.
         */
        @Override
        public EventItem2 read(Protocol protocol, Builder builder) throws IOException {
            // Declared once and reused by both list cases, since only one field is decoded at a
            // time.
            ListMetadata listMetadata;
            
            protocol.readStructBegin();
            while (true) {
                // Reads field headers until STOP. Fields may arrive in any order, and a repeated
                // id overwrites the value set earlier.
                FieldMetadata fieldMeta = protocol.readFieldBegin();
                if (fieldMeta.typeId == TType.STOP) {
                    break;
                }
                // The field is picked by numeric id. Each known id is decoded only when the wire
                // type matches the expected one; otherwise the value is skipped, so the stream
                // stays aligned on the next field header.
                switch (fieldMeta.fieldId) {
                    // Field 1. An id sent as, for example, an I32 is skipped, and build() then
                    // throws because id stays unset.
                    case 1: {
                        if (fieldMeta.typeId == TType.STRING) {
                            String id = protocol.readString();
                            builder.id(id);
                        } else {
                            // ProtocolUtil.skip reads and drops one value of the given type,
                            // including any nested content, without keeping it.
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    case 2: {
                        if (fieldMeta.typeId == TType.STRING) {
                            String title = protocol.readString();
                            builder.title(title);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    // Field 19 is matched here, after case 2, in the same order the writer uses;
                    // case order in a switch does not affect which case is chosen.
                    case 19: {
                        if (fieldMeta.typeId == TType.STRING) {
                            String barTitle = protocol.readString();
                            builder.barTitle(barTitle);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    case 3: {
                        if (fieldMeta.typeId == TType.STRING) {
                            String subtitle = protocol.readString();
                            builder.subtitle(subtitle);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    case 4: {
                        if (fieldMeta.typeId == TType.STRING) {
                            String thumbnailId = protocol.readString();
                            builder.thumbnailId(thumbnailId);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    case 5: {
                        // The nested adapter reads the whole sub-struct up to its own stop marker
                        // and returns it built.
                        if (fieldMeta.typeId == TType.STRUCT) {
                            EventThumbnailConfig2 thumbnailConfig = EventThumbnailConfig2.ADAPTER.read(protocol);
                            builder.thumbnailConfig(thumbnailConfig);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    case 6: {
                        if (fieldMeta.typeId == TType.STRING) {
                            String pictureId = protocol.readString();
                            builder.pictureId(pictureId);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    case 7: {
                        if (fieldMeta.typeId == TType.STRING) {
                            String htmlBody = protocol.readString();
                            builder.htmlBody(htmlBody);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    // Field 8 must arrive as BOOL. The primitive read here is boxed to Boolean by
                    // the builder setter.
                    case 8: {
                        if (fieldMeta.typeId == TType.BOOL) {
                            boolean allowMarkFavorite = protocol.readBool();
                            builder.allowMarkFavorite(allowMarkFavorite);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    case 10: {
                        if (fieldMeta.typeId == TType.STRING) {
                            String syncWithCalendarUrl = protocol.readString();
                            builder.syncWithCalendarUrl(syncWithCalendarUrl);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    case 11: {
                        if (fieldMeta.typeId == TType.BOOL) {
                            boolean allowReordering = protocol.readBool();
                            builder.allowReordering(allowReordering);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    case 33: {
                        if (fieldMeta.typeId == TType.STRING) {
                            String contextMenuUrl = protocol.readString();
                            builder.contextMenuUrl(contextMenuUrl);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    case 34: {
                        if (fieldMeta.typeId == TType.STRING) {
                            String searchUrl = protocol.readString();
                            builder.searchUrl(searchUrl);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    // Field 14: reads the list header, then exactly size elements, each through
                    // the element adapter.
                    case 14: {
                        if (fieldMeta.typeId == TType.LIST) {
                            // The header also gives the element type, but it is not checked here.
                            // Each element is read as EventItemDetails2 whatever the header says.
                            listMetadata = protocol.readListBegin();
                            // Presized to the declared count, so adding elements never needs to
                            // grow the list.
                            List<EventItemDetails2> details = new ArrayList<>(listMetadata.size);
                            for (int _i = 0; _i < listMetadata.size; _i++) {
                                EventItemDetails2 _item = EventItemDetails2.ADAPTER.read(protocol);
                                details.add(_item);
                            }
                            // Must come after the element loop so the protocol closes the list
                            // before the next field header is read.
                            protocol.readListEnd();
                            builder.details(details);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    // Field 21 follows the same list steps as field 14, with EventChild2 elements.
                    case 21: {
                        if (fieldMeta.typeId == TType.LIST) {
                            listMetadata = protocol.readListBegin();
                            List<EventChild2> childrenPools = new ArrayList<>(listMetadata.size);
                            for (int _i = 0; _i < listMetadata.size; _i++) {
                                EventChild2 _item = EventChild2.ADAPTER.read(protocol);
                                childrenPools.add(_item);
                            }
                            protocol.readListEnd();
                            builder.childrenPools(childrenPools);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    // Field 22 must be a STRUCT. Any other type is skipped, and the required check
                    // in build() then fails.
                    case 22: {
                        if (fieldMeta.typeId == TType.STRUCT) {
                            EventChildConfig2 childrenConfig = EventChildConfig2.ADAPTER.read(protocol);
                            builder.childrenConfig(childrenConfig);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    // Fields 24 and 25 must be I64. Each primitive long is boxed to Long by its
                    // setter.
                    case 24: {
                        if (fieldMeta.typeId == TType.I64) {
                            long scheduledReminderInSeconds = protocol.readI64();
                            builder.scheduledReminderInSeconds(scheduledReminderInSeconds);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    case 25: {
                        if (fieldMeta.typeId == TType.I64) {
                            long reminderLimitInSeconds = protocol.readI64();
                            builder.reminderLimitInSeconds(reminderLimitInSeconds);
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    }
                    // Unknown ids are skipped, not rejected, so input that carries extra fields
                    // still decodes.
                    default: {
                        ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        break;
                    }
                }
                // Called after every field, whether it was decoded or skipped, so begin and end
                // calls stay paired.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Required-field checks happen here, after the whole struct has been read.
            return builder.build();
        }
        
        /**
         * Convenience form that starts each read from an empty Builder.
         */
        @Override
        public EventItem2 read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }
    }
    
    /**
     * Mutable, reusable collector for EventItem2 values. Each setter returns this, so calls can be
     * chained. Setters for the four required fields throw NullPointerException on null; all other
     * setters accept null to clear a value.
     */
    public static final class Builder implements StructBuilder<EventItem2> {
        private String id;
        
        private String title;
        
        private String barTitle;
        
        private String subtitle;
        
        private String thumbnailId;
        
        private EventThumbnailConfig2 thumbnailConfig;
        
        private String pictureId;
        
        private String htmlBody;
        
        private Boolean allowMarkFavorite;
        
        private String syncWithCalendarUrl;
        
        private Boolean allowReordering;
        
        private String contextMenuUrl;
        
        private String searchUrl;
        
        private List<EventItemDetails2> details;
        
        private List<EventChild2> childrenPools;
        
        private EventChildConfig2 childrenConfig;
        
        private Long scheduledReminderInSeconds;
        
        private Long reminderLimitInSeconds;
        
        /**
         * Starts with every field null, so id, details, childrenPools and childrenConfig must all
         * be set before build().
         */
        public Builder() {
        }
        
        /**
         * Copies every field from an existing instance so that a few can be changed before
         * building again. Nested structs and lists are shared by reference, not copied.
         */
        public Builder(EventItem2 struct) {
            this.id = struct.id;
            this.title = struct.title;
            this.barTitle = struct.barTitle;
            this.subtitle = struct.subtitle;
            this.thumbnailId = struct.thumbnailId;
            this.thumbnailConfig = struct.thumbnailConfig;
            this.pictureId = struct.pictureId;
            this.htmlBody = struct.htmlBody;
            this.allowMarkFavorite = struct.allowMarkFavorite;
            this.syncWithCalendarUrl = struct.syncWithCalendarUrl;
            this.allowReordering = struct.allowReordering;
            this.contextMenuUrl = struct.contextMenuUrl;
            this.searchUrl = struct.searchUrl;
            // These are the instance's read-only list views; to change elements, pass a new list
            // through details() or childrenPools(), since build() wraps whatever list is held.
            this.details = struct.details;
            this.childrenPools = struct.childrenPools;
            this.childrenConfig = struct.childrenConfig;
            this.scheduledReminderInSeconds = struct.scheduledReminderInSeconds;
            this.reminderLimitInSeconds = struct.reminderLimitInSeconds;
        }
        
        /**
         * Rejects null at once with NullPointerException, so a required field cannot be cleared
         * through its setter; reset() is the only way back to null.
         */
        public Builder id(String id) {
            if (id == null) {
                throw new NullPointerException("Required field 'id' cannot be null");
            }
            this.id = id;
            return this;
        }
        
        public Builder title(String title) {
            this.title = title;
            return this;
        }
        
        public Builder barTitle(String barTitle) {
            this.barTitle = barTitle;
            return this;
        }
        
        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }
        
        public Builder thumbnailId(String thumbnailId) {
            this.thumbnailId = thumbnailId;
            return this;
        }
        
        public Builder thumbnailConfig(EventThumbnailConfig2 thumbnailConfig) {
            this.thumbnailConfig = thumbnailConfig;
            return this;
        }
        
        public Builder pictureId(String pictureId) {
            this.pictureId = pictureId;
            return this;
        }
        
        public Builder htmlBody(String htmlBody) {
            this.htmlBody = htmlBody;
            return this;
        }
        
        public Builder allowMarkFavorite(Boolean allowMarkFavorite) {
            this.allowMarkFavorite = allowMarkFavorite;
            return this;
        }
        
        public Builder syncWithCalendarUrl(String syncWithCalendarUrl) {
            this.syncWithCalendarUrl = syncWithCalendarUrl;
            return this;
        }
        
        public Builder allowReordering(Boolean allowReordering) {
            this.allowReordering = allowReordering;
            return this;
        }
        
        public Builder contextMenuUrl(String contextMenuUrl) {
            this.contextMenuUrl = contextMenuUrl;
            return this;
        }
        
        public Builder searchUrl(String searchUrl) {
            this.searchUrl = searchUrl;
            return this;
        }
        
        /**
         * Requires a non-null list; an empty list is accepted. The list is kept by reference, not
         * copied.
         */
        public Builder details(List<EventItemDetails2> details) {
            if (details == null) {
                throw new NullPointerException("Required field 'details' cannot be null");
            }
            this.details = details;
            return this;
        }
        
        public Builder childrenPools(List<EventChild2> childrenPools) {
            if (childrenPools == null) {
                throw new NullPointerException("Required field 'childrenPools' cannot be null");
            }
            this.childrenPools = childrenPools;
            return this;
        }
        
        /**
         * Required nested struct; null is rejected here, and build() checks again in case the
         * setter was never called.
         */
        public Builder childrenConfig(EventChildConfig2 childrenConfig) {
            if (childrenConfig == null) {
                throw new NullPointerException("Required field 'childrenConfig' cannot be null");
            }
            this.childrenConfig = childrenConfig;
            return this;
        }
        
        public Builder scheduledReminderInSeconds(Long scheduledReminderInSeconds) {
            this.scheduledReminderInSeconds = scheduledReminderInSeconds;
            return this;
        }
        
        public Builder reminderLimitInSeconds(Long reminderLimitInSeconds) {
            this.reminderLimitInSeconds = reminderLimitInSeconds;
            return this;
        }
        
        /**
         * Checks the required fields in a fixed order and reports only the first one missing. A
         * builder with only id set fails with "Required field 'details' is missing".
         */
        @Override
        public EventItem2 build() {
            if (this.id == null) {
                throw new IllegalStateException("Required field 'id' is missing");
            }
            if (this.details == null) {
                throw new IllegalStateException("Required field 'details' is missing");
            }
            if (this.childrenPools == null) {
                throw new IllegalStateException("Required field 'childrenPools' is missing");
            }
            if (this.childrenConfig == null) {
                throw new IllegalStateException("Required field 'childrenConfig' is missing");
            }
            // The builder stays usable after this, so repeated build() calls give separate
            // instances that share the same lists and nested objects.
            return new EventItem2(this);
        }
        
        /**
         * Clears all eighteen fields so the builder can be reused. After this, build() throws
         * until the four required fields are set again.
         */
        @Override
        public void reset() {
            this.id = null;
            this.title = null;
            this.barTitle = null;
            this.subtitle = null;
            this.thumbnailId = null;
            this.thumbnailConfig = null;
            this.pictureId = null;
            this.htmlBody = null;
            this.allowMarkFavorite = null;
            this.syncWithCalendarUrl = null;
            this.allowReordering = null;
            this.contextMenuUrl = null;
            this.searchUrl = null;
            this.details = null;
            this.childrenPools = null;
            this.childrenConfig = null;
            this.scheduledReminderInSeconds = null;
            this.reminderLimitInSeconds = null;
        }
    }
    
    /**
     * Returns 0: the parcel written below holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Writes all eighteen fields in declaration order. writeValue stores a type tag with each
     * value, so null and boxed values both go through, and the Parcel constructor must read them
     * back in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(this.id);
        parcel.writeValue(this.title);
        parcel.writeValue(this.barTitle);
        parcel.writeValue(this.subtitle);
        parcel.writeValue(this.thumbnailId);
        parcel.writeValue(this.thumbnailConfig);
        parcel.writeValue(this.pictureId);
        parcel.writeValue(this.htmlBody);
        parcel.writeValue(this.allowMarkFavorite);
        parcel.writeValue(this.syncWithCalendarUrl);
        parcel.writeValue(this.allowReordering);
        parcel.writeValue(this.contextMenuUrl);
        parcel.writeValue(this.searchUrl);
        // Lists go through writeValue's list support, which writes each element as a tagged value
        // in turn.
        parcel.writeValue(this.details);
        parcel.writeValue(this.childrenPools);
        parcel.writeValue(this.childrenConfig);
        parcel.writeValue(this.scheduledReminderInSeconds);
        parcel.writeValue(this.reminderLimitInSeconds);
    }
    
    /**
     * Rebuilds an instance by reading values in the same order writeToParcel wrote them. It sets
     * the fields directly instead of going through Builder, so the required-field checks in
     * build() are not applied, and the lists are whatever readValue returns.
     */
    @SuppressWarnings("unchecked")
    private EventItem2(Parcel parcel) {
        // This class's loader is passed to readValue so that parceled nested types can be resolved
        // when they are read.
        ClassLoader classLoader = CLASS_LOADER;
        id = (String) parcel.readValue(classLoader);
        title = (String) parcel.readValue(classLoader);
        barTitle = (String) parcel.readValue(classLoader);
        subtitle = (String) parcel.readValue(classLoader);
        thumbnailId = (String) parcel.readValue(classLoader);
        thumbnailConfig = (EventThumbnailConfig2) parcel.readValue(classLoader);
        pictureId = (String) parcel.readValue(classLoader);
        htmlBody = (String) parcel.readValue(classLoader);
        allowMarkFavorite = (Boolean) parcel.readValue(classLoader);
        syncWithCalendarUrl = (String) parcel.readValue(classLoader);
        allowReordering = (Boolean) parcel.readValue(classLoader);
        contextMenuUrl = (String) parcel.readValue(classLoader);
        searchUrl = (String) parcel.readValue(classLoader);
        // The cast is unchecked because readValue returns a raw object; hence the SuppressWarnings
        // on this constructor.
        details = (List<EventItemDetails2>) parcel.readValue(classLoader);
        childrenPools = (List<EventChild2>) parcel.readValue(classLoader);
        childrenConfig = (EventChildConfig2) parcel.readValue(classLoader);
        scheduledReminderInSeconds = (Long) parcel.readValue(classLoader);
        reminderLimitInSeconds = (Long) parcel.readValue(classLoader);
    }
    
    /**
     * A static field set when the class is loaded, so it is ready before CREATOR can build any
     * instance, even though it appears after the constructor that reads it.
     */
    private static final ClassLoader CLASS_LOADER = EventItem2.class.getClassLoader();
    
    /**
     * Android finds this field by its name, CREATOR, through reflection when it unparcels the
     * type, so the name and the public static modifiers must stay as they are.
     */
    @SuppressWarnings("unused")
    public static final Creator<EventItem2> CREATOR = new Creator<EventItem2>() {
        // Every call reads one full record from the parcel's current position, moving the position
        // forward by all eighteen values.
        @Override
        public EventItem2 createFromParcel(Parcel parcel) {
            return new EventItem2(parcel);
        }
        
        // Returns an array of the requested length filled with nulls, for use when Android
        // unparcels arrays of this type.
        @Override
        public EventItem2[] newArray(int size) {
            return new EventItem2[size];
        }
    };
}
