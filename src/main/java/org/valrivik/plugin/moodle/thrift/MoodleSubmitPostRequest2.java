/*
 * Immutable request of four required fields (id, subject, message, isDiscussion), movable as a
 * Thrift struct via ADAPTER and as an Android Parcelable. The adapter writes fields 1 to 4 in
 * order and reads them in any order, dispatching on field id and handing each value to the
 * Builder. build checks all four, so a struct read from the wire never has a null field. The
 * Parcel path instead writes and reads the four values in a fixed order that both sides must keep.
 * equals and hashCode cover every field.
 */
package org.valrivik.plugin.moodle.thrift;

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
 * A new forum post: a reply to a post, or a new discussion in a forum.
 */
public final class MoodleSubmitPostRequest2 implements Struct, Parcelable {
  /**
   * Loader handed to Parcel.readValue for the four values read back.
   */
  private static final ClassLoader CLASS_LOADER = MoodleSubmitPostRequest2.class.getClassLoader();

  /**
   * Id of the post replied to, or of the forum
   */
  public final String id;

  /**
   * Subject of the post
   */
  public final String subject;

  /**
   * Message of the post
   */
  public final String message;

  /**
   * True for a new discussion
   */
  public final Boolean isDiscussion;

  @SuppressWarnings("unchecked")
  private MoodleSubmitPostRequest2(Parcel in) {
    // These four reads mirror writeToParcel's four writes in the same order; reordering either
    // side would mix up the strings or fail the casts.
    this.id = (String) in.readValue(CLASS_LOADER);
    this.subject = (String) in.readValue(CLASS_LOADER);
    this.message = (String) in.readValue(CLASS_LOADER);
    // isDiscussion comes back as a Boolean object, since writeValue stores it boxed.
    this.isDiscussion = (Boolean) in.readValue(CLASS_LOADER);
  }

  private MoodleSubmitPostRequest2(Builder builder) {
    this.id = builder.id;
    this.subject = builder.subject;
    this.message = builder.message;
    this.isDiscussion = builder.isDiscussion;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodleSubmitPostRequest2> CREATOR = new Parcelable.Creator<MoodleSubmitPostRequest2>() {
    @Override
    public MoodleSubmitPostRequest2 createFromParcel(Parcel in) {
      return new MoodleSubmitPostRequest2(in);
    }

    @Override
    public MoodleSubmitPostRequest2[] newArray(int size) {
      return new MoodleSubmitPostRequest2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Order here is id, subject, message, isDiscussion, the order the Parcel constructor reads.
    out.writeValue(this.id);
    out.writeValue(this.subject);
    out.writeValue(this.message);
    out.writeValue(this.isDiscussion);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<MoodleSubmitPostRequest2, Builder> ADAPTER = new MoodleSubmitPostRequest2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodleSubmitPostRequest2)) {
      return false;
    }

    MoodleSubmitPostRequest2 that = (MoodleSubmitPostRequest2) o;
    // Each field is compared by reference first, then by equals; the equals calls need every field
    // of this non-null, which build guarantees.
    return (this.id == that.id || this.id.equals(that.id))
        && (this.subject == that.subject || this.subject.equals(that.subject))
        && (this.message == that.message || this.message.equals(that.message))
        && (this.isDiscussion == that.isDiscussion || this.isDiscussion.equals(that.isDiscussion));
  }

  @Override
  public int hashCode() {
    // Hash mixes field by field, xor in then multiply, so position matters: swapping the subject
    // and message texts generally gives a different hash.
    int hashCode = 16777619;
    hashCode ^= this.id.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.subject.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.message.hashCode();
    hashCode *= 0x811c9dc5;
    // Boolean.hashCode is 1231 for true and 1237 for false, so the flag always changes the result.
    hashCode ^= this.isDiscussion.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodleSubmitPostRequest2{"
        + "id=" + this.id + ", "
        + "subject=" + this.subject + ", "
        + "message=" + this.message + ", "
        + "isDiscussion=" + this.isDiscussion
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodleSubmitPostRequest2Adapter implements Adapter<MoodleSubmitPostRequest2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleSubmitPostRequest2 struct) throws IOException {
      // All four fields are written every time, in field-id order; read does not depend on that
      // order.
      protocol.writeStructBegin("MoodleSubmitPostRequest2");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("subject", 2, TType.STRING);
      protocol.writeString(struct.subject);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("message", 3, TType.STRING);
      protocol.writeString(struct.message);
      protocol.writeFieldEnd();
      // The one non-string field; writeBool takes a boolean, so isDiscussion is unboxed here.
      protocol.writeFieldBegin("isDiscussion", 4, TType.BOOL);
      protocol.writeBool(struct.isDiscussion);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleSubmitPostRequest2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Loop until STOP, each field routed by id; repeated ids simply overwrite the builder's
      // earlier value.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // The type is checked before reading, so a mismatched field is skipped rather than
            // misread and then counts as missing.
            if (field.typeId == TType.STRING) {
              builder.id(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.subject(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              builder.message(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            // Field 4 must be BOOL; anything else is skipped and build then reports isDiscussion
            // missing.
            if (field.typeId == TType.BOOL) {
              builder.isDiscussion(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped whole, so extra fields do not break reading.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // build reports the first missing field in the order id, subject, message, isDiscussion; a
      // message with only fields 1 and 3 fails on subject.
      return builder.build();
    }

    @Override
    public MoodleSubmitPostRequest2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodleSubmitPostRequest2> {
    private String id;

    private String subject;

    private String message;

    private Boolean isDiscussion;

    public Builder() {
    }

    /**
     * Copies all four fields so some can be changed before building again.
     */
    public Builder(MoodleSubmitPostRequest2 struct) {
      this.id = struct.id;
      this.subject = struct.subject;
      this.message = struct.message;
      this.isDiscussion = struct.isDiscussion;
    }

    /**
     * Id of the post replied to, or of the forum
     */
    public Builder id(String id) {
      // Each setter rejects null at once, so a field stays null only if its setter is never
      // called.
      Objects.requireNonNull(id, "Required field 'id' cannot be null");
      this.id = id;
      return this;
    }

    /**
     * Subject of the post
     */
    public Builder subject(String subject) {
      Objects.requireNonNull(subject, "Required field 'subject' cannot be null");
      this.subject = subject;
      return this;
    }

    /**
     * Message of the post
     */
    public Builder message(String message) {
      Objects.requireNonNull(message, "Required field 'message' cannot be null");
      this.message = message;
      return this;
    }

    /**
     * True for a new discussion
     */
    public Builder isDiscussion(Boolean isDiscussion) {
      Objects.requireNonNull(isDiscussion, "Required field 'isDiscussion' cannot be null");
      this.isDiscussion = isDiscussion;
      return this;
    }

    @Override
    public MoodleSubmitPostRequest2 build() {
      // Checks run in field order, so only the first missing field is named in the exception.
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }

      if (subject == null) {
        throw new IllegalStateException("Required field 'subject' is missing");
      }

      if (message == null) {
        throw new IllegalStateException("Required field 'message' is missing");
      }

      if (isDiscussion == null) {
        throw new IllegalStateException("Required field 'isDiscussion' is missing");
      }

      return new MoodleSubmitPostRequest2(this);
    }

    @Override
    public void reset() {
      // Clears every field for reuse; build fails until all four are set again.
      this.id = null;
      this.subject = null;
      this.message = null;
      this.isDiscussion = null;
    }
  }
}
