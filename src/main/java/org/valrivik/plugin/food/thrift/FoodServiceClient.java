/*
 * Sends the argument-less getRestaurants request and decodes its reply. getRestaurants queues a
 * GetRestaurantsCall on the base client. The call's send writes an empty args struct; its receive
 * reads the result struct, takes field 0 as the reply, and fails if that field never arrives.
 */
package org.valrivik.plugin.food.thrift;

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

/**
 * Client for the Food service
 */
public class FoodServiceClient extends AsyncClientBase implements FoodService {
  public FoodServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getRestaurants(ServiceMethodCallback<FoodRestaurantsReply> callback) {
    // Queues the call on the base client; the reply or the error reaches callback.
    enqueue(new GetRestaurantsCall(callback));
  }

  /**
   * This method takes no arguments, so send writes an args struct holding only STOP.
   */
  public static final class GetRestaurantsCall extends MethodCall<FoodRestaurantsReply> {
    public GetRestaurantsCall(ServiceMethodCallback<FoodRestaurantsReply> callback) {
      // Names the remote method and marks the message as a CALL.
      super("getRestaurants", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public FoodRestaurantsReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      FoodRestaurantsReply result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        // Field 0 carries the reply. Every other field is skipped, so a result holding only some
        // other field ends in the missing-result error below.
        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = FoodRestaurantsReply.ADAPTER.read(protocol);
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
      // A result without a struct-typed field 0 fails here instead of returning null.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }
}
