/*
 * Immutable description of one watched region. It is Thrift-serialized by ADAPTER, Parcelable for
 * Android, and built through Builder, whose build() requires only id. A geofence uses centerLat,
 * centerLon and radius, while a BLE region uses uuid, major and minor.
 * BeaconsUtils.transformBleRegion turns the BLE form into an AltBeacon Region whose unique id is
 * this id. The adapter writes only the fields that are set and rebuilds the region field by field
 * through a Builder.
 */
package org.valrivik.plugin.beacons.thrift;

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
 * A region to watch: a circle on the map (geofence) or a group of iBeacons (BLE).
 */
public final class BeaconRegion implements Struct, Parcelable {
  /**
   * Class loader handed to Parcel.readValue when the boxed values and strings are read back.
   */
  private static final ClassLoader CLASS_LOADER = BeaconRegion.class.getClassLoader();

  /**
   * Identifier of the region, reported back when it is entered or left
   */
  public final String id;

  /**
   * Latitude of the center of a geofence
   */
  public final Double centerLat;

  /**
   * Longitude of the center of a geofence
   */
  public final Double centerLon;

  /**
   * Radius of a geofence, in meters
   */
  public final Double radius;

  /**
   * Proximity UUID of the iBeacons, null for any
   */
  public final String uuid;

  /**
   * Major of the iBeacons, null for any
   */
  public final Integer major;

  /**
   * Minor of the iBeacons, null for any
   */
  public final Integer minor;

  /**
   * Reads all seven values in the same order writeToParcel writes them. A null Double or Integer
   * round-trips as null, so absent fields stay absent.
   */
  private BeaconRegion(Parcel in) {
    this.id = (String) in.readValue(CLASS_LOADER);
    this.centerLat = (Double) in.readValue(CLASS_LOADER);
    this.centerLon = (Double) in.readValue(CLASS_LOADER);
    this.radius = (Double) in.readValue(CLASS_LOADER);
    this.uuid = (String) in.readValue(CLASS_LOADER);
    this.major = (Integer) in.readValue(CLASS_LOADER);
    this.minor = (Integer) in.readValue(CLASS_LOADER);
  }

  /**
   * Copies the builder's values unchanged; build() calls this only once id is set.
   */
  private BeaconRegion(Builder builder) {
    this.id = builder.id;
    this.centerLat = builder.centerLat;
    this.centerLon = builder.centerLon;
    this.radius = builder.radius;
    this.uuid = builder.uuid;
    this.major = builder.major;
    this.minor = builder.minor;
  }

  /**
   * Android's entry point for recreating a region from a Parcel or for allocating arrays of
   * regions.
   */
  @SuppressWarnings("unused")
  public static final Parcelable.Creator<BeaconRegion> CREATOR = new Parcelable.Creator<BeaconRegion>() {
    @Override
    public BeaconRegion createFromParcel(Parcel in) {
      return new BeaconRegion(in);
    }

    @Override
    public BeaconRegion[] newArray(int size) {
      return new BeaconRegion[size];
    }
  };

  /**
   * Writes the seven fields through writeValue in declaration order; this order must match the
   * Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.id);
    out.writeValue(this.centerLat);
    out.writeValue(this.centerLon);
    out.writeValue(this.radius);
    out.writeValue(this.uuid);
    out.writeValue(this.major);
    out.writeValue(this.minor);
  }

  /**
   * Zero means the parcel carries no special objects such as file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Shared, stateless adapter used by write(Protocol).
   */
  public static final Adapter<BeaconRegion, Builder> ADAPTER = new BeaconRegionAdapter();

  /**
   * Value equality over all seven fields; the six optional ones are compared null-safely.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof BeaconRegion)) {
      return false;
    }

    BeaconRegion that = (BeaconRegion) o;
    return (this.id == that.id || this.id.equals(that.id))
        && (this.centerLat == that.centerLat || (this.centerLat != null && this.centerLat.equals(that.centerLat)))
        && (this.centerLon == that.centerLon || (this.centerLon != null && this.centerLon.equals(that.centerLon)))
        && (this.radius == that.radius || (this.radius != null && this.radius.equals(that.radius)))
        && (this.uuid == that.uuid || (this.uuid != null && this.uuid.equals(that.uuid)))
        && (this.major == that.major || (this.major != null && this.major.equals(that.major)))
        && (this.minor == that.minor || (this.minor != null && this.minor.equals(that.minor)));
  }

  /**
   * Runs XOR-then-multiply over the fields in declaration order, with 0 for a null optional field.
   * A geofence and a BLE region with the same id therefore hash differently because of their other
   * fields.
   */
  @Override
  public int hashCode() {
    int hashCode = 16777619;
    hashCode ^= this.id.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (centerLat == null) ? 0 : this.centerLat.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (centerLon == null) ? 0 : this.centerLon.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (radius == null) ? 0 : this.radius.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (uuid == null) ? 0 : this.uuid.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (major == null) ? 0 : this.major.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (minor == null) ? 0 : this.minor.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "BeaconRegion{"
        + "id=" + this.id + ", "
        + "centerLat=" + this.centerLat + ", "
        + "centerLon=" + this.centerLon + ", "
        + "radius=" + this.radius + ", "
        + "uuid=" + this.uuid + ", "
        + "major=" + this.major + ", "
        + "minor=" + this.minor
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Maps ids 1 to 7 onto the fields in declaration order: 1 and 5 are strings, 2 to 4 are doubles,
   * and 6 and 7 are I32.
   */
  private static final class BeaconRegionAdapter implements Adapter<BeaconRegion, Builder> {
    @Override
    public void write(Protocol protocol, BeaconRegion struct) throws IOException {
      protocol.writeStructBegin("BeaconRegion");
      // id is always written; the other six fields follow only when non-null.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      // A geofence region normally sends fields 1 to 4, and a BLE region sends field 1 plus
      // whichever of 5 to 7 it has.
      if (struct.centerLat != null) {
        protocol.writeFieldBegin("centerLat", 2, TType.DOUBLE);
        protocol.writeDouble(struct.centerLat);
        protocol.writeFieldEnd();
      }
      if (struct.centerLon != null) {
        protocol.writeFieldBegin("centerLon", 3, TType.DOUBLE);
        protocol.writeDouble(struct.centerLon);
        protocol.writeFieldEnd();
      }
      if (struct.radius != null) {
        protocol.writeFieldBegin("radius", 4, TType.DOUBLE);
        protocol.writeDouble(struct.radius);
        protocol.writeFieldEnd();
      }
      if (struct.uuid != null) {
        protocol.writeFieldBegin("uuid", 5, TType.STRING);
        protocol.writeString(struct.uuid);
        protocol.writeFieldEnd();
      }
      if (struct.major != null) {
        protocol.writeFieldBegin("major", 6, TType.I32);
        protocol.writeI32(struct.major);
        protocol.writeFieldEnd();
      }
      if (struct.minor != null) {
        protocol.writeFieldBegin("minor", 7, TType.I32);
        protocol.writeI32(struct.minor);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    /**
     * Reads fields until STOP into the builder and then calls build(), which throws
     * IllegalStateException if id never arrived. A field whose wire type does not match is
     * skipped, so, for example, a major sent as a string leaves major null, meaning any major.
     */
    @Override
    public BeaconRegion read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.id(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.DOUBLE) {
              // readDouble's primitive result is boxed into the Double that the builder stores.
              builder.centerLat(protocol.readDouble());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.DOUBLE) {
              builder.centerLon(protocol.readDouble());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.DOUBLE) {
              builder.radius(protocol.readDouble());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 5:
            if (field.typeId == TType.STRING) {
              builder.uuid(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 6:
            if (field.typeId == TType.I32) {
              builder.major(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 7:
            if (field.typeId == TType.I32) {
              builder.minor(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // Unknown ids are skipped, so fields this reader does not know are ignored.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    /**
     * Starts from an empty Builder, so every optional field the stream lacks is null.
     */
    @Override
    public BeaconRegion read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  /**
   * Mutable collector for the seven fields; only id is checked, both in its setter and in build().
   */
  public static final class Builder implements StructBuilder<BeaconRegion> {
    private String id;

    private Double centerLat;

    private Double centerLon;

    private Double radius;

    private String uuid;

    private Integer major;

    private Integer minor;

    public Builder() {
    }

    /**
     * Starts from an existing region's values, so for example only the radius can be changed
     * before rebuilding.
     */
    public Builder(BeaconRegion struct) {
      this.id = struct.id;
      this.centerLat = struct.centerLat;
      this.centerLon = struct.centerLon;
      this.radius = struct.radius;
      this.uuid = struct.uuid;
      this.major = struct.major;
      this.minor = struct.minor;
    }

    /**
     * Identifier of the region, reported back when it is entered or left
     */
    public Builder id(String id) {
      // Fails immediately on a null id; every other setter accepts null to mean absent.
      Objects.requireNonNull(id, "Required field 'id' cannot be null");
      this.id = id;
      return this;
    }

    /**
     * Latitude of the center of a geofence
     */
    public Builder centerLat(Double centerLat) {
      this.centerLat = centerLat;
      return this;
    }

    /**
     * Longitude of the center of a geofence
     */
    public Builder centerLon(Double centerLon) {
      this.centerLon = centerLon;
      return this;
    }

    /**
     * Radius of a geofence, in meters
     */
    public Builder radius(Double radius) {
      this.radius = radius;
      return this;
    }

    /**
     * Proximity UUID of the iBeacons, null for any
     */
    public Builder uuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    /**
     * Major of the iBeacons, null for any
     */
    public Builder major(Integer major) {
      this.major = major;
      return this;
    }

    /**
     * Minor of the iBeacons, null for any
     */
    public Builder minor(Integer minor) {
      this.minor = minor;
      return this;
    }

    /**
     * A region with only an id builds; with no identifiers set, transformBleRegion turns it into a
     * region that matches any beacon.
     */
    @Override
    public BeaconRegion build() {
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }

      return new BeaconRegion(this);
    }

    /**
     * Clears all seven fields, making the builder equivalent to a new Builder().
     */
    @Override
    public void reset() {
      this.id = null;
      this.centerLat = null;
      this.centerLon = null;
      this.radius = null;
      this.uuid = null;
      this.major = null;
      this.minor = null;
    }
  }
}
