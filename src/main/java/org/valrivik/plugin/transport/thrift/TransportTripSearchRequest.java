/*
 * Carries the two station names of a trip search as an immutable, required pair, and converts it
 * between Thrift wire form, Android Parcels and the Builder. TransportServiceClient writes it as
 * the argument of getTrips through ADAPTER, which puts from in field 1 and to in field 2. Equality
 * and hashing cover both names and keep their roles apart. A search from one station to another is
 * therefore not equal to the reverse search.
 */
package org.valrivik.plugin.transport.thrift;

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
 * Asks for the trips between two stations, given by name.
 */
public final class TransportTripSearchRequest implements Struct, Parcelable {
  /**
   * Loader for Parcel.readValue when a request is rebuilt from a Parcel.
   */
  private static final ClassLoader CLASS_LOADER = TransportTripSearchRequest.class.getClassLoader();

  /**
   * Name of the departure station
   */
  public final String from;

  /**
   * Name of the arrival station
   */
  public final String to;

  private TransportTripSearchRequest(Parcel in) {
    // Reads from, then to, the same order writeToParcel writes them; reading them the other way
    // round would swap the stations.
    this.from = (String) in.readValue(CLASS_LOADER);
    this.to = (String) in.readValue(CLASS_LOADER);
  }

  private TransportTripSearchRequest(Builder builder) {
    this.from = builder.from;
    this.to = builder.to;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<TransportTripSearchRequest> CREATOR = new Parcelable.Creator<TransportTripSearchRequest>() {
    @Override
    public TransportTripSearchRequest createFromParcel(Parcel in) {
      return new TransportTripSearchRequest(in);
    }

    @Override
    public TransportTripSearchRequest[] newArray(int size) {
      return new TransportTripSearchRequest[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.from);
    out.writeValue(this.to);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<TransportTripSearchRequest, Builder> ADAPTER = new TransportTripSearchRequestAdapter();

  /**
   * Equal requests share one call in the worker's cache.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof TransportTripSearchRequest)) {
      return false;
    }

    TransportTripSearchRequest that = (TransportTripSearchRequest) o;
    // from is compared with from and to with to. A request from A to B is therefore not equal to
    // one from B to A, even though both hold the same two names.
    return (this.from == that.from || this.from.equals(that.from))
        && (this.to == that.to || this.to.equals(that.to));
  }

  @Override
  public int hashCode() {
    // Computes ((16777619 ^ from.hashCode()) * 0x811c9dc5 ^ to.hashCode()) * 0x811c9dc5 with int
    // overflow wrapping silently, so equal requests always hash alike.
    int hashCode = 16777619;
    hashCode ^= this.from.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.to.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "TransportTripSearchRequest{"
        + "from=" + this.from + ", "
        + "to=" + this.to
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class TransportTripSearchRequestAdapter implements Adapter<TransportTripSearchRequest, Builder> {
    @Override
    public void write(Protocol protocol, TransportTripSearchRequest struct) throws IOException {
      protocol.writeStructBegin("TransportTripSearchRequest");
      // Field ids 1 and 2, both of type STRING, are what read below matches on; renumbering or
      // retyping either one makes the reader skip it.
      protocol.writeFieldBegin("from", 1, TType.STRING);
      protocol.writeString(struct.from);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("to", 2, TType.STRING);
      protocol.writeString(struct.to);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public TransportTripSearchRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // Unknown ids, and known ids with the wrong type, are skipped. A field that never arrives
        // in the right form leaves its Builder slot null.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.from(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.to(protocol.readString());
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
      // Throws IllegalStateException if from or to was not read, checking from first.
      return builder.build();
    }

    @Override
    public TransportTripSearchRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  /**
   * Builder for TransportTripSearchRequest.
   */
  public static final class Builder implements StructBuilder<TransportTripSearchRequest> {
    private String from;

    private String to;

    public Builder() {
    }

    /**
     * Copies both names so a request can be changed one field at a time, for example setting from
     * and to anew to search the reverse direction.
     */
    public Builder(TransportTripSearchRequest struct) {
      this.from = struct.from;
      this.to = struct.to;
    }

    public Builder from(String from) {
      // Null is rejected here, so build only sees null when this setter was never called.
      Objects.requireNonNull(from, "Required field 'from' cannot be null");
      this.from = from;
      return this;
    }

    public Builder to(String to) {
      Objects.requireNonNull(to, "Required field 'to' cannot be null");
      this.to = to;
      return this;
    }

    @Override
    public TransportTripSearchRequest build() {
      if (from == null) {
        throw new IllegalStateException("Required field 'from' is missing");
      }

      if (to == null) {
        throw new IllegalStateException("Required field 'to' is missing");
      }

      return new TransportTripSearchRequest(this);
    }

    @Override
    public void reset() {
      // Clears both names, letting read reuse this builder.
      this.from = null;
      this.to = null;
    }
  }
}
