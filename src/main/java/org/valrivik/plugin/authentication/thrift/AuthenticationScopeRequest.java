/*
 * Immutable request for a new session, made of three strings, built through Builder, serialized
 * with Thrift by ADAPTER and passed between Android components as a Parcelable. Builder collects
 * the fields, and build() rejects a missing refreshToken. The adapter always writes refreshToken
 * and writes scope and secondFactor only when they are set. On reading, it fills a Builder field
 * by field and then calls build(). AuthenticationServiceClient writes one of these as the single
 * argument of getSessionForScope.
 */
package org.valrivik.plugin.authentication.thrift;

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
 * Asks for a new session for a scope, renewed from a refresh token.
 */
public final class AuthenticationScopeRequest implements Struct, Parcelable {
  /**
   * Class loader handed to Parcel.readValue when the three values are read back.
   */
  private static final ClassLoader CLASS_LOADER = AuthenticationScopeRequest.class.getClassLoader();

  /**
   * Scope the server asked for (X-PC-AUTH-SCOPE), null for a plain session
   */
  public final String scope;

  /**
   * Refresh token issued at login or at the last renewal
   */
  public final String refreshToken;

  /**
   * Second factor code typed by the user, if any
   */
  public final String secondFactor;

  /**
   * Reads the values in exactly the order writeToParcel writes them; changing the order in one
   * place without the other shifts every later field into the wrong slot.
   */
  private AuthenticationScopeRequest(Parcel in) {
    this.scope = (String) in.readValue(CLASS_LOADER);
    this.refreshToken = (String) in.readValue(CLASS_LOADER);
    this.secondFactor = (String) in.readValue(CLASS_LOADER);
  }

  /**
   * Copies the builder's fields as they are; only build() calls this, after it has checked
   * refreshToken.
   */
  private AuthenticationScopeRequest(Builder builder) {
    this.scope = builder.scope;
    this.refreshToken = builder.refreshToken;
    this.secondFactor = builder.secondFactor;
  }

  /**
   * Android's entry point for recreating a request from a Parcel or for allocating arrays of
   * requests.
   */
  @SuppressWarnings("unused")
  public static final Parcelable.Creator<AuthenticationScopeRequest> CREATOR = new Parcelable.Creator<AuthenticationScopeRequest>() {
    @Override
    public AuthenticationScopeRequest createFromParcel(Parcel in) {
      return new AuthenticationScopeRequest(in);
    }

    @Override
    public AuthenticationScopeRequest[] newArray(int size) {
      return new AuthenticationScopeRequest[size];
    }
  };

  /**
   * Writes scope, refreshToken and secondFactor in this order, each through writeValue, so a null
   * optional field is written as a null value.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.scope);
    out.writeValue(this.refreshToken);
    out.writeValue(this.secondFactor);
  }

  /**
   * Zero means the parcel carries no special objects such as file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Shared, stateless adapter; write(Protocol) and the service client both serialize through it.
   */
  public static final Adapter<AuthenticationScopeRequest, Builder> ADAPTER = new AuthenticationScopeRequestAdapter();

  /**
   * Field-by-field value equality. The optional fields are compared null-safely: two nulls match,
   * and a null against a value does not.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof AuthenticationScopeRequest)) {
      return false;
    }

    AuthenticationScopeRequest that = (AuthenticationScopeRequest) o;
    return (this.scope == that.scope || (this.scope != null && this.scope.equals(that.scope)))
        && (this.refreshToken == that.refreshToken || this.refreshToken.equals(that.refreshToken))
        && (this.secondFactor == that.secondFactor || (this.secondFactor != null && this.secondFactor.equals(that.secondFactor)));
  }

  /**
   * Mixes the fields in declaration order. For each field, it XORs in the field's hash (0 for a
   * null optional field) and then multiplies by the constant, and int overflow simply wraps.
   * Because order matters, swapping the scope and secondFactor values gives a different hash.
   */
  @Override
  public int hashCode() {
    int hashCode = 16777619;
    hashCode ^= (scope == null) ? 0 : this.scope.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.refreshToken.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (secondFactor == null) ? 0 : this.secondFactor.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "AuthenticationScopeRequest{"
        + "scope=" + this.scope + ", "
        + "refreshToken=" + this.refreshToken + ", "
        + "secondFactor=" + this.secondFactor
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Converts between the struct and the Thrift field ids 1 (scope), 2 (refreshToken) and 3
   * (secondFactor), all of them strings.
   */
  private static final class AuthenticationScopeRequestAdapter implements Adapter<AuthenticationScopeRequest, Builder> {
    @Override
    public void write(Protocol protocol, AuthenticationScopeRequest struct) throws IOException {
      protocol.writeStructBegin("AuthenticationScopeRequest");
      // A null optional field is left out of the stream entirely, so a reader sees it as absent.
      if (struct.scope != null) {
        protocol.writeFieldBegin("scope", 1, TType.STRING);
        protocol.writeString(struct.scope);
        protocol.writeFieldEnd();
      }
      // refreshToken is written unconditionally, since build() never produces a request without
      // it.
      protocol.writeFieldBegin("refreshToken", 2, TType.STRING);
      protocol.writeString(struct.refreshToken);
      protocol.writeFieldEnd();
      if (struct.secondFactor != null) {
        protocol.writeFieldBegin("secondFactor", 3, TType.STRING);
        protocol.writeString(struct.secondFactor);
        protocol.writeFieldEnd();
      }
      // The STOP marker ends the struct; read() stops its field loop when it reaches it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    /**
     * Reads fields until STOP into the given builder and then calls build(). Fields that are
     * missing from the stream keep whatever the builder already held, and build() throws
     * IllegalStateException if refreshToken is still unset.
     */
    @Override
    public AuthenticationScopeRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // A known id is kept only when its wire type is STRING; otherwise the value is skipped, so
        // the stream stays aligned on the next field. A repeated id overwrites the earlier value
        // in the builder.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.scope(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.refreshToken(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              builder.secondFactor(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // Unknown field ids are skipped rather than rejected.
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
     * Starts from an empty Builder, so every field the stream lacks ends up null.
     */
    @Override
    public AuthenticationScopeRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  /**
   * Mutable collector for the three fields; it checks the required one both in its setter and in
   * build().
   */
  public static final class Builder implements StructBuilder<AuthenticationScopeRequest> {
    private String scope;

    private String refreshToken;

    private String secondFactor;

    public Builder() {
    }

    /**
     * Starts from an existing request's values, so one field can be changed and the request
     * rebuilt.
     */
    public Builder(AuthenticationScopeRequest struct) {
      this.scope = struct.scope;
      this.refreshToken = struct.refreshToken;
      this.secondFactor = struct.secondFactor;
    }

    /**
     * Scope the server asked for (X-PC-AUTH-SCOPE), null for a plain session
     */
    public Builder scope(String scope) {
      this.scope = scope;
      return this;
    }

    /**
     * Refresh token issued at login or at the last renewal
     */
    public Builder refreshToken(String refreshToken) {
      // Fails immediately with NullPointerException, so a null refreshToken can never be stored
      // through this setter.
      Objects.requireNonNull(refreshToken, "Required field 'refreshToken' cannot be null");
      this.refreshToken = refreshToken;
      return this;
    }

    /**
     * Second factor code typed by the user, if any
     */
    public Builder secondFactor(String secondFactor) {
      this.secondFactor = secondFactor;
      return this;
    }

    /**
     * Needed for a builder that never had refreshToken set, for example a fresh Builder fed a
     * stream that lacks field 2.
     */
    @Override
    public AuthenticationScopeRequest build() {
      if (refreshToken == null) {
        throw new IllegalStateException("Required field 'refreshToken' is missing");
      }

      return new AuthenticationScopeRequest(this);
    }

    /**
     * Clears all three fields, making the builder equivalent to a new Builder().
     */
    @Override
    public void reset() {
      this.scope = null;
      this.refreshToken = null;
      this.secondFactor = null;
    }
  }
}
