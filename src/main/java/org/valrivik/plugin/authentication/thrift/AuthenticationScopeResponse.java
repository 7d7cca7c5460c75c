/*
 * Immutable answer to a session request, holding a required AuthStatusCode plus an optional
 * session id and refresh token. It is built through Builder, serialized with Thrift by ADAPTER and
 * passed between Android components as a Parcelable. The adapter writes the status as its integer
 * code and converts it back with AuthStatusCode.findByValue, failing with a protocol error on an
 * unknown code. String fields that are absent stay null. AuthenticationServiceClient reads one of
 * these as the result of getSessionForScope.
 */
package org.valrivik.plugin.authentication.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

/**
 * Answer to a session request: the status, and the new tokens when it succeeded.
 */
public final class AuthenticationScopeResponse implements Struct, Parcelable {
  /**
   * Class loader handed to Parcel.readValue, which needs it to recreate statusCode as well as the
   * strings.
   */
  private static final ClassLoader CLASS_LOADER = AuthenticationScopeResponse.class.getClassLoader();

  /**
   * Outcome of the request
   */
  public final AuthStatusCode statusCode;

  /**
   * New session id
   */
  public final String sessionId;

  /**
   * New refresh token
   */
  public final String refreshToken;

  /**
   * Reads statusCode, sessionId and refreshToken in the same order writeToParcel writes them; each
   * cast must match the type written at that position.
   */
  private AuthenticationScopeResponse(Parcel in) {
    this.statusCode = (AuthStatusCode) in.readValue(CLASS_LOADER);
    this.sessionId = (String) in.readValue(CLASS_LOADER);
    this.refreshToken = (String) in.readValue(CLASS_LOADER);
  }

  /**
   * Copies the builder's fields; build() calls this only after it has checked that statusCode is
   * set.
   */
  private AuthenticationScopeResponse(Builder builder) {
    this.statusCode = builder.statusCode;
    this.sessionId = builder.sessionId;
    this.refreshToken = builder.refreshToken;
  }

  /**
   * Android's entry point for recreating a response from a Parcel or for allocating arrays of
   * responses.
   */
  @SuppressWarnings("unused")
  public static final Parcelable.Creator<AuthenticationScopeResponse> CREATOR = new Parcelable.Creator<AuthenticationScopeResponse>() {
    @Override
    public AuthenticationScopeResponse createFromParcel(Parcel in) {
      return new AuthenticationScopeResponse(in);
    }

    @Override
    public AuthenticationScopeResponse[] newArray(int size) {
      return new AuthenticationScopeResponse[size];
    }
  };

  /**
   * The enum goes through writeValue just like the strings, so the enum type must be readable back
   * in the receiving process.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(this.statusCode);
    out.writeValue(this.sessionId);
    out.writeValue(this.refreshToken);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Shared, stateless adapter used by write(Protocol) and by AuthenticationServiceClient when it
   * reads a reply.
   */
  public static final Adapter<AuthenticationScopeResponse, Builder> ADAPTER = new AuthenticationScopeResponseAdapter();

  /**
   * Value equality over all three fields. Enum constants are singletons, so statusCode matches by
   * identity, and the two strings are compared null-safely.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof AuthenticationScopeResponse)) {
      return false;
    }

    AuthenticationScopeResponse that = (AuthenticationScopeResponse) o;
    return (this.statusCode == that.statusCode || this.statusCode.equals(that.statusCode))
        && (this.sessionId == that.sessionId || (this.sessionId != null && this.sessionId.equals(that.sessionId)))
        && (this.refreshToken == that.refreshToken || (this.refreshToken != null && this.refreshToken.equals(that.refreshToken)));
  }

  /**
   * Same running XOR-then-multiply over the fields in declaration order as the request uses; a
   * null string contributes 0 before its multiply step.
   */
  @Override
  public int hashCode() {
    int hashCode = 16777619;
    hashCode ^= this.statusCode.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (sessionId == null) ? 0 : this.sessionId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (refreshToken == null) ? 0 : this.refreshToken.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "AuthenticationScopeResponse{"
        + "statusCode=" + this.statusCode + ", "
        + "sessionId=" + this.sessionId + ", "
        + "refreshToken=" + this.refreshToken
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Maps field 1 to the I32 status code and fields 2 and 3 to strings.
   */
  private static final class AuthenticationScopeResponseAdapter implements Adapter<AuthenticationScopeResponse, Builder> {
    @Override
    public void write(Protocol protocol, AuthenticationScopeResponse struct) throws IOException {
      protocol.writeStructBegin("AuthenticationScopeResponse");
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      // Only the integer code goes on the wire; for example, SECOND_FACTOR_REQUIRED is written as
      // 407.
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      // The token fields are written only when set, so a failed request can be answered with the
      // status alone.
      if (struct.sessionId != null) {
        protocol.writeFieldBegin("sessionId", 2, TType.STRING);
        protocol.writeString(struct.sessionId);
        protocol.writeFieldEnd();
      }
      if (struct.refreshToken != null) {
        protocol.writeFieldBegin("refreshToken", 3, TType.STRING);
        protocol.writeString(struct.refreshToken);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    /**
     * Reads fields until STOP into the builder and then calls build(), which throws
     * IllegalStateException if no valid field 1 arrived. Fields with a wrong type or an unknown id
     * are skipped so the next field can still be read.
     */
    @Override
    public AuthenticationScopeResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // For example, 401 becomes INVALID_SESSION, while 403 has no constant, so
              // findByValue returns null and the read fails with a PROTOCOL_ERROR instead of
              // producing a response without a status.
              int rawValue = protocol.readI32();
              AuthStatusCode value = AuthStatusCode.findByValue(rawValue);
              if (value == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type AuthStatusCode: " + rawValue);
              }
              builder.statusCode(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.STRING) {
              builder.sessionId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRING) {
              builder.refreshToken(protocol.readString());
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
      return builder.build();
    }

    /**
     * Starts from an empty Builder, so absent token fields are null in the result.
     */
    @Override
    public AuthenticationScopeResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }

  /**
   * Mutable collector for the three fields; statusCode is enforced both in its setter and in
   * build().
   */
  public static final class Builder implements StructBuilder<AuthenticationScopeResponse> {
    private AuthStatusCode statusCode;

    private String sessionId;

    private String refreshToken;

    public Builder() {
    }

    /**
     * Starts from an existing response's values, so one field can be changed and the response
     * rebuilt.
     */
    public Builder(AuthenticationScopeResponse struct) {
      this.statusCode = struct.statusCode;
      this.sessionId = struct.sessionId;
      this.refreshToken = struct.refreshToken;
    }

    /**
     * Outcome of the request
     */
    public Builder statusCode(AuthStatusCode statusCode) {
      // Rejects a null status immediately; the token setters below accept null.
      Objects.requireNonNull(statusCode, "Required field 'statusCode' cannot be null");
      this.statusCode = statusCode;
      return this;
    }

    /**
     * New session id
     */
    public Builder sessionId(String sessionId) {
      this.sessionId = sessionId;
      return this;
    }

    /**
     * New refresh token
     */
    public Builder refreshToken(String refreshToken) {
      this.refreshToken = refreshToken;
      return this;
    }

    /**
     * Only a missing statusCode fails here; a response with status OK but no tokens still builds.
     */
    @Override
    public AuthenticationScopeResponse build() {
      if (statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }

      return new AuthenticationScopeResponse(this);
    }

    /**
     * Clears every field, making the builder equivalent to a new Builder().
     */
    @Override
    public void reset() {
      this.statusCode = null;
      this.sessionId = null;
      this.refreshToken = null;
    }
  }
}
