/*
 * Holds one station as an immutable value with a single required name. It moves that value between
 * three forms: Thrift wire bytes through the nested adapter, Android Parcels through writeToParcel
 * and CREATOR, and code through the Builder. Every struct read from the wire goes through
 * Builder.build, so a station whose name never arrived is rejected with IllegalStateException
 * rather than created. equals and hashCode depend only on name, and TransportTrip relies on this
 * when it compares its from and to stations.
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
 * A station (stop) of the transport network.
 */
public final class TransportStation implements Struct, Parcelable {
  /**
   * Loader handed to Parcel.readValue when a station is rebuilt from a Parcel.
   */
  private static final ClassLoader CLASS_LOADER = TransportStation.class.getClassLoader();

  /**
   * Name of the station, as shown to the user
   */
  public final String name;

  private TransportStation(Parcel in) {
    // Read back with readValue to match the writeValue in writeToParcel. This path bypasses the
    // Builder, so the null check in Builder.name does not run here.
    this.name = (String) in.readValue(CLASS_LOADER);
  }

  private TransportStation(Builder builder) {
    this.name = builder.name;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<TransportStation> CREATOR = new Parcelable.Creator<TransportStation>() {
    @Override
    public TransportStation createFromParcel(Parcel in) {
      return new TransportStation(in);
    }

    @Override
    public TransportStation[] newArray(int size) {
      return new TransportStation[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.name);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<TransportStation, Builder> ADAPTER = new TransportStationAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof TransportStation)) {
      return false;
    }

    TransportStation that = (TransportStation) o;
    // Name is non-null for any station made by the Builder, so once the identity shortcut fails
    // this compares by string value.
    return (this.name == that.name || this.name.equals(that.name));
  }

  @Override
  public int hashCode() {
    // Computes (16777619 ^ name.hashCode()) * 0x811c9dc5 in int arithmetic, where overflow wraps
    // silently. Equal names therefore always give equal hashes, consistent with equals.
    int hashCode = 16777619;
    hashCode ^= this.name.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "TransportStation{"
        + "name=" + this.name
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class TransportStationAdapter implements Adapter<TransportStation, Builder> {
    @Override
    public void write(Protocol protocol, TransportStation struct) throws IOException {
      protocol.writeStructBegin("TransportStation");
      // Field id 1 with type STRING is exactly what read below matches on, so changing either here
      // stops the reader from finding the name.
      protocol.writeFieldBegin("name", 1, TType.STRING);
      protocol.writeString(struct.name);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public TransportStation read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // A field with the right id but another type, or an unknown id, is skipped whole, so extra
        // fields are ignored rather than failing the read.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.name(protocol.readString());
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
      // Throws IllegalStateException when no usable field 1 was seen, for example a struct holding
      // only a STOP.
      return builder.build();
    }

    @Override
    public TransportStation read(Protocol protocol) throws IOException {
      // Uses a fresh Builder per call, so no state carries over between reads.
      return read(protocol, new Builder());
    }
  }

  /**
   * Builder for TransportStation.
   */
  public static final class Builder implements StructBuilder<TransportStation> {
    private String name;

    public Builder() {
    }

    public Builder(TransportStation struct) {
      this.name = struct.name;
    }

    /**
     * Name of the station, as shown to the user
     */
    public Builder name(String name) {
      // Rejects null when the value is set, so the missing-field check in build only fires when
      // name was never set.
      Objects.requireNonNull(name, "Required field 'name' cannot be null");
      this.name = name;
      return this;
    }

    @Override
    public TransportStation build() {
      if (name == null) {
        throw new IllegalStateException("Required field 'name' is missing");
      }

      return new TransportStation(this);
    }

    @Override
    public void reset() {
      // Clears name so the same builder can be handed to read again.
      this.name = null;
    }
  }
}
