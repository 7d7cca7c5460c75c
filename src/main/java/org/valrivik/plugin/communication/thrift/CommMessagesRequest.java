/*
 * Carries a single required folder, both as a Thrift struct through its adapter and as a
 * Parcelable. The folder travels on the wire as its integer value in field 1. Reading maps that
 * integer back with CommMessageFolder.findByValue and fails with a protocol error for numbers it
 * does not know. Builder.folder refuses null and build refuses a missing folder, so every built
 * request has one.
 */
package org.valrivik.plugin.communication.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * Asks for the messages of one folder.
 */
public final class CommMessagesRequest implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = CommMessagesRequest.class.getClassLoader();

  public final CommMessageFolder folder;

  private CommMessagesRequest(Parcel in) {
    // The folder passes through Parcel.writeValue and readValue as an object, so the cast back
    // must match what writeToParcel stored.
    this.folder = (CommMessageFolder) in.readValue(CLASS_LOADER);
  }

  private CommMessagesRequest(Builder builder) {
    this.folder = builder.folder;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CommMessagesRequest> CREATOR = new Parcelable.Creator<CommMessagesRequest>() {
    @Override
    public CommMessagesRequest createFromParcel(Parcel in) {
      return new CommMessagesRequest(in);
    }

    @Override
    public CommMessagesRequest[] newArray(int size) {
      return new CommMessagesRequest[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.folder);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CommMessagesRequest, Builder> ADAPTER = new CommMessagesRequestAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CommMessagesRequest)) {
      return false;
    }

    CommMessagesRequest that = (CommMessagesRequest) o;
    // Enum constants are singletons, so comparing references with == is enough here.
    return this.folder == that.folder;
  }

  @Override
  public int hashCode() {
    // Same seed, XOR and multiply scheme as the other structs, applied to the one field.
    int hashCode = 16777619;
    hashCode ^= this.folder.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CommMessagesRequest{"
        + "folder=" + this.folder
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CommMessagesRequestAdapter implements Adapter<CommMessagesRequest, Builder> {
    @Override
    public void write(Protocol protocol, CommMessagesRequest struct) throws IOException {
      protocol.writeStructBegin("CommMessagesRequest");
      protocol.writeFieldBegin("folder", 1, TType.I32);
      // Writes the enum's value field, not its ordinal: DRAFTS goes out as 4, while its ordinal is
      // 3.
      protocol.writeI32(struct.folder.value);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommMessagesRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // The raw int is read first so the error message can quote it. For example, 7 finds
              // no folder and stops the whole read with a PROTOCOL_ERROR, rather than being
              // skipped like an unknown field id.
              int rawValue = protocol.readI32();
              CommMessageFolder value = CommMessageFolder.findByValue(rawValue);
              if (value == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type CommMessageFolder: " + rawValue);
              }
              builder.folder(value);
            } else {
              // A folder sent with a type other than I32 is skipped, and build then fails because
              // no folder was set.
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
      return builder.build();
    }

    @Override
    public CommMessagesRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CommMessagesRequest> {
    private CommMessageFolder folder;

    public Builder() {
    }

    public Builder(CommMessagesRequest struct) {
      this.folder = struct.folder;
    }

    /**
     * Rejects null at once. build repeats the check for a Builder whose folder was never set or
     * was reset.
     */
    public Builder folder(CommMessageFolder folder) {
      if (folder == null) {
        throw new NullPointerException("Required field 'folder' cannot be null");
      }
      this.folder = folder;
      return this;
    }

    @Override
    public CommMessagesRequest build() {
      if (this.folder == null) {
        throw new IllegalStateException("Required field 'folder' is missing");
      }
      return new CommMessagesRequest(this);
    }

    @Override
    public void reset() {
      // Clears the folder so the Builder can be reused; build will fail until folder is called
      // again.
      this.folder = null;
    }
  }
}
