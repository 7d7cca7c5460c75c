/*
 * Immutable Thrift struct with two required strings, id and name, that travels both in Android
 * Parcels and over a Thrifty Protocol. Instances come from a Builder, which rejects null and unset
 * fields, from the Parcel constructor through CREATOR, or from ADAPTER.read, which fills a Builder
 * field by field. The Parcel writer and reader must keep the same field order, and the adapter's
 * field ids 1 and 2 fix the wire format.
 */
package org.valrivik.plugin.camipro.thrift;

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
 * One of the user's accounts.
 */
public final class CamiproAccount implements Struct, Parcelable {
  /**
   * Class loader handed to Parcel.readValue when rebuilding fields from a parcel.
   */
  private static final ClassLoader CLASS_LOADER = CamiproAccount.class.getClassLoader();

  /**
   * Account id
   */
  public final String id;

  /**
   * Display name
   */
  public final String name;

  private CamiproAccount(Parcel in) {
    this.id = (String) in.readValue(CLASS_LOADER);
    this.name = (String) in.readValue(CLASS_LOADER);
  }

  private CamiproAccount(Builder builder) {
    this.id = builder.id;
    this.name = builder.name;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproAccount> CREATOR = new Parcelable.Creator<CamiproAccount>() {
    @Override
    public CamiproAccount createFromParcel(Parcel in) {
      return new CamiproAccount(in);
    }

    @Override
    public CamiproAccount[] newArray(int size) {
      return new CamiproAccount[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    // writeValue tags each value with its type, which lets the constructor read it back with
    // readValue and a cast.
    out.writeValue(this.id);
    out.writeValue(this.name);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Adapter<CamiproAccount, Builder> ADAPTER = new CamiproAccountAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproAccount)) {
      return false;
    }

    CamiproAccount that = (CamiproAccount) o;
    // Fields are dereferenced without null checks because build() never yields a null id or name.
    return (this.id == that.id || this.id.equals(that.id))
        && (this.name == that.name || this.name.equals(that.name));
  }

  @Override
  public int hashCode() {
    // Mixes the field hashes in order, XOR then multiply, so swapping the id and name of an
    // account gives a different hash; int overflow simply wraps.
    int hashCode = 16777619;
    hashCode ^= this.id.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.name.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproAccount{"
        + "id=" + this.id + ", "
        + "name=" + this.name
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproAccountAdapter implements Adapter<CamiproAccount, Builder> {
    @Override
    public void write(Protocol protocol, CamiproAccount struct) throws IOException {
      protocol.writeStructBegin("CamiproAccount");
      // Both fields are always written since both are required; ids 1 and 2 must match the cases
      // in read.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("name", 2, TType.STRING);
      protocol.writeString(struct.name);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproAccount read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Loops until the STOP marker, so fields may arrive in any order.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // A known id with the wrong type is skipped and the field stays unset, so build() then
            // throws for the missing field.
            if (field.typeId == TType.STRING) {
              builder.id(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.name(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped, so a struct with extra fields still reads.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if id or name never arrived, e.g. a struct carrying only
      // field 2.
      return builder.build();
    }

    @Override
    public CamiproAccount read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CamiproAccount> {
    private String id;

    private String name;

    public Builder() {
    }

    /**
     * Copies an existing account so one field can be changed and a new instance built.
     */
    public Builder(CamiproAccount struct) {
      this.id = struct.id;
      this.name = struct.name;
    }

    /**
     * Account id
     */
    public Builder id(String id) {
      // Null is refused here with a NullPointerException, earlier than the check in build().
      Objects.requireNonNull(id, "Required field 'id' cannot be null");
      this.id = id;
      return this;
    }

    /**
     * Display name
     */
    public Builder name(String name) {
      Objects.requireNonNull(name, "Required field 'name' cannot be null");
      this.name = name;
      return this;
    }

    @Override
    public CamiproAccount build() {
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }

      if (name == null) {
        throw new IllegalStateException("Required field 'name' is missing");
      }

      return new CamiproAccount(this);
    }

    @Override
    public void reset() {
      // Clears both fields so the same Builder can be reused for another read.
      this.id = null;
      this.name = null;
    }
  }
}
