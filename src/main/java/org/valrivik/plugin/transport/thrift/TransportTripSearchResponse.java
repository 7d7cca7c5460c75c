/*
 * Wraps the list of trips returned by getTrips; TransportServiceClient reads it through ADAPTER as
 * field 0 of the call's result. The list is required but may be empty. A reply whose trips field
 * never arrives fails in build with IllegalStateException, while a list header with count 0 yields
 * a response with no trips. Trips keep the order in which they were read. Each trip is decoded by
 * TransportTrip.ADAPTER, so one trip missing a required field fails the whole response.
 */
package org.valrivik.plugin.transport.thrift;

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
 * The trips found between two stations, by departure time; empty when there are none.
 */
public final class TransportTripSearchResponse implements Struct, Parcelable {
  /**
   * Loader for readValue, which must rebuild each TransportTrip in the list.
   */
  private static final ClassLoader CLASS_LOADER = TransportTripSearchResponse.class.getClassLoader();

  public final List<TransportTrip> trips;

  @SuppressWarnings("unchecked")
  private TransportTripSearchResponse(Parcel in) {
    // Rebuilt from the single writeValue in writeToParcel.
    this.trips = (List<TransportTrip>) in.readValue(CLASS_LOADER);
  }

  private TransportTripSearchResponse(Builder builder) {
    // Wraps the Builder's list without copying it, so callers cannot change trips through this
    // field.
    this.trips = Collections.unmodifiableList(builder.trips);
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<TransportTripSearchResponse> CREATOR = new Parcelable.Creator<TransportTripSearchResponse>() {
    @Override
    public TransportTripSearchResponse createFromParcel(Parcel in) {
      return new TransportTripSearchResponse(in);
    }

    @Override
    public TransportTripSearchResponse[] newArray(int size) {
      return new TransportTripSearchResponse[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.trips);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<TransportTripSearchResponse, Builder> ADAPTER = new TransportTripSearchResponseAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof TransportTripSearchResponse)) {
      return false;
    }

    TransportTripSearchResponse that = (TransportTripSearchResponse) o;
    // Uses list equality: the same number of trips, equal pairwise, in the same order.
    return (this.trips == that.trips || this.trips.equals(that.trips));
  }

  @Override
  public int hashCode() {
    // Computes (16777619 ^ trips.hashCode()) * 0x811c9dc5 in wrapping int arithmetic.
    // List.hashCode mixes in each trip's hash in order, which matches the order-sensitive equals.
    int hashCode = 16777619;
    hashCode ^= this.trips.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "TransportTripSearchResponse{"
        + "trips=" + this.trips
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class TransportTripSearchResponseAdapter implements Adapter<TransportTripSearchResponse, Builder> {
    @Override
    public void write(Protocol protocol, TransportTripSearchResponse struct) throws IOException {
      protocol.writeStructBegin("TransportTripSearchResponse");
      protocol.writeFieldBegin("trips", 1, TType.LIST);
      // The count in the list header tells the reader how many TransportTrip structs follow. An
      // empty list writes a header with 0 and no elements.
      protocol.writeListBegin(TType.STRUCT, struct.trips.size());
      for (TransportTrip _iter0 : struct.trips) {
        TransportTrip.ADAPTER.write(protocol, _iter0);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public TransportTripSearchResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              // Presized from the header count. Each element is read in full by
              // TransportTrip.ADAPTER before the next one starts.
              List<TransportTrip> _list0 = new ArrayList<>(listMetadata.size);
              for (int _i0 = 0; _i0 < listMetadata.size; ++_i0) {
                _list0.add(TransportTrip.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              builder.trips(_list0);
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
      // Throws IllegalStateException when field 1 never arrived as a list.
      return builder.build();
    }

    @Override
    public TransportTripSearchResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  /**
   * Builder for TransportTripSearchResponse.
   */
  public static final class Builder implements StructBuilder<TransportTripSearchResponse> {
    private List<TransportTrip> trips;

    public Builder() {
    }

    /**
     * Shares the response's unmodifiable list; build wraps it again without copying.
     */
    public Builder(TransportTripSearchResponse struct) {
      this.trips = struct.trips;
    }

    public Builder trips(List<TransportTrip> trips) {
      // Rejects null. An empty list is allowed, and is how a search with no results is built.
      Objects.requireNonNull(trips, "Required field 'trips' cannot be null");
      this.trips = trips;
      return this;
    }

    @Override
    public TransportTripSearchResponse build() {
      if (trips == null) {
        throw new IllegalStateException("Required field 'trips' is missing");
      }

      return new TransportTripSearchResponse(this);
    }

    @Override
    public void reset() {
      // Clears trips so the builder can be passed to read again.
      this.trips = null;
    }
  }
}
