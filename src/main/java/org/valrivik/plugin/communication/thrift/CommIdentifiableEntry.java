/*
 * Holds one message entry and carries it two ways: as a Thrift struct through the nested adapter,
 * and as an Android Parcelable through writeToParcel and CREATOR. Instances come only from a
 * Builder or from a Parcel. The adapter's read fills a Builder field by field and then calls
 * build, which rejects a missing id or contact. On the Thrift wire id and contact are always
 * written, while subject, body, date and url are written only when non-null, so a reader leaves
 * absent ones null. Equality and hashing cover all six fields and treat two nulls as equal.
 */
package org.valrivik.plugin.communication.thrift;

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
 * One message of a list, known to the server by its id.
 */
public final class CommIdentifiableEntry implements Struct, Parcelable {
  /**
   * Class loader handed to Parcel.readValue, which uses it to resolve the classes of non-primitive
   * values read back in the Parcel constructor.
   */
  private static final ClassLoader CLASS_LOADER = CommIdentifiableEntry.class.getClassLoader();

  public final String id;

  /**
   * The other party: the sender of a received message, the recipient of a sent one or a draft
   */
  public final String contact;

  public final String subject;

  public final String body;

  /**
   * Epoch milliseconds
   */
  public final Long date;

  /**
   * Opened by a tap on the message
   */
  public final String url;

  /**
   * Reads the six values in exactly the order writeToParcel writes them. Swapping two lines in
   * either method would, for example, put the subject into contact. Each cast follows the field
   * type, so the fifth value must come back as a Long.
   */
  private CommIdentifiableEntry(Parcel in) {
    this.id = (String) in.readValue(CLASS_LOADER);
    this.contact = (String) in.readValue(CLASS_LOADER);
    this.subject = (String) in.readValue(CLASS_LOADER);
    this.body = (String) in.readValue(CLASS_LOADER);
    this.date = (Long) in.readValue(CLASS_LOADER);
    this.url = (String) in.readValue(CLASS_LOADER);
  }

  /**
   * Copies the Builder's values; build has already checked that id and contact are set.
   */
  private CommIdentifiableEntry(Builder builder) {
    this.id = builder.id;
    this.contact = builder.contact;
    this.subject = builder.subject;
    this.body = builder.body;
    this.date = builder.date;
    this.url = builder.url;
  }

  /**
   * Android finds this field by name to rebuild instances from a Parcel, which is why it is public
   * and static even though nothing here refers to it.
   */
  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CommIdentifiableEntry> CREATOR = new Parcelable.Creator<CommIdentifiableEntry>() {
    @Override
    public CommIdentifiableEntry createFromParcel(Parcel in) {
      return new CommIdentifiableEntry(in);
    }

    @Override
    public CommIdentifiableEntry[] newArray(int size) {
      return new CommIdentifiableEntry[size];
    }
  };

  /**
   * writeValue tags each value with its type, so a null optional field round-trips as null through
   * the Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.id);
    out.writeValue(this.contact);
    out.writeValue(this.subject);
    out.writeValue(this.body);
    out.writeValue(this.date);
    out.writeValue(this.url);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Shared, stateless adapter used by write and by any code that reads this struct off a Protocol.
   */
  public static final Adapter<CommIdentifiableEntry, Builder> ADAPTER = new CommIdentifiableEntryAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CommIdentifiableEntry)) {
      return false;
    }

    CommIdentifiableEntry that = (CommIdentifiableEntry) o;
    // id and contact are compared without a null guard because build never lets them be null. The
    // four optional fields count as equal when both are null or when equals holds.
    return (this.id == that.id || this.id.equals(that.id))
        && (this.contact == that.contact || this.contact.equals(that.contact))
        && (this.subject == that.subject || (this.subject != null && this.subject.equals(that.subject)))
        && (this.body == that.body || (this.body != null && this.body.equals(that.body)))
        && (this.date == that.date || (this.date != null && this.date.equals(that.date)))
        && (this.url == that.url || (this.url != null && this.url.equals(that.url)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed. For each field in declaration order, it XORs in the field's hash
    // (0 for a null optional field) and multiplies by a fixed constant, so the same value in
    // different fields gives a different result. Any field added to equals must be mixed in here
    // too.
    int hashCode = 16777619;
    hashCode ^= this.id.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.contact.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (subject == null) ? 0 : this.subject.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (body == null) ? 0 : this.body.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (date == null) ? 0 : this.date.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (url == null) ? 0 : this.url.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CommIdentifiableEntry{"
        + "id=" + this.id + ", "
        + "contact=" + this.contact + ", "
        + "subject=" + this.subject + ", "
        + "body=" + this.body + ", "
        + "date=" + this.date + ", "
        + "url=" + this.url
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CommIdentifiableEntryAdapter implements Adapter<CommIdentifiableEntry, Builder> {
    @Override
    public void write(Protocol protocol, CommIdentifiableEntry struct) throws IOException {
      // Fields go out with ids 1 to 6; the reader's switch matches on these ids, not on the names.
      protocol.writeStructBegin("CommIdentifiableEntry");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("contact", 2, TType.STRING);
      protocol.writeString(struct.contact);
      protocol.writeFieldEnd();
      // A null optional field is left out entirely, so the wire carries no marker for it and a
      // reader keeps whatever its Builder already holds.
      if (struct.subject != null) {
        protocol.writeFieldBegin("subject", 3, TType.STRING);
        protocol.writeString(struct.subject);
        protocol.writeFieldEnd();
      }
      if (struct.body != null) {
        protocol.writeFieldBegin("body", 4, TType.STRING);
        protocol.writeString(struct.body);
        protocol.writeFieldEnd();
      }
      if (struct.date != null) {
        protocol.writeFieldBegin("date", 5, TType.I64);
        protocol.writeI64(struct.date);
        protocol.writeFieldEnd();
      }
      if (struct.url != null) {
        protocol.writeFieldBegin("url", 6, TType.STRING);
        protocol.writeString(struct.url);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the field list; the reader's loop exits when it sees it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommIdentifiableEntry read(Protocol protocol, Builder builder) throws IOException {
      // Loops over fields until STOP. A known id with the expected type is stored in the builder.
      // A known id with a different type, or an unknown id, is skipped with ProtocolUtil.skip, so
      // such data is passed over instead of failing the read. Each pass ends with readFieldEnd to
      // keep the protocol in step. If an id arrives twice, the later value wins.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.id(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.contact(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              builder.subject(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.STRING) {
              builder.body(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 5:
            if (field.typeId == TType.I64) {
              builder.date(protocol.readI64());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 6:
            if (field.typeId == TType.STRING) {
              builder.url(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // build throws IllegalStateException when field 1 or 2 never arrived with string type, e.g.
      // for a struct carrying only subject and date.
      return builder.build();
    }

    /**
     * Starts from an empty Builder so no earlier values leak in. The two-argument form keeps
     * whatever the passed Builder already holds for fields missing from the input.
     */
    @Override
    public CommIdentifiableEntry read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  /**
   * Mutable collector for the six fields. Its setters return this for chaining, and build checks
   * the required fields at the end.
   */
  public static final class Builder implements StructBuilder<CommIdentifiableEntry> {
    private String id;

    private String contact;

    private String subject;

    private String body;

    private Long date;

    private String url;

    public Builder() {
    }

    /**
     * Copies an existing entry so a changed copy can be built while the original, whose fields are
     * final, stays as it is.
     */
    public Builder(CommIdentifiableEntry struct) {
      this.id = struct.id;
      this.contact = struct.contact;
      this.subject = struct.subject;
      this.body = struct.body;
      this.date = struct.date;
      this.url = struct.url;
    }

    /**
     * Required setter: null is refused at once with NullPointerException rather than waiting for
     * build.
     */
    public Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    /**
     * Same rule as id: contact is required, so null is rejected here.
     */
    public Builder contact(String contact) {
      if (contact == null) {
        throw new NullPointerException("Required field 'contact' cannot be null");
      }
      this.contact = contact;
      return this;
    }

    /**
     * The optional setters accept null, which clears the value so it is not written to the wire.
     */
    public Builder subject(String subject) {
      this.subject = subject;
      return this;
    }

    public Builder body(String body) {
      this.body = body;
      return this;
    }

    public Builder date(Long date) {
      this.date = date;
      return this;
    }

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    /**
     * Checks only id and contact; the other four may stay null.
     */
    @Override
    public CommIdentifiableEntry build() {
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.contact == null) {
        throw new IllegalStateException("Required field 'contact' is missing");
      }
      return new CommIdentifiableEntry(this);
    }

    /**
     * Clears every field so one Builder can be reused for another struct.
     */
    @Override
    public void reset() {
      this.id = null;
      this.contact = null;
      this.subject = null;
      this.body = null;
      this.date = null;
      this.url = null;
    }
  }
}
