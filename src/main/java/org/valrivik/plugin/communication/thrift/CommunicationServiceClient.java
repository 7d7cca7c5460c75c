/*
 * Sends the two Communication service calls asynchronously through the AsyncClientBase it extends.
 * Each public method wraps its request and callback in a MethodCall subclass and enqueues it. The
 * base class later calls send on that object to write the arguments and receive to parse the
 * reply. Both call types write the request as field 1 of an args struct and expect the reply in
 * field 0 of the result struct.
 */
package org.valrivik.plugin.communication.thrift;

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
 * Client for the Communication service
 */
public class CommunicationServiceClient extends AsyncClientBase implements CommunicationService {
  /**
   * Both arguments are handed unchanged to AsyncClientBase.
   */
  public CommunicationServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getCommMessages(CommMessagesRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
    // Returns once the call is enqueued; the request is serialized only when
    // GetCommMessagesCall.send runs.
    enqueue(new GetCommMessagesCall(request, callback));
  }

  @Override
  public void searchCommMessages(CommSearchRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
    // Same pattern as getCommMessages, with the search call type.
    enqueue(new SearchCommMessagesCall(request, callback));
  }

  public static final class GetCommMessagesCall extends MethodCall<CommEntriesReply> {
    public final CommMessagesRequest request;

    public GetCommMessagesCall(CommMessagesRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
      // The name and message type identify the call. requireNonNull makes a null request fail here
      // with NullPointerException, before anything is enqueued, instead of later inside send.
      super("getCommMessages", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // The arguments are wrapped in a struct named args, with the request nested as a STRUCT
      // field of id 1 and written by the request's own adapter.
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CommMessagesRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommEntriesReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      // Reads the result struct: a field 0 of struct type is parsed as the reply, and everything
      // else is skipped. If no such field appears, e.g. the reply holds only an unknown field id,
      // MISSING_RESULT is thrown rather than passing null on.
      protocol.readStructBegin();
      CommEntriesReply result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = CommEntriesReply.ADAPTER.read(protocol);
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
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }


  public static final class SearchCommMessagesCall extends MethodCall<CommEntriesReply> {
    public final CommSearchRequest request;

    public SearchCommMessagesCall(CommSearchRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
      super("searchCommMessages", TMessageType.CALL, callback);
      // Same null check and framing as GetCommMessagesCall; only the method name and request type
      // differ.
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // The search request goes out through its own adapter as field 1 of args, exactly as the
      // folder request does.
      CommSearchRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommEntriesReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      // Parses the reply the same way as GetCommMessagesCall.receive, and a reply without field 0
      // likewise ends in MISSING_RESULT.
      protocol.readStructBegin();
      CommEntriesReply result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = CommEntriesReply.ADAPTER.read(protocol);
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
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }
}
