/*
 * Carries a list of messages as required banners, optional entries and two optional URLs. Builder
 * requires the banners. The builder constructor wraps both lists in unmodifiable views, while the
 * Parcel constructor keeps the lists that readValue returns. The adapter always writes the banners
 * and writes each other field only when it is non-null, handing nested items to the element
 * adapters. Its read rebuilds each list item by item into a Builder.
 */
package org.valrivik.plugin.communication.thrift;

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
 * A list of messages (a folder or the matches of a search), with banners to show above it.
 */
public final class CommEntriesReply implements Struct, Parcelable {
  /**
   * Also passed down to the list items when readValue rebuilds the two lists.
   */
  private static final ClassLoader CLASS_LOADER = CommEntriesReply.class.getClassLoader();

  /**
   * Required: never null for instances built by Builder.
   */
  public final List<CommTappableText> banners;

  /**
   * Optional: null when the field was absent, which is not the same as an empty list.
   */
  public final List<CommIdentifiableEntry> entries;

  /**
   * Opened by the compose button, which is hidden when this is null
   */
  public final String addButtonUrl;

  /**
   * Opened by the settings icon, which is hidden when this is null
   */
  public final String notifSettingsUrl;

  /**
   * The unchecked casts rely on writeToParcel having stored these lists in this order; item types
   * are not checked here.
   */
  @SuppressWarnings("unchecked")
  private CommEntriesReply(Parcel in) {
    this.banners = (List<CommTappableText>) in.readValue(CLASS_LOADER);
    this.entries = (List<CommIdentifiableEntry>) in.readValue(CLASS_LOADER);
    this.addButtonUrl = (String) in.readValue(CLASS_LOADER);
    this.notifSettingsUrl = (String) in.readValue(CLASS_LOADER);
  }

  private CommEntriesReply(Builder builder) {
    // Wraps rather than copies, so the view reflects later changes to the builder's list. The
    // banners are non-null here because build() checked them.
    this.banners = Collections.unmodifiableList(builder.banners);
    // entries may be null, so it is wrapped only when present.
    this.entries = builder.entries == null ? null : Collections.unmodifiableList(builder.entries);
    this.addButtonUrl = builder.addButtonUrl;
    this.notifSettingsUrl = builder.notifSettingsUrl;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CommEntriesReply> CREATOR = new Parcelable.Creator<CommEntriesReply>() {
    @Override
    public CommEntriesReply createFromParcel(Parcel in) {
      return new CommEntriesReply(in);
    }

    @Override
    public CommEntriesReply[] newArray(int size) {
      return new CommEntriesReply[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // writeValue writes each list item by item, so its items must be types a Parcel can write.
    out.writeValue(this.banners);
    out.writeValue(this.entries);
    out.writeValue(this.addButtonUrl);
    out.writeValue(this.notifSettingsUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Shared stateless adapter that write(Protocol) delegates to.
   */
  public static final Adapter<CommEntriesReply, Builder> ADAPTER = new CommEntriesReplyAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CommEntriesReply)) {
      return false;
    }

    CommEntriesReply that = (CommEntriesReply) o;
    // The required banners list is compared with equals directly; the other fields accept two
    // nulls. List equality is item by item in order, so the same entries in another order are
    // unequal.
    return (this.banners == that.banners || this.banners.equals(that.banners))
        && (this.entries == that.entries || (this.entries != null && this.entries.equals(that.entries)))
        && (this.addButtonUrl == that.addButtonUrl || (this.addButtonUrl != null && this.addButtonUrl.equals(that.addButtonUrl)))
        && (this.notifSettingsUrl == that.notifSettingsUrl || (this.notifSettingsUrl != null && this.notifSettingsUrl.equals(that.notifSettingsUrl)));
  }

  @Override
  public int hashCode() {
    // Same XOR-then-multiply fold as the other structs. List.hashCode depends on item order, which
    // matches equals.
    int hashCode = 16777619;
    hashCode ^= this.banners.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (entries == null) ? 0 : this.entries.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (addButtonUrl == null) ? 0 : this.addButtonUrl.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (notifSettingsUrl == null) ? 0 : this.notifSettingsUrl.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CommEntriesReply{"
        + "banners=" + this.banners + ", "
        + "entries=" + this.entries + ", "
        + "addButtonUrl=" + this.addButtonUrl + ", "
        + "notifSettingsUrl=" + this.notifSettingsUrl
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CommEntriesReplyAdapter implements Adapter<CommEntriesReply, Builder> {
    @Override
    public void write(Protocol protocol, CommEntriesReply struct) throws IOException {
      protocol.writeStructBegin("CommEntriesReply");
      protocol.writeFieldBegin("banners", 1, TType.LIST);
      // The list header carries the item type and count, so the reader can size its list before
      // reading the items.
      protocol.writeListBegin(TType.STRUCT, struct.banners.size());
      for (CommTappableText item : struct.banners) {
        CommTappableText.ADAPTER.write(protocol, item);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      // A null entries list is omitted, while an empty one is written with a count of 0; the
      // reader keeps that difference.
      if (struct.entries != null) {
        protocol.writeFieldBegin("entries", 2, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.entries.size());
        for (CommIdentifiableEntry item : struct.entries) {
          CommIdentifiableEntry.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      // Each URL field is written only when set, so an absent URL reads back as null.
      if (struct.addButtonUrl != null) {
        protocol.writeFieldBegin("addButtonUrl", 3, TType.STRING);
        protocol.writeString(struct.addButtonUrl);
        protocol.writeFieldEnd();
      }
      if (struct.notifSettingsUrl != null) {
        protocol.writeFieldBegin("notifSettingsUrl", 4, TType.STRING);
        protocol.writeString(struct.notifSettingsUrl);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommEntriesReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // STOP ends the field loop; fields before it may arrive in any order.
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.LIST) {
              ListMetadata list = protocol.readListBegin();
              // Pre-sizes the list from the header count; a count of 0 yields an empty list that
              // still goes to the builder.
              List<CommTappableText> banners = new ArrayList<>(list.size);
              for (int i = 0; i < list.size; ++i) {
                // Each item is read as a whole nested struct, and an exception while reading one
                // propagates out of this read.
                banners.add(CommTappableText.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              // Hands over a mutable ArrayList, which the reply constructor then wraps as
              // unmodifiable.
              builder.banners(banners);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.LIST) {
              ListMetadata list = protocol.readListBegin();
              List<CommIdentifiableEntry> entries = new ArrayList<>(list.size);
              for (int i = 0; i < list.size; ++i) {
                entries.add(CommIdentifiableEntry.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              // Only reached when field 2 is present, so a missing field leaves entries null
              // rather than empty.
              builder.entries(entries);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              builder.addButtonUrl(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.STRING) {
              builder.notifSettingsUrl(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped, so extra fields from the sender are ignored.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no banners list arrived; an empty list is enough.
      return builder.build();
    }

    @Override
    public CommEntriesReply read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CommEntriesReply> {
    private List<CommTappableText> banners;

    private List<CommIdentifiableEntry> entries;

    private String addButtonUrl;

    private String notifSettingsUrl;

    public Builder() {
    }

    /**
     * Takes over the reply's lists as they are. For built replies these are already unmodifiable
     * views, which a new build wraps again.
     */
    public Builder(CommEntriesReply struct) {
      this.banners = struct.banners;
      this.entries = struct.entries;
      this.addButtonUrl = struct.addButtonUrl;
      this.notifSettingsUrl = struct.notifSettingsUrl;
    }

    public Builder banners(List<CommTappableText> banners) {
      // Null is rejected here with a NullPointerException; an empty list is accepted.
      if (banners == null) {
        throw new NullPointerException("Required field 'banners' cannot be null");
      }
      this.banners = banners;
      return this;
    }

    /**
     * null is allowed and means the reply has no entries field.
     */
    public Builder entries(List<CommIdentifiableEntry> entries) {
      this.entries = entries;
      return this;
    }

    public Builder addButtonUrl(String addButtonUrl) {
      this.addButtonUrl = addButtonUrl;
      return this;
    }

    public Builder notifSettingsUrl(String notifSettingsUrl) {
      this.notifSettingsUrl = notifSettingsUrl;
      return this;
    }

    @Override
    public CommEntriesReply build() {
      // The only required field; every other field may stay null.
      if (this.banners == null) {
        throw new IllegalStateException("Required field 'banners' is missing");
      }
      return new CommEntriesReply(this);
    }

    @Override
    public void reset() {
      // Clears every field so the builder can be reused for another read.
      this.banners = null;
      this.entries = null;
      this.addButtonUrl = null;
      this.notifSettingsUrl = null;
    }
  }
}
