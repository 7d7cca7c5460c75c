/*
 * Describes one leg of a trip and carries it through Thrift streams and Android parcels.
 * Departure, arrival and foot are required and enforced by the Builder; times, positions, lineName
 * and footDuration are optional and are simply absent on the wire when null. The adapter writes
 * fields 1 to 9 in id order, reads them in any order, and delegates nested stations to
 * TransportStation's adapter. Parcel writing and reading use one shared field order with no tags,
 * so both sides must change together.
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
 * One part of a trip: a ride on a line between two stations, or a walk (foot) between them.
 */
public final class TransportConnection implements Struct, Parcelable {
  /**
   * Passed to Parcel.readValue so the nested TransportStation values can be rebuilt.
   */
  private static final ClassLoader CLASS_LOADER = TransportConnection.class.getClassLoader();

  /**
   * Where this part starts
   */
  public final TransportStation departure;

  /**
   * Where this part ends
   */
  public final TransportStation arrival;

  /**
   * Departure time, in epoch milliseconds (rides only)
   */
  public final Long departureTime;

  /**
   * Arrival time, in epoch milliseconds (rides only)
   */
  public final Long arrivalTime;

  /**
   * Platform or track at the departure station
   */
  public final String departurePosition;

  /**
   * Platform or track at the arrival station
   */
  public final String arrivalPosition;

  /**
   * Name of the line ridden (none for a walk)
   */
  public final String lineName;

  /**
   * True for a walk
   */
  public final Boolean foot;

  /**
   * Length of a walk, in minutes
   */
  public final Integer footDuration;

  /**
   * Reads fields in exactly the order writeToParcel writes them.
   */
  private TransportConnection(Parcel in) {
    // A null written for an absent field reads back as null; a parcel written in a different order
    // would fail these casts or swap same-typed values, such as the two positions.
    this.departure = (TransportStation) in.readValue(CLASS_LOADER);
    this.arrival = (TransportStation) in.readValue(CLASS_LOADER);
    this.departureTime = (Long) in.readValue(CLASS_LOADER);
    this.arrivalTime = (Long) in.readValue(CLASS_LOADER);
    this.departurePosition = (String) in.readValue(CLASS_LOADER);
    this.arrivalPosition = (String) in.readValue(CLASS_LOADER);
    this.lineName = (String) in.readValue(CLASS_LOADER);
    this.foot = (Boolean) in.readValue(CLASS_LOADER);
    this.footDuration = (Integer) in.readValue(CLASS_LOADER);
  }

  /**
   * Copies the builder's references as they are; build() has already checked the required fields.
   */
  private TransportConnection(Builder builder) {
    this.departure = builder.departure;
    this.arrival = builder.arrival;
    this.departureTime = builder.departureTime;
    this.arrivalTime = builder.arrivalTime;
    this.departurePosition = builder.departurePosition;
    this.arrivalPosition = builder.arrivalPosition;
    this.lineName = builder.lineName;
    this.foot = builder.foot;
    this.footDuration = builder.footDuration;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<TransportConnection> CREATOR = new Parcelable.Creator<TransportConnection>() {
    @Override
    public TransportConnection createFromParcel(Parcel in) {
      return new TransportConnection(in);
    }

    @Override
    public TransportConnection[] newArray(int size) {
      return new TransportConnection[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The order here is the contract with the Parcel constructor: stations, times, positions,
    // lineName, foot, footDuration.
    out.writeValue(this.departure);
    out.writeValue(this.arrival);
    out.writeValue(this.departureTime);
    out.writeValue(this.arrivalTime);
    out.writeValue(this.departurePosition);
    out.writeValue(this.arrivalPosition);
    out.writeValue(this.lineName);
    out.writeValue(this.foot);
    out.writeValue(this.footDuration);
  }

  @Override
  public int describeContents() {
    // Returns 0 because no file descriptors are written into the parcel.
    return 0;
  }

  /**
   * Shared adapter with no fields of its own; write(Protocol) below delegates to it.
   */
  public static final Adapter<TransportConnection, Builder> ADAPTER = new TransportConnectionAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof TransportConnection)) {
      return false;
    }

    TransportConnection that = (TransportConnection) o;
    // departure, arrival and foot are compared without null checks because build() requires them;
    // each optional field matches when both sides are null, so two walks with no lineName compare
    // equal on that field.
    return (this.departure == that.departure || this.departure.equals(that.departure))
        && (this.arrival == that.arrival || this.arrival.equals(that.arrival))
        && (this.departureTime == that.departureTime || (this.departureTime != null && this.departureTime.equals(that.departureTime)))
        && (this.arrivalTime == that.arrivalTime || (this.arrivalTime != null && this.arrivalTime.equals(that.arrivalTime)))
        && (this.departurePosition == that.departurePosition || (this.departurePosition != null && this.departurePosition.equals(that.departurePosition)))
        && (this.arrivalPosition == that.arrivalPosition || (this.arrivalPosition != null && this.arrivalPosition.equals(that.arrivalPosition)))
        && (this.lineName == that.lineName || (this.lineName != null && this.lineName.equals(that.lineName)))
        && (this.foot == that.foot || this.foot.equals(that.foot))
        && (this.footDuration == that.footDuration || (this.footDuration != null && this.footDuration.equals(that.footDuration)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed, then for each field in declaration order XORs in its hash and
    // multiplies by a constant; int overflow simply wraps. Null optional fields add 0, so a walk
    // with only the three required fields hashes from those alone.
    int hashCode = 16777619;
    hashCode ^= this.departure.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.arrival.hashCode();
    hashCode *= 0x811c9dc5;
    // The conditional forms the whole right-hand side of ^=, so a null time contributes 0 and
    // hashCode is never called on null.
    hashCode ^= (departureTime == null) ? 0 : this.departureTime.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (arrivalTime == null) ? 0 : this.arrivalTime.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (departurePosition == null) ? 0 : this.departurePosition.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (arrivalPosition == null) ? 0 : this.arrivalPosition.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (lineName == null) ? 0 : this.lineName.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.foot.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (footDuration == null) ? 0 : this.footDuration.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    // String concatenation prints null for absent optional fields, such as lineName=null on a
    // walk.
    return "TransportConnection{"
        + "departure=" + this.departure + ", "
        + "arrival=" + this.arrival + ", "
        + "departureTime=" + this.departureTime + ", "
        + "arrivalTime=" + this.arrivalTime + ", "
        + "departurePosition=" + this.departurePosition + ", "
        + "arrivalPosition=" + this.arrivalPosition + ", "
        + "lineName=" + this.lineName + ", "
        + "foot=" + this.foot + ", "
        + "footDuration=" + this.footDuration
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    // Delegates to ADAPTER so the struct and its adapter share one write path.
    ADAPTER.write(protocol, this);
  }

  private static final class TransportConnectionAdapter implements Adapter<TransportConnection, Builder> {
    @Override
    public void write(Protocol protocol, TransportConnection struct) throws IOException {
      protocol.writeStructBegin("TransportConnection");
      // Required fields 1, 2 and 8 are always written, so write needs departure, arrival and foot
      // to be non-null.
      protocol.writeFieldBegin("departure", 1, TType.STRUCT);
      TransportStation.ADAPTER.write(protocol, struct.departure);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("arrival", 2, TType.STRUCT);
      TransportStation.ADAPTER.write(protocol, struct.arrival);
      protocol.writeFieldEnd();
      // Optional fields are left out of the stream when null.
      if (struct.departureTime != null) {
        protocol.writeFieldBegin("departureTime", 3, TType.I64);
        // Unboxes the Long; the null check above keeps this from reaching a null.
        protocol.writeI64(struct.departureTime);
        protocol.writeFieldEnd();
      }
      if (struct.arrivalTime != null) {
        protocol.writeFieldBegin("arrivalTime", 4, TType.I64);
        protocol.writeI64(struct.arrivalTime);
        protocol.writeFieldEnd();
      }
      if (struct.departurePosition != null) {
        protocol.writeFieldBegin("departurePosition", 5, TType.STRING);
        protocol.writeString(struct.departurePosition);
        protocol.writeFieldEnd();
      }
      if (struct.arrivalPosition != null) {
        protocol.writeFieldBegin("arrivalPosition", 6, TType.STRING);
        protocol.writeString(struct.arrivalPosition);
        protocol.writeFieldEnd();
      }
      if (struct.lineName != null) {
        protocol.writeFieldBegin("lineName", 7, TType.STRING);
        protocol.writeString(struct.lineName);
        protocol.writeFieldEnd();
      }
      // foot is written even when false, so readers always see field 8.
      protocol.writeFieldBegin("foot", 8, TType.BOOL);
      protocol.writeBool(struct.foot);
      protocol.writeFieldEnd();
      if (struct.footDuration != null) {
        protocol.writeFieldBegin("footDuration", 9, TType.I32);
        protocol.writeI32(struct.footDuration);
        protocol.writeFieldEnd();
      }
      // The STOP marker ends the field list for the read loop.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public TransportConnection read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads field headers until STOP; fields may come in any order, and a repeated id overwrites
      // the earlier value.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRUCT) {
              // The nested station is decoded in full by TransportStation's adapter before the
              // loop reads the next header.
              builder.departure(TransportStation.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRUCT) {
              builder.arrival(TransportStation.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.I64) {
              // The primitive long is boxed into the builder's Long.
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
            if (field.typeId == TType.STRING) {
              builder.departurePosition(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 6:
            if (field.typeId == TType.STRING) {
              builder.arrivalPosition(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 7:
            if (field.typeId == TType.STRING) {
              builder.lineName(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 8:
            if (field.typeId == TType.BOOL) {
              // If field 8 arrives with another type it is skipped, foot stays unset and build()
              // below fails.
              builder.foot(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 9:
            if (field.typeId == TType.I32) {
              builder.footDuration(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown ids are skipped by wire type, so streams with extra fields still decode.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Fails with IllegalStateException when a required field never arrived; for example, a
      // stream with fields 1 and 2 but no 8 gives "Required field 'foot' is missing".
      return builder.build();
    }

    @Override
    public TransportConnection read(Protocol protocol) throws IOException {
      // Starts each read with a fresh builder so no values carry over from a previous read.
      return read(protocol, new Builder());
    }
  }

  /**
   * Builder for TransportConnection.
   */
  public static final class Builder implements StructBuilder<TransportConnection> {
    /**
     * Fields stay null until set; only build() decides whether the required ones are present.
     */
    private TransportStation departure;

    private TransportStation arrival;

    private Long departureTime;

    private Long arrivalTime;

    private String departurePosition;

    private String arrivalPosition;

    private String lineName;

    private Boolean foot;

    private Integer footDuration;

    public Builder() {
    }

    /**
     * Copies every field reference, so a changed copy can be built without touching the original
     * struct.
     */
    public Builder(TransportConnection struct) {
      this.departure = struct.departure;
      this.arrival = struct.arrival;
      this.departureTime = struct.departureTime;
      this.arrivalTime = struct.arrivalTime;
      this.departurePosition = struct.departurePosition;
      this.arrivalPosition = struct.arrivalPosition;
      this.lineName = struct.lineName;
      this.foot = struct.foot;
      this.footDuration = struct.footDuration;
    }

    public Builder departure(TransportStation departure) {
      // Required setters reject null at once with NullPointerException; a field that is never set
      // is caught later by build() instead.
      Objects.requireNonNull(departure, "Required field 'departure' cannot be null");
      this.departure = departure;
      return this;
    }

    public Builder arrival(TransportStation arrival) {
      Objects.requireNonNull(arrival, "Required field 'arrival' cannot be null");
      this.arrival = arrival;
      return this;
    }

    public Builder departureTime(Long departureTime) {
      // Optional setters accept null, which clears the field and drops it from the written stream.
      this.departureTime = departureTime;
      return this;
    }

    public Builder arrivalTime(Long arrivalTime) {
      this.arrivalTime = arrivalTime;
      return this;
    }

    public Builder departurePosition(String departurePosition) {
      this.departurePosition = departurePosition;
      return this;
    }

    public Builder arrivalPosition(String arrivalPosition) {
      this.arrivalPosition = arrivalPosition;
      return this;
    }

    public Builder lineName(String lineName) {
      this.lineName = lineName;
      return this;
    }

    public Builder foot(Boolean foot) {
      // foot is required like the stations, so this setter cannot clear it back to null.
      Objects.requireNonNull(foot, "Required field 'foot' cannot be null");
      this.foot = foot;
      return this;
    }

    public Builder footDuration(Integer footDuration) {
      // footDuration is kept whatever foot holds; nothing here ties it to walks.
      this.footDuration = footDuration;
      return this;
    }

    @Override
    public TransportConnection build() {
      // Checks run departure, arrival, foot in that order, so an empty builder reports departure
      // as missing first.
      if (departure == null) {
        throw new IllegalStateException("Required field 'departure' is missing");
      }

      if (arrival == null) {
        throw new IllegalStateException("Required field 'arrival' is missing");
      }

      if (foot == null) {
        throw new IllegalStateException("Required field 'foot' is missing");
      }

      return new TransportConnection(this);
    }

    @Override
    public void reset() {
      this.departure = null;
      this.arrival = null;
      this.departureTime = null;
      this.arrivalTime = null;
      this.departurePosition = null;
      this.arrivalPosition = null;
      this.lineName = null;
      this.foot = null;
      this.footDuration = null;
    }
  }
}
