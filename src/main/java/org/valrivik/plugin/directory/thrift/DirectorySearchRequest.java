/*
 * Carries a directory search: the required query text and an optional directory id, where null
 * picks the default directory. Instances come only from Builder, which rejects a missing query.
 * The nested adapter maps query to Thrift field 1 and directoryId to field 2 in both directions.
 * The Parcel constructor and writeToParcel form a second, independent encoding that must handle
 * the two strings in the same order.
 */
package org.valrivik.plugin.directory.thrift;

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
 * A search of the directory.
 */
public final class DirectorySearchRequest implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = DirectorySearchRequest.class.getClassLoader();

  /**
   * Text to search for
   */
  public final String query;

  /**
   * Directory to search; null for the default one
   */
  public final String directoryId;

  private DirectorySearchRequest(Parcel in) {
    // Reads query and then directoryId, matching writeToParcel; swapping either side would
    // silently exchange the two strings. This path does not go through Builder, so query is not
    // checked here.
    this.query = (String) in.readValue(CLASS_LOADER);
    this.directoryId = (String) in.readValue(CLASS_LOADER);
  }

  private DirectorySearchRequest(Builder builder) {
    // Only reached from build, after the query check, so query is non-null here while directoryId
    // may be null.
    this.query = builder.query;
    this.directoryId = builder.directoryId;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<DirectorySearchRequest> CREATOR = new Parcelable.Creator<DirectorySearchRequest>() {
    @Override
    public DirectorySearchRequest createFromParcel(Parcel in) {
      return new DirectorySearchRequest(in);
    }

    @Override
    public DirectorySearchRequest[] newArray(int size) {
      return new DirectorySearchRequest[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.query);
    out.writeValue(this.directoryId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<DirectorySearchRequest, Builder> ADAPTER = new DirectorySearchRequestAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof DirectorySearchRequest)) {
      return false;
    }

    DirectorySearchRequest that = (DirectorySearchRequest) o;
    // directoryId counts as equal when both sides are null or both strings match. A null on one
    // side and a string on the other is unequal.
    return (this.query == that.query || this.query.equals(that.query))
        && (this.directoryId == that.directoryId || (this.directoryId != null && this.directoryId.equals(that.directoryId)));
  }

  @Override
  public int hashCode() {
    // Each field is XORed in and then multiplied, so the result depends on field order. A null
    // directoryId contributes 0, which keeps two requests with null directoryIds hashing alike, as
    // equals requires.
    int hashCode = 16777619;
    hashCode ^= this.query.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (directoryId == null) ? 0 : this.directoryId.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DirectorySearchRequest{"
        + "query=" + this.query + ", "
        + "directoryId=" + this.directoryId
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DirectorySearchRequestAdapter implements Adapter<DirectorySearchRequest, Builder> {
    @Override
    public void write(Protocol protocol, DirectorySearchRequest struct) throws IOException {
      protocol.writeStructBegin("DirectorySearchRequest");
      // query is always written, since build guarantees it.
      protocol.writeFieldBegin("query", 1, TType.STRING);
      protocol.writeString(struct.query);
      protocol.writeFieldEnd();
      // A null directoryId is left out of the message rather than written as a string. The reader
      // then leaves it null, which is the default-directory case.
      if (struct.directoryId != null) {
        protocol.writeFieldBegin("directoryId", 2, TType.STRING);
        protocol.writeString(struct.directoryId);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectorySearchRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields are matched by id, not by position. Unknown ids, and known ids with an unexpected
      // type, are skipped.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.query(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              // If field 2 never arrives, directoryId stays null in the Builder.
              builder.directoryId(protocol.readString());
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
      // Throws IllegalStateException when field 1 was absent or had the wrong type.
      return builder.build();
    }

    @Override
    public DirectorySearchRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<DirectorySearchRequest> {
    private String query;

    private String directoryId;

    public Builder() {
    }

    public Builder(DirectorySearchRequest struct) {
      // Copies both fields, so a copy can be changed, for instance to another directoryId, without
      // altering the original.
      this.query = struct.query;
      this.directoryId = struct.directoryId;
    }

    /**
     * Text to search for
     */
    public Builder query(String query) {
      // Fails fast on null. An empty string passes and is sent as it is.
      Objects.requireNonNull(query, "Required field 'query' cannot be null");
      this.query = query;
      return this;
    }

    /**
     * Directory to search; null for the default one
     */
    public Builder directoryId(String directoryId) {
      // There is no null check here because null is a valid value for this field.
      this.directoryId = directoryId;
      return this;
    }

    @Override
    public DirectorySearchRequest build() {
      if (query == null) {
        throw new IllegalStateException("Required field 'query' is missing");
      }

      return new DirectorySearchRequest(this);
    }

    @Override
    public void reset() {
      // After reset, query is missing again, so build throws until it is set.
      this.query = null;
      this.directoryId = null;
    }
  }
}
