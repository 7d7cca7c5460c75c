/*
 * Wraps one required query string for a search call, readable and writable as a Thrift struct and
 * as an Android Parcelable. The adapter writes the query as field 1. When reading, it fills a
 * Builder whose build throws if field 1 never arrived with string type. Equality, hashing and
 * toString depend only on the query text.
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
 * Asks for the messages, of all folders, that match a query.
 */
public final class CommSearchRequest implements Struct, Parcelable {
  private static final ClassLoader CLASS_LOADER = CommSearchRequest.class.getClassLoader();

  public final String query;

  private CommSearchRequest(Parcel in) {
    // Must mirror writeToParcel: one value, read back as a String.
    this.query = (String) in.readValue(CLASS_LOADER);
  }

  private CommSearchRequest(Builder builder) {
    this.query = builder.query;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CommSearchRequest> CREATOR = new Parcelable.Creator<CommSearchRequest>() {
    @Override
    public CommSearchRequest createFromParcel(Parcel in) {
      return new CommSearchRequest(in);
    }

    @Override
    public CommSearchRequest[] newArray(int size) {
      return new CommSearchRequest[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.query);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CommSearchRequest, Builder> ADAPTER = new CommSearchRequestAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CommSearchRequest)) {
      return false;
    }

    CommSearchRequest that = (CommSearchRequest) o;
    // There is no null guard on query because build never produces an instance without one. The ==
    // check only short-cuts identical references, and equals compares the text, so two separately
    // built requests for the same text are equal.
    return this.query == that.query || this.query.equals(that.query);
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    // Mixes the query's hash into a fixed seed and multiplies by a fixed constant, so requests
    // equal by text hash alike.
    hashCode ^= this.query.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CommSearchRequest{"
        + "query=" + this.query
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CommSearchRequestAdapter implements Adapter<CommSearchRequest, Builder> {
    @Override
    public void write(Protocol protocol, CommSearchRequest struct) throws IOException {
      protocol.writeStructBegin("CommSearchRequest");
      // The query is always written because it is required; there is no null branch as there is
      // for optional fields elsewhere.
      protocol.writeFieldBegin("query", 1, TType.STRING);
      protocol.writeString(struct.query);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommSearchRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Unknown ids and any field 1 that is not a string are skipped. After this loop the builder
      // holds a query only if a string field 1 was seen; if several arrive, the last one wins.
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

          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when the input carried no usable query field.
      return builder.build();
    }

    @Override
    public CommSearchRequest read(Protocol protocol) throws IOException {
      // A fresh Builder ensures no query from an earlier read can satisfy build.
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CommSearchRequest> {
    private String query;

    public Builder() {
    }

    public Builder(CommSearchRequest struct) {
      this.query = struct.query;
    }

    /**
     * Required setter: null fails immediately with NullPointerException.
     */
    public Builder query(String query) {
      if (query == null) {
        throw new NullPointerException("Required field 'query' cannot be null");
      }
      this.query = query;
      return this;
    }

    /**
     * Second guard for a Builder that was never given a query or was reset.
     */
    @Override
    public CommSearchRequest build() {
      if (this.query == null) {
        throw new IllegalStateException("Required field 'query' is missing");
      }
      return new CommSearchRequest(this);
    }

    @Override
    public void reset() {
      // Clears the query so the Builder can be reused for another request.
      this.query = null;
    }
  }
}
