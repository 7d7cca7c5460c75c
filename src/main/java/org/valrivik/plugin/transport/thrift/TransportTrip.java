/*
 * Represents one trip as an immutable value made of two stations, departure and arrival instants
 * as boxed longs, and a list of TransportConnection parts. Like the other structs here, it
 * converts between Thrift wire form, Android Parcels and the Builder. The adapter delegates each
 * station to TransportStation.ADAPTER and each part to TransportConnection.ADAPTER. All five
 * fields are required: read collects them into a Builder, and build rejects the trip if any is
 * absent, though an empty parts list is accepted. equals and hashCode cover every field, including
 * every part in order.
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
 * A trip from one station to another: its parts (rides and walks) in travel order.
 */
public final class TransportTrip implements Struct, Parcelable {
  /**
   * Given to readValue so the nested stations and the list's elements can be rebuilt from the
   * Parcel.
   */
  private static final ClassLoader CLASS_LOADER = TransportTrip.class.getClassLoader();

  public final TransportStation from;

  public final TransportStation to;

  /**
   * Departure time, in epoch milliseconds
   */
  public final Long departureTime;

  /**
   * Arrival time, in epoch milliseconds
   */
  public final Long arrivalTime;

  /**
   * The rides and walks, in travel order
   */
  public final List<TransportConnection> parts;

  /**
   * Reads fields in exactly the order writeToParcel writes them.
   */
  @SuppressWarnings("unchecked")
  private TransportTrip(Parcel in) {
    this.from = (TransportStation) in.readValue(CLASS_LOADER);
    this.to = (TransportStation) in.readValue(CLASS_LOADER);
    this.departureTime = (Long) in.readValue(CLASS_LOADER);
    this.arrivalTime = (Long) in.readValue(CLASS_LOADER);
    this.parts = (List<TransportConnection>) in.readValue(CLASS_LOADER);
  }

  private TransportTrip(Builder builder) {
    this.from = builder.from;
    this.to = builder.to;
    this.departureTime = builder.departureTime;
    this.arrivalTime = builder.arrivalTime;
    // unmodifiableList wraps the Builder's list without copying it. Callers cannot change parts
    // through this field, but changes to the list originally passed to Builder.parts still show
    // through.
    this.parts = Collections.unmodifiableList(builder.parts);
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<TransportTrip> CREATOR = new Parcelable.Creator<TransportTrip>() {
    @Override
    public TransportTrip createFromParcel(Parcel in) {
      return new TransportTrip(in);
    }

    @Override
    public TransportTrip[] newArray(int size) {
      return new TransportTrip[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // This write order is the read order in TransportTrip(Parcel). A new field must go in the same
    // position in both, or every later field is read into the wrong slot.
    out.writeValue(this.from);
    out.writeValue(this.to);
    out.writeValue(this.departureTime);
    out.writeValue(this.arrivalTime);
    out.writeValue(this.parts);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<TransportTrip, Builder> ADAPTER = new TransportTripAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof TransportTrip)) {
      return false;
    }

    TransportTrip that = (TransportTrip) o;
    // Compares all five fields by value. With Long and List equals, two separately built trips
    // with the same stations, the same times and equal parts in the same order are equal.
    return (this.from == that.from || this.from.equals(that.from))
        && (this.to == that.to || this.to.equals(that.to))
        && (this.departureTime == that.departureTime || this.departureTime.equals(that.departureTime))
        && (this.arrivalTime == that.arrivalTime || this.arrivalTime.equals(that.arrivalTime))
        && (this.parts == that.parts || this.parts.equals(that.parts));
  }

  @Override
  public int hashCode() {
    // Folds each field in turn as h = (h ^ field.hashCode()) * 0x811c9dc5, starting from 16777619
    // and wrapping on int overflow. The same fields feed equals, so equal trips always hash alike.
    int hashCode = 16777619;
    hashCode ^= this.from.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.to.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.departureTime.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.arrivalTime.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.parts.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "TransportTrip{"
        + "from=" + this.from + ", "
        + "to=" + this.to + ", "
        + "departureTime=" + this.departureTime + ", "
        + "arrivalTime=" + this.arrivalTime + ", "
        + "parts=" + this.parts
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class TransportTripAdapter implements Adapter<TransportTrip, Builder> {
    @Override
    public void write(Protocol protocol, TransportTrip struct) throws IOException {
      protocol.writeStructBegin("TransportTrip");
      protocol.writeFieldBegin("from", 1, TType.STRUCT);
      TransportStation.ADAPTER.write(protocol, struct.from);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("to", 2, TType.STRUCT);
      TransportStation.ADAPTER.write(protocol, struct.to);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("departureTime", 3, TType.I64);
      // departureTime is a Long and is unboxed here; the Builder guarantees it is set on any built
      // trip.
      protocol.writeI64(struct.departureTime);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("arrivalTime", 4, TType.I64);
      protocol.writeI64(struct.arrivalTime);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("parts", 5, TType.LIST);
      // The list header carries the element type and the count before the elements. The reader
      // uses that count to know how many TransportConnection structs follow.
      protocol.writeListBegin(TType.STRUCT, struct.parts.size());
      for (TransportConnection _iter0 : struct.parts) {
        TransportConnection.ADAPTER.write(protocol, _iter0);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public TransportTrip read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // Each case checks both the id and the wire type. A mismatch is skipped and leaves that
        // Builder field unset, which build then reports as missing.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRUCT) {
              builder.from(TransportStation.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRUCT) {
              builder.to(TransportStation.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.I64) {
              builder.departureTime(protocol.readI64());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.I64) {
              builder.arrivalTime(protocol.readI64());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 5:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              // Presized from the count in the list header. The loop reads exactly that many
              // parts, so a count of 0 yields an empty list, which build accepts.
              List<TransportConnection> _list0 = new ArrayList<>(listMetadata.size);
              for (int _i0 = 0; _i0 < listMetadata.size; ++_i0) {
                _list0.add(TransportConnection.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              // Hands over a plain ArrayList; the private constructor later wraps it as
              // unmodifiable.
              builder.parts(_list0);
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
      // Throws IllegalStateException naming the first field that never arrived, checking from, to,
      // departureTime, arrivalTime and parts in that order.
      return builder.build();
    }

    @Override
    public TransportTrip read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  /**
   * Builder for TransportTrip.
   */
  public static final class Builder implements StructBuilder<TransportTrip> {
    private TransportStation from;

    private TransportStation to;

    private Long departureTime;

    private Long arrivalTime;

    private List<TransportConnection> parts;

    public Builder() {
    }

    /**
     * Copies references only. parts is the trip's unmodifiable list, which build wraps again
     * without copying.
     */
    public Builder(TransportTrip struct) {
      this.from = struct.from;
      this.to = struct.to;
      this.departureTime = struct.departureTime;
      this.arrivalTime = struct.arrivalTime;
      this.parts = struct.parts;
    }

    public Builder from(TransportStation from) {
      Objects.requireNonNull(from, "Required field 'from' cannot be null");
      this.from = from;
      return this;
    }

    public Builder to(TransportStation to) {
      Objects.requireNonNull(to, "Required field 'to' cannot be null");
      this.to = to;
      return this;
    }

    /**
     * Takes a boxed Long so null can be rejected here; the long from readI64 is autoboxed on the
     * way in.
     */
    public Builder departureTime(Long departureTime) {
      Objects.requireNonNull(departureTime, "Required field 'departureTime' cannot be null");
      this.departureTime = departureTime;
      return this;
    }

    public Builder arrivalTime(Long arrivalTime) {
      Objects.requireNonNull(arrivalTime, "Required field 'arrivalTime' cannot be null");
      this.arrivalTime = arrivalTime;
      return this;
    }

    /**
     * The list is kept, not copied, and the built trip sees it through an unmodifiable view.
     */
    public Builder parts(List<TransportConnection> parts) {
      Objects.requireNonNull(parts, "Required field 'parts' cannot be null");
      this.parts = parts;
      return this;
    }

    @Override
    public TransportTrip build() {
      // Checks presence only; the values, such as how the two times relate, are taken as given.
      if (from == null) {
        throw new IllegalStateException("Required field 'from' is missing");
      }

      if (to == null) {
        throw new IllegalStateException("Required field 'to' is missing");
      }

      if (departureTime == null) {
        throw new IllegalStateException("Required field 'departureTime' is missing");
      }

      if (arrivalTime == null) {
        throw new IllegalStateException("Required field 'arrivalTime' is missing");
      }

      if (parts == null) {
        throw new IllegalStateException("Required field 'parts' is missing");
      }

      return new TransportTrip(this);
    }

    @Override
    public void reset() {
      // Clears every field so the builder can be reused for another read.
      this.from = null;
      this.to = null;
      this.departureTime = null;
      this.arrivalTime = null;
      this.parts = null;
    }
  }
}
