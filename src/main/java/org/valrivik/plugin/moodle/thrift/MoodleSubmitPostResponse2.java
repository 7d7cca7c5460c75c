/*
 * Holds the one required post id returned for a new post, as an immutable value that moves as a
 * Thrift struct through ADAPTER and as an Android Parcelable through CREATOR. The Thrift read loop
 * fills a Builder and ends in build, so a decoded response always has a postId, while the Parcel
 * path reads the single value straight back. equals, hashCode and toString depend on postId alone.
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
 * The post made.
 */
public final class MoodleSubmitPostResponse2 implements Struct, Parcelable {
  /**
   * Loader handed to Parcel.readValue when the value is read back.
   */
  private static final ClassLoader CLASS_LOADER = MoodleSubmitPostResponse2.class.getClassLoader();

  /**
   * Id of the new post
   */
  public final String postId;

  @SuppressWarnings("unchecked")
  private MoodleSubmitPostResponse2(Parcel in) {
    // Reads back the one value writeToParcel writes.
    this.postId = (String) in.readValue(CLASS_LOADER);
  }

  private MoodleSubmitPostResponse2(Builder builder) {
    this.postId = builder.postId;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodleSubmitPostResponse2> CREATOR = new Parcelable.Creator<MoodleSubmitPostResponse2>() {
    @Override
    public MoodleSubmitPostResponse2 createFromParcel(Parcel in) {
      return new MoodleSubmitPostResponse2(in);
    }

    @Override
    public MoodleSubmitPostResponse2[] newArray(int size) {
      return new MoodleSubmitPostResponse2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The only value written, read back by the Parcel constructor.
    out.writeValue(this.postId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<MoodleSubmitPostResponse2, Builder> ADAPTER = new MoodleSubmitPostResponse2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodleSubmitPostResponse2)) {
      return false;
    }

    MoodleSubmitPostResponse2 that = (MoodleSubmitPostResponse2) o;
    // Reference equality covers identical ids; otherwise String.equals decides, needing
    // this.postId set, as build ensures.
    return (this.postId == that.postId || this.postId.equals(that.postId));
  }

  @Override
  public int hashCode() {
    // Seed, xor in postId's hash, then multiply; the int product wraps on overflow.
    int hashCode = 16777619;
    hashCode ^= this.postId.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodleSubmitPostResponse2{"
        + "postId=" + this.postId
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodleSubmitPostResponse2Adapter implements Adapter<MoodleSubmitPostResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleSubmitPostResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleSubmitPostResponse2");
      // Field id 1 with type STRING is what read matches on when decoding.
      protocol.writeFieldBegin("postId", 1, TType.STRING);
      protocol.writeString(struct.postId);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleSubmitPostResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // STOP ends the field list and the loop.
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // Only a STRING in field 1 is taken; another type is skipped, leaving postId unset so
            // build throws.
            if (field.typeId == TType.STRING) {
              builder.postId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped whole, so extra fields are tolerated.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no usable field 1 arrived.
      return builder.build();
    }

    @Override
    public MoodleSubmitPostResponse2 read(Protocol protocol) throws IOException {
      // A fresh Builder per call, so reads share no state.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodleSubmitPostResponse2> {
    private String postId;

    public Builder() {
    }

    /**
     * Starts from an existing response's postId to build a changed copy.
     */
    public Builder(MoodleSubmitPostResponse2 struct) {
      this.postId = struct.postId;
    }

    /**
     * Id of the new post
     */
    public Builder postId(String postId) {
      // Null is rejected immediately with NullPointerException.
      Objects.requireNonNull(postId, "Required field 'postId' cannot be null");
      this.postId = postId;
      return this;
    }

    @Override
    public MoodleSubmitPostResponse2 build() {
      // Guards the one required field, so every built response has a postId.
      if (postId == null) {
        throw new IllegalStateException("Required field 'postId' is missing");
      }

      return new MoodleSubmitPostResponse2(this);
    }

    @Override
    public void reset() {
      // Clears the builder for reuse; build fails until postId is set again.
      this.postId = null;
    }
  }
}
