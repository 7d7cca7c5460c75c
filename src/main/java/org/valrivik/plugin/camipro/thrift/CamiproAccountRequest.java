/*
 * Carries an optional account id as an immutable value that can be sent over Thrift through the
 * nested adapter or passed between Android components as a Parcel. Thrift reading fills a Builder
 * field by field and ends in build(), while CREATOR rebuilds an instance from what writeToParcel
 * stored. The Thrift writer leaves out a null id, and the reader ignores unknown or mistyped
 * fields, so an empty struct reads back as a request whose accountId is null. The Parcel form and
 * the Thrift form are independent of each other.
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
 * Asks for one account of the signed-in user.
 */
public final class CamiproAccountRequest implements Struct, Parcelable {
  /**
   * Class loader passed to every Parcel.readValue call in this class.
   */
  private static final ClassLoader CLASS_LOADER = CamiproAccountRequest.class.getClassLoader();

  /**
   * Account to read; null for the user's default account
   */
  public final String accountId;

  private CamiproAccountRequest(Parcel in) {
    // readValue returns whatever writeValue stored, null included, so a null accountId survives a
    // Parcel round trip.
    this.accountId = (String) in.readValue(CLASS_LOADER);
  }

  private CamiproAccountRequest(Builder builder) {
    this.accountId = builder.accountId;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<CamiproAccountRequest> CREATOR = new Parcelable.Creator<CamiproAccountRequest>() {
    @Override
    public CamiproAccountRequest createFromParcel(Parcel in) {
      return new CamiproAccountRequest(in);
    }

    @Override
    public CamiproAccountRequest[] newArray(int size) {
      return new CamiproAccountRequest[size];
    }
  };

  /**
   * Same order as the Parcel constructor reads.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    // writeValue stores a type tag with the value, so both null and a string can be written; the
    // Parcel constructor must read the fields in this same order.
    out.writeValue(this.accountId);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so there are no special contents to report.
    return 0;
  }

  /**
   * One shared adapter with no state, used by write() and by any caller that reads this struct
   * from a protocol.
   */
  public static final Adapter<CamiproAccountRequest, Builder> ADAPTER = new CamiproAccountRequestAdapter();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof CamiproAccountRequest)) {
      return false;
    }

    CamiproAccountRequest that = (CamiproAccountRequest) o;
    // Null-safe: two null ids match through ==, and equals is called only on a non-null accountId.
    return (this.accountId == that.accountId || (this.accountId != null && this.accountId.equals(that.accountId)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed, XORs in the id's hash (0 when null) and multiplies, so equal
    // requests always hash alike.
    int hashCode = 16777619;
    hashCode ^= (accountId == null) ? 0 : this.accountId.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "CamiproAccountRequest{"
        + "accountId=" + this.accountId
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class CamiproAccountRequestAdapter implements Adapter<CamiproAccountRequest, Builder> {
    @Override
    public void write(Protocol protocol, CamiproAccountRequest struct) throws IOException {
      protocol.writeStructBegin("CamiproAccountRequest");
      // Field 1 is written only when set; a null id leaves just the stop marker.
      if (struct.accountId != null) {
        protocol.writeFieldBegin("accountId", 1, TType.STRING);
        protocol.writeString(struct.accountId);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproAccountRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields are matched by id until the STOP marker, so their order in the stream does not
      // matter.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            // A field 1 of any type other than STRING is skipped instead of failing, which leaves
            // accountId null.
            if (field.typeId == TType.STRING) {
              builder.accountId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Unknown field ids are skipped, so input that carries extra fields still parses.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // build() cannot throw here because accountId is optional.
      return builder.build();
    }

    @Override
    public CamiproAccountRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  public static final class Builder implements StructBuilder<CamiproAccountRequest> {
    private String accountId;

    public Builder() {
    }

    /**
     * Copies an existing request so that a changed copy can be built.
     */
    public Builder(CamiproAccountRequest struct) {
      this.accountId = struct.accountId;
    }

    /**
     * Account to read; null for the user's default account
     */
    public Builder accountId(String accountId) {
      this.accountId = accountId;
      return this;
    }

    @Override
    public CamiproAccountRequest build() {
      return new CamiproAccountRequest(this);
    }

    @Override
    public void reset() {
      // Empties the builder for reuse; calling build() right after gives a request with a null
      // accountId.
      this.accountId = null;
    }
  }
}
