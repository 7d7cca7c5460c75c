/*
 * Wraps the root post of one forum discussion so the whole reply tree can travel over Thrift or be
 * packed into an Android Parcel. The adapter writes the root as field 1, a struct, by handing it
 * to MoodlePost2.ADAPTER, and reads it back through a Builder whose build refuses a missing root.
 * The Parcel path instead writes and reads that single value with writeValue and readValue. Once
 * built an instance never changes, and equals, hashCode and toString all derive from the one
 * postsTree reference.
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
 * The posts of a discussion.
 */
public final class MoodleForumPostsResponse2 implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = MoodleForumPostsResponse2.class.getClassLoader();

  /**
   * First post of the discussion, holding the replies
   */
  public final MoodlePost2 postsTree;

  @SuppressWarnings("unchecked")
  private MoodleForumPostsResponse2(Parcel in) {
    // Must read exactly what writeToParcel wrote; readValue uses CLASS_LOADER to rebuild the
    // nested MoodlePost2 and everything beneath it.
    this.postsTree = (MoodlePost2) in.readValue(CLASS_LOADER);
  }

  private MoodleForumPostsResponse2(Builder builder) {
    this.postsTree = builder.postsTree;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodleForumPostsResponse2> CREATOR = new Parcelable.Creator<MoodleForumPostsResponse2>() {
    @Override
    public MoodleForumPostsResponse2 createFromParcel(Parcel in) {
      return new MoodleForumPostsResponse2(in);
    }

    @Override
    public MoodleForumPostsResponse2[] newArray(int size) {
      return new MoodleForumPostsResponse2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.postsTree);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<MoodleForumPostsResponse2, Builder> ADAPTER = new MoodleForumPostsResponse2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodleForumPostsResponse2)) {
      return false;
    }

    MoodleForumPostsResponse2 that = (MoodleForumPostsResponse2) o;
    // The reference check returns early for the identical tree; otherwise the comparison walks the
    // whole post tree through MoodlePost2.equals.
    return (this.postsTree == that.postsTree || this.postsTree.equals(that.postsTree));
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    // The root's hash already covers every reply below it, so this one XOR and multiply reflects
    // the entire discussion.
    hashCode ^= this.postsTree.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodleForumPostsResponse2{"
        + "postsTree=" + this.postsTree
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodleForumPostsResponse2Adapter implements Adapter<MoodleForumPostsResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleForumPostsResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleForumPostsResponse2");
      // Field id 1 is what read matches on, so changing it would stop already written data from
      // being read back.
      protocol.writeFieldBegin("postsTree", 1, TType.STRUCT);
      MoodlePost2.ADAPTER.write(protocol, struct.postsTree);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleForumPostsResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // A field 1 with an unexpected type is skipped rather than failing, which leaves the
            // root unset so build then throws IllegalStateException.
            if (field.typeId == TType.STRUCT) {
              builder.postsTree(MoodlePost2.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped, so data that carries extra fields still reads.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public MoodleForumPostsResponse2 read(Protocol protocol) throws IOException {
      // Uses a fresh builder each call; a reused builder keeps any value not overwritten, so a
      // caller of the two-argument form should reset it first.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodleForumPostsResponse2> {
    private MoodlePost2 postsTree;

    public Builder() {
    }

    public Builder(MoodleForumPostsResponse2 struct) {
      // Shares the struct's root reference rather than copying the tree.
      this.postsTree = struct.postsTree;
    }

    /**
     * First post of the discussion, holding the replies
     */
    public Builder postsTree(MoodlePost2 postsTree) {
      // Null is refused here with NullPointerException, so build's missing check only fires when
      // this setter was never called or after reset.
      Objects.requireNonNull(postsTree, "Required field 'postsTree' cannot be null");
      this.postsTree = postsTree;
      return this;
    }

    @Override
    public MoodleForumPostsResponse2 build() {
      if (postsTree == null) {
        throw new IllegalStateException("Required field 'postsTree' is missing");
      }

      return new MoodleForumPostsResponse2(this);
    }

    @Override
    public void reset() {
      this.postsTree = null;
    }
  }
}
