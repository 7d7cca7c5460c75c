/*
 * Represents one forum post together with its whole subtree of replies, so a discussion is a tree
 * whose nodes are all of this type. Every field is required: id, subject, time, HTML message,
 * reply permission, attachment list, reply list and author, and the Builder checks each one before
 * a post can exist. The Thrift adapter writes fields 1 to 8 in order, recursing into
 * MoodlePost2.ADAPTER for each reply and delegating attachments and author to MoodleFile2 and
 * MoodlePerson2, then reads them back in any order into a Builder. The Parcel path writes the same
 * eight values in one fixed order.
 */
package org.valrivik.plugin.moodle.thrift;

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
import java.util.Objects;

/**
 * A forum post with its replies.
 */
public final class MoodlePost2 implements Struct, Parcelable {
  /**
   * Passed to every readValue so nested values, such as the replies and the MoodlePerson2 author,
   * can be rebuilt; each reply unpacks recursively through this same class's CREATOR.
   */
  private static final ClassLoader CLASS_LOADER = MoodlePost2.class.getClassLoader();

  /**
   * Id of the post
   */
  public final String postId;

  /**
   * Subject of the post
   */
  public final String subject;

  /**
   * Time of the post, in ms
   */
  public final Long date;

  /**
   * Message, in HTML
   */
  public final String message;

  /**
   * Whether the user may reply to the post
   */
  public final Boolean canReply;

  /**
   * Attached files
   */
  public final List<MoodleFile2> attachments;

  /**
   * Replies, in order
   */
  public final List<MoodlePost2> children;

  /**
   * Author of the post
   */
  public final MoodlePerson2 author;

  @SuppressWarnings("unchecked")
  private MoodlePost2(Parcel in) {
    // Eight reads in exactly the order writeToParcel writes them; adding, removing or moving a
    // field means changing both methods together.
    this.postId = (String) in.readValue(CLASS_LOADER);
    this.subject = (String) in.readValue(CLASS_LOADER);
    this.date = (Long) in.readValue(CLASS_LOADER);
    this.message = (String) in.readValue(CLASS_LOADER);
    this.canReply = (Boolean) in.readValue(CLASS_LOADER);
    this.attachments = (List<MoodleFile2>) in.readValue(CLASS_LOADER);
    this.children = (List<MoodlePost2>) in.readValue(CLASS_LOADER);
    this.author = (MoodlePerson2) in.readValue(CLASS_LOADER);
  }

  private MoodlePost2(Builder builder) {
    this.postId = builder.postId;
    this.subject = builder.subject;
    this.date = builder.date;
    this.message = builder.message;
    this.canReply = builder.canReply;
    // Attachments and replies are exposed as unmodifiable views over the builder's lists, not
    // copies, so changes to those lists show through.
    this.attachments = builder.attachments == null ? null : Collections.unmodifiableList(builder.attachments);
    this.children = builder.children == null ? null : Collections.unmodifiableList(builder.children);
    this.author = builder.author;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodlePost2> CREATOR = new Parcelable.Creator<MoodlePost2>() {
    @Override
    public MoodlePost2 createFromParcel(Parcel in) {
      return new MoodlePost2(in);
    }

    @Override
    public MoodlePost2[] newArray(int size) {
      return new MoodlePost2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.postId);
    out.writeValue(this.subject);
    out.writeValue(this.date);
    out.writeValue(this.message);
    out.writeValue(this.canReply);
    out.writeValue(this.attachments);
    out.writeValue(this.children);
    out.writeValue(this.author);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<MoodlePost2, Builder> ADAPTER = new MoodlePost2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodlePost2)) {
      return false;
    }

    MoodlePost2 that = (MoodlePost2) o;
    // All eight fields must match; children.equals compares replies in order and recursively, so
    // two posts are equal only if their whole reply subtrees are.
    return (this.postId == that.postId || this.postId.equals(that.postId))
        && (this.subject == that.subject || this.subject.equals(that.subject))
        && (this.date == that.date || this.date.equals(that.date))
        && (this.message == that.message || this.message.equals(that.message))
        && (this.canReply == that.canReply || this.canReply.equals(that.canReply))
        && (this.attachments == that.attachments || this.attachments.equals(that.attachments))
        && (this.children == that.children || this.children.equals(that.children))
        && (this.author == that.author || this.author.equals(that.author));
  }

  @Override
  public int hashCode() {
    // Each field's hash is XORed in and multiplied in declaration order, and the children list's
    // hash recurses into every reply, so the cost grows with the size of the subtree.
    int hashCode = 16777619;
    hashCode ^= this.postId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.subject.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.date.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.message.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.canReply.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.attachments.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.children.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.author.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    // Includes the full HTML message and, through children, the text of every reply beneath, so
    // the output grows with the whole thread.
    return "MoodlePost2{"
        + "postId=" + this.postId + ", "
        + "subject=" + this.subject + ", "
        + "date=" + this.date + ", "
        + "message=" + this.message + ", "
        + "canReply=" + this.canReply + ", "
        + "attachments=" + this.attachments + ", "
        + "children=" + this.children + ", "
        + "author=" + this.author
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodlePost2Adapter implements Adapter<MoodlePost2, Builder> {
    @Override
    public void write(Protocol protocol, MoodlePost2 struct) throws IOException {
      protocol.writeStructBegin("MoodlePost2");
      protocol.writeFieldBegin("postId", 1, TType.STRING);
      protocol.writeString(struct.postId);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("subject", 2, TType.STRING);
      protocol.writeString(struct.subject);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("date", 3, TType.I64);
      // The boxed date is unboxed here; build's null check is what guarantees a value exists.
      protocol.writeI64(struct.date);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("message", 4, TType.STRING);
      protocol.writeString(struct.message);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("canReply", 5, TType.BOOL);
      protocol.writeBool(struct.canReply);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("attachments", 6, TType.LIST);
      // Each list field writes its element type and size before the elements, which read relies on
      // to know how many structs to consume; empty lists write only this header.
      protocol.writeListBegin(TType.STRUCT, struct.attachments.size());
      for (MoodleFile2 item0 : struct.attachments) {
        MoodleFile2.ADAPTER.write(protocol, item0);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("children", 7, TType.LIST);
      protocol.writeListBegin(TType.STRUCT, struct.children.size());
      // Recursive: each reply writes its entire subtree before the next sibling starts, so the
      // output is depth-first.
      for (MoodlePost2 item0 : struct.children) {
        MoodlePost2.ADAPTER.write(protocol, item0);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("author", 8, TType.STRUCT);
      MoodlePerson2.ADAPTER.write(protocol, struct.author);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodlePost2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // Fields are matched by id, so their arrival order does not matter; a repeated id
        // overwrites the value set earlier in the builder.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.postId(protocol.readString());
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
            // Only an I64 is accepted for the date; any other type is skipped, and the post then
            // fails build with date reported missing.
            if (field.typeId == TType.I64) {
              builder.date(protocol.readI64());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.STRING) {
              builder.message(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 5:
            if (field.typeId == TType.BOOL) {
              builder.canReply(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 6:
            if (field.typeId == TType.LIST) {
              ListMetadata list0 = protocol.readListBegin();
              // Preallocates from the declared count and fills the list with that many attachment
              // structs, stopping at the count and not at any marker.
              List<MoodleFile2> value = new ArrayList<>(list0.size);
              for (int i0 = 0; i0 < list0.size; i0++) {
                value.add(MoodleFile2.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              builder.attachments(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 7:
            // Each reply is read through the one-argument read, which makes a fresh builder, so
            // nested posts never share builder state with this one.
            if (field.typeId == TType.LIST) {
              ListMetadata list0 = protocol.readListBegin();
              List<MoodlePost2> value = new ArrayList<>(list0.size);
              for (int i0 = 0; i0 < list0.size; i0++) {
                // A reply missing any required field throws, and that aborts the read of the whole
                // tree above it.
                value.add(MoodlePost2.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              // The replies are set only once all of them have been read, so a failure partway
              // leaves children unset in this builder.
              builder.children(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 8:
            if (field.typeId == TType.STRUCT) {
              builder.author(MoodlePerson2.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown ids are consumed and ignored, so data with extra fields still reads.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Checks the eight required fields in id order and throws IllegalStateException naming the
      // first one still unset.
      return builder.build();
    }

    @Override
    public MoodlePost2 read(Protocol protocol) throws IOException {
      // Entry point for reading a top-level post; a fresh builder per call keeps sibling and
      // nested reads independent.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodlePost2> {
    private String postId;

    private String subject;

    /**
     * Boxed so that null can mean unset; a date of 0 is a real value and passes build.
     */
    private Long date;

    private String message;

    private Boolean canReply;

    private List<MoodleFile2> attachments;

    private List<MoodlePost2> children;

    private MoodlePerson2 author;

    public Builder() {
    }

    /**
     * Shares the existing lists and author, so setting a new list replaces the reference rather
     * than editing the unmodifiable one.
     */
    public Builder(MoodlePost2 struct) {
      this.postId = struct.postId;
      this.subject = struct.subject;
      this.date = struct.date;
      this.message = struct.message;
      this.canReply = struct.canReply;
      this.attachments = struct.attachments;
      this.children = struct.children;
      this.author = struct.author;
    }

    /**
     * Id of the post
     */
    public Builder postId(String postId) {
      Objects.requireNonNull(postId, "Required field 'postId' cannot be null");
      this.postId = postId;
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
     * Time of the post, in ms
     */
    public Builder date(Long date) {
      // Null is refused with NullPointerException; any long, including 0 or a negative value, is
      // accepted.
      Objects.requireNonNull(date, "Required field 'date' cannot be null");
      this.date = date;
      return this;
    }

    /**
     * Message, in HTML
     */
    public Builder message(String message) {
      Objects.requireNonNull(message, "Required field 'message' cannot be null");
      this.message = message;
      return this;
    }

    /**
     * Whether the user may reply to the post
     */
    public Builder canReply(Boolean canReply) {
      Objects.requireNonNull(canReply, "Required field 'canReply' cannot be null");
      this.canReply = canReply;
      return this;
    }

    /**
     * Attached files
     */
    public Builder attachments(List<MoodleFile2> attachments) {
      // Empty lists are valid, but a post with no attachments must still have one set, or build
      // will throw.
      Objects.requireNonNull(attachments, "Required field 'attachments' cannot be null");
      this.attachments = attachments;
      return this;
    }

    /**
     * Replies, in order
     */
    public Builder children(List<MoodlePost2> children) {
      // A post with no replies needs an empty list here; leaving this unset makes build throw.
      Objects.requireNonNull(children, "Required field 'children' cannot be null");
      this.children = children;
      return this;
    }

    /**
     * Author of the post
     */
    public Builder author(MoodlePerson2 author) {
      Objects.requireNonNull(author, "Required field 'author' cannot be null");
      this.author = author;
      return this;
    }

    @Override
    public MoodlePost2 build() {
      // Checks run in field-id order, so with several fields missing the message names the
      // lowest-numbered one.
      if (postId == null) {
        throw new IllegalStateException("Required field 'postId' is missing");
      }

      if (subject == null) {
        throw new IllegalStateException("Required field 'subject' is missing");
      }

      if (date == null) {
        throw new IllegalStateException("Required field 'date' is missing");
      }

      if (message == null) {
        throw new IllegalStateException("Required field 'message' is missing");
      }

      if (canReply == null) {
        throw new IllegalStateException("Required field 'canReply' is missing");
      }

      if (attachments == null) {
        throw new IllegalStateException("Required field 'attachments' is missing");
      }

      if (children == null) {
        throw new IllegalStateException("Required field 'children' is missing");
      }

      if (author == null) {
        throw new IllegalStateException("Required field 'author' is missing");
      }

      return new MoodlePost2(this);
    }

    @Override
    public void reset() {
      // Clearing every field, lists and author included, lets the builder be reused for another
      // read or build without carrying over old values.
      this.postId = null;
      this.subject = null;
      this.date = null;
      this.message = null;
      this.canReply = null;
      this.attachments = null;
      this.children = null;
      this.author = null;
    }
  }
}
