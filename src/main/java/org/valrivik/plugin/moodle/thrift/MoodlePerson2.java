/*
 * Describes a user with two required strings, the full name and a profile URL, and can be carried
 * by Thrift or packed into an Android Parcel, for example as the author inside a post. The adapter
 * writes userFullName as field 1 and url as field 2. When reading, it dispatches incoming fields
 * by id into a Builder and skips unknown ids and wrongly typed values. build turns any field still
 * unset into an IllegalStateException, so a read only ever returns a person with both strings
 * present.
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
 * A Moodle user.
 */
public final class MoodlePerson2 implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = MoodlePerson2.class.getClassLoader();

  /**
   * Full name
   */
  public final String userFullName;

  /**
   * URL of the user's profile
   */
  public final String url;

  @SuppressWarnings("unchecked")
  private MoodlePerson2(Parcel in) {
    // Reads back in the order writeToParcel wrote, name and then URL; both sides must change
    // together.
    this.userFullName = (String) in.readValue(CLASS_LOADER);
    this.url = (String) in.readValue(CLASS_LOADER);
  }

  private MoodlePerson2(Builder builder) {
    this.userFullName = builder.userFullName;
    this.url = builder.url;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<MoodlePerson2> CREATOR = new Parcelable.Creator<MoodlePerson2>() {
    @Override
    public MoodlePerson2 createFromParcel(Parcel in) {
      return new MoodlePerson2(in);
    }

    @Override
    public MoodlePerson2[] newArray(int size) {
      return new MoodlePerson2[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.userFullName);
    out.writeValue(this.url);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<MoodlePerson2, Builder> ADAPTER = new MoodlePerson2Adapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof MoodlePerson2)) {
      return false;
    }

    MoodlePerson2 that = (MoodlePerson2) o;
    // Equal only when both the name and the URL match; the == test covers the same string object
    // before String.equals runs.
    return (this.userFullName == that.userFullName || this.userFullName.equals(that.userFullName))
        && (this.url == that.url || this.url.equals(that.url));
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    // Each string's hash is XORed into the running value and then multiplied, field by field, so
    // the same two strings swapped between the fields generally hash differently.
    hashCode ^= this.userFullName.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.url.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "MoodlePerson2{"
        + "userFullName=" + this.userFullName + ", "
        + "url=" + this.url
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class MoodlePerson2Adapter implements Adapter<MoodlePerson2, Builder> {
    @Override
    public void write(Protocol protocol, MoodlePerson2 struct) throws IOException {
      protocol.writeStructBegin("MoodlePerson2");
      // Readers match on ids 1 and 2, not on these names, so the ids must stay fixed for stored or
      // remote data to read back.
      protocol.writeFieldBegin("userFullName", 1, TType.STRING);
      protocol.writeString(struct.userFullName);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("url", 2, TType.STRING);
      protocol.writeString(struct.url);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodlePerson2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        // Reads field headers until STOP, which writeFieldStop produced on the writing side.
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // Only a string is accepted for id 1; any other type is skipped, and build then
            // reports userFullName as missing.
            if (field.typeId == TType.STRING) {
              builder.userFullName(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.url(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unrecognised ids are skipped in full, which lets newer data with added fields still
            // be read.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Fails with IllegalStateException if either string never arrived, checking userFullName
      // first.
      return builder.build();
    }

    @Override
    public MoodlePerson2 read(Protocol protocol) throws IOException {
      // Each call gets its own builder, so consecutive reads never leak values into each other.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<MoodlePerson2> {
    private String userFullName;

    private String url;

    public Builder() {
    }

    /**
     * Copies both strings from an existing person, as a starting point for building a modified
     * one.
     */
    public Builder(MoodlePerson2 struct) {
      this.userFullName = struct.userFullName;
      this.url = struct.url;
    }

    /**
     * Full name
     */
    public Builder userFullName(String userFullName) {
      // A null name throws NullPointerException here, before it can reach the builder state.
      Objects.requireNonNull(userFullName, "Required field 'userFullName' cannot be null");
      this.userFullName = userFullName;
      return this;
    }

    /**
     * URL of the user's profile
     */
    public Builder url(String url) {
      Objects.requireNonNull(url, "Required field 'url' cannot be null");
      this.url = url;
      return this;
    }

    @Override
    public MoodlePerson2 build() {
      if (userFullName == null) {
        throw new IllegalStateException("Required field 'userFullName' is missing");
      }

      if (url == null) {
        throw new IllegalStateException("Required field 'url' is missing");
      }

      return new MoodlePerson2(this);
    }

    @Override
    public void reset() {
      // Returns the builder to its empty state so it can be reused for another read.
      this.userFullName = null;
      this.url = null;
    }
  }
}
