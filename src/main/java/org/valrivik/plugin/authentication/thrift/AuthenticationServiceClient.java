/*
 * Asynchronous Thrift client whose one method, getSessionForScope, wraps the request and callback
 * in a GetSessionForScopeCall and queues it on AsyncClientBase. The queued call writes an args
 * struct holding the request as field 1. It then reads the reply struct and takes field 0 as the
 * AuthenticationScopeResponse, which is delivered to the callback.
 */
package org.valrivik.plugin.authentication.thrift;

import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.MessageMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.service.AsyncClientBase;
import com.microsoft.thrifty.service.MethodCall;
import com.microsoft.thrifty.service.ServiceMethodCallback;
import com.microsoft.thrifty.service.TMessageType;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

/**
 * Client for the Authentication service
 */
public class AuthenticationServiceClient extends AsyncClientBase {
  public AuthenticationServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  /**
   * Renews the session for a scope from a refresh token
   */
  public void getSessionForScope(AuthenticationScopeRequest request, ServiceMethodCallback<AuthenticationScopeResponse> callback) {
    // Returns as soon as the call is queued; the result or the failure arrives later through the
    // callback.
    enqueue(new GetSessionForScopeCall(request, callback));
  }

  /**
   * One getSessionForScope invocation: the request to send, plus the reading of its reply.
   */
  public static final class GetSessionForScopeCall extends MethodCall<AuthenticationScopeResponse> {
    public final AuthenticationScopeRequest request;

    public GetSessionForScopeCall(AuthenticationScopeRequest request, ServiceMethodCallback<AuthenticationScopeResponse> callback) {
      // The method name and CALL type form the message header that the service dispatches on.
      super("getSessionForScope", TMessageType.CALL, callback);
      // Rejects a null request here, so send() always has a request to serialize.
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // The argument struct holds a single field: the request as struct field 1, written by
      // AuthenticationScopeRequest.ADAPTER.
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      AuthenticationScopeRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    /**
     * Scans the reply struct until STOP and keeps field 0 when it is a struct. Every other field,
     * or field 0 with another type, is skipped so the reading stays aligned.
     */
    @Override
    public AuthenticationScopeResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      AuthenticationScopeResponse result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              // A status code unknown to AuthStatusCode makes this read throw a ThriftException
              // instead of returning.
              result = AuthenticationScopeResponse.ADAPTER.read(protocol);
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
      // A reply without field 0 fails with MISSING_RESULT, so a returned result is never null.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }
}
