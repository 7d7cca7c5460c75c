/*
 * Runs the getEventPool call asynchronously over the given protocol. getEventPool wraps the
 * request and callback in a GetEventPoolCall and queues it with AsyncClientBase; the call's send
 * then writes the arguments struct with the request as field 1, and receive reads the reply
 * struct, taking field 0 as the EventPoolReply2 and failing when it is absent. The result or error
 * reaches the caller through the callback.
 */
package org.valrivik.plugin.events.thrift;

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
 * Client for the Events service
 */
public class EventsServiceClient extends AsyncClientBase implements EventsService {
  public EventsServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getEventPool(EventPoolRequest2 request, ServiceMethodCallback<EventPoolReply2> callback) {
    // Only queues the call; nothing is written here, and the reply arrives later through the
    // callback.
    enqueue(new GetEventPoolCall(request, callback));
  }

  public static final class GetEventPoolCall extends MethodCall<EventPoolReply2> {
    public final EventPoolRequest2 request;

    public GetEventPoolCall(EventPoolRequest2 request, ServiceMethodCallback<EventPoolReply2> callback) {
      super("getEventPool", TMessageType.CALL, callback);
      // A null request fails at once in the caller's thread instead of later while sending.
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // Arguments travel as a struct whose field 1 is the request, encoded by EventPoolRequest2's
      // adapter.
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      EventPoolRequest2.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventPoolReply2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      EventPoolReply2 result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          // Field 0 carries the return value; any other field, or field 0 with a type other than
          // struct, is skipped.
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = EventPoolReply2.ADAPTER.read(protocol);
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
      // A reply without field 0 is reported as a missing result instead of handing null to the
      // callback.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }
}
