/*
 * Implements the service interface as an asynchronous Thrift client. Each public method wraps its
 * request in a MethodCall subclass and passes it to enqueue from AsyncClientBase. The base class
 * later invokes the call's send to write the arguments and its receive to decode the reply, then
 * reports to the callback. Every call that takes a request writes it as struct field 1 of an args
 * struct. Every receive treats field 0 as the result, skips all other fields, and fails with
 * MISSING_RESULT when field 0 never arrives.
 */
package org.valrivik.plugin.camipro.thrift;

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
 * Client for the Camipro service
 */
public class CamiproServiceClient extends AsyncClientBase implements CamiproService {
  /**
   * Both arguments go straight to AsyncClientBase; the listener gets client-wide events from the
   * base class rather than from individual callbacks.
   */
  public CamiproServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getCamiproAccount(CamiproAccountRequest request, ServiceMethodCallback<CamiproAccountReply> callback) {
    // The call object is constructed before enqueue runs, so a null request throws
    // NullPointerException synchronously here instead of reaching the callback.
    enqueue(new GetCamiproAccountCall(request, callback));
  }

  @Override
  public void getCamiproCards(ServiceMethodCallback<CamiproCardReply> callback) {
    // Takes no request, so no argument is validated before queuing.
    enqueue(new GetCamiproCardsCall(callback));
  }

  @Override
  public void blockCamiproCard(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback) {
    enqueue(new BlockCamiproCardCall(request, callback));
  }

  @Override
  public void unblockCamiproCard(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback) {
    // Uses the same request and reply types as blockCamiproCard; only the method name sent on the
    // wire, unblockCamiproCard, differs.
    enqueue(new UnblockCamiproCardCall(request, callback));
  }

  @Override
  public void rechargeCamiproAccount(CamiproRechargeRequest request, ServiceMethodCallback<CamiproRechargeReply> callback) {
    enqueue(new RechargeCamiproAccountCall(request, callback));
  }

  @Override
  public void transferCamiproCredits(CamiproTransferRequest request, ServiceMethodCallback<CamiproTransferReply> callback) {
    enqueue(new TransferCamiproCreditsCall(request, callback));
  }

  /**
   * The public final request lets a queued call be inspected. The name passed to super must match
   * the server-side method name, since Thrift sends it in the message header.
   */
  public static final class GetCamiproAccountCall extends MethodCall<CamiproAccountReply> {
    public final CamiproAccountRequest request;

    public GetCamiproAccountCall(CamiproAccountRequest request, ServiceMethodCallback<CamiproAccountReply> callback) {
      super("getCamiproAccount", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // Arguments go in a struct with a single field, id 1 of type STRUCT, whose contents the
      // request's own adapter writes. A STOP marker then closes the args struct.
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CamiproAccountRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproAccountReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      // Reads the reply struct field by field. Field 0 holds the successful result; a field 0 of
      // the wrong type, or any other id, is skipped, since this call has no declared exception
      // fields to decode.
      protocol.readStructBegin();
      CamiproAccountReply result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = CamiproAccountReply.ADAPTER.read(protocol);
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
      // Reaching STOP without a usable field 0, as with an empty reply struct, is reported as a
      // ThriftException of kind MISSING_RESULT rather than returning null.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Has no argument fields: the call is identified by its name alone.
   */
  public static final class GetCamiproCardsCall extends MethodCall<CamiproCardReply> {
    public GetCamiproCardsCall(ServiceMethodCallback<CamiproCardReply> callback) {
      super("getCamiproCards", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // Even with no arguments, an empty args struct holding only a STOP marker is still written
      // so that the message body has its expected shape.
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproCardReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      CamiproCardReply result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = CamiproCardReply.ADAPTER.read(protocol);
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

  /**
   * Has the same wire shape as the other calls that carry a request, with CamiproBlockRequest as
   * argument field 1.
   */
  public static final class BlockCamiproCardCall extends MethodCall<CamiproBlockReply> {
    public final CamiproBlockRequest request;

    public BlockCamiproCardCall(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback) {
      super("blockCamiproCard", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CamiproBlockRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproBlockReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      CamiproBlockReply result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              // A field 0 that is not a STRUCT is skipped, which leaves result null and ends in
              // MISSING_RESULT below.
              result = CamiproBlockReply.ADAPTER.read(protocol);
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

  /**
   * Identical to BlockCamiproCardCall except for the method name it sends, so that name is the
   * only thing on the wire that separates unblock from block.
   */
  public static final class UnblockCamiproCardCall extends MethodCall<CamiproBlockReply> {
    public final CamiproBlockRequest request;

    public UnblockCamiproCardCall(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback) {
      super("unblockCamiproCard", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CamiproBlockRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproBlockReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      CamiproBlockReply result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = CamiproBlockReply.ADAPTER.read(protocol);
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
      // Follows the same missing-result rule as the other calls.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Carries a CamiproRechargeRequest as argument field 1 and expects a CamiproRechargeReply in
   * result field 0.
   */
  public static final class RechargeCamiproAccountCall extends MethodCall<CamiproRechargeReply> {
    public final CamiproRechargeRequest request;

    public RechargeCamiproAccountCall(CamiproRechargeRequest request,
        ServiceMethodCallback<CamiproRechargeReply> callback) {
      super("rechargeCamiproAccount", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // The nested adapter writes the request's own struct begin, fields and end, so only the
      // enclosing field header and footer are written here.
      CamiproRechargeRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproRechargeReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      CamiproRechargeReply result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = CamiproRechargeReply.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // ProtocolUtil.skip consumes the whole value of an unknown field, including nested
            // structs or lists, so the readFieldEnd that follows stays aligned with the stream.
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

  /**
   * Carries a CamiproTransferRequest as argument field 1. Constructing the call with a null
   * request fails before anything is queued.
   */
  public static final class TransferCamiproCreditsCall extends MethodCall<CamiproTransferReply> {
    public final CamiproTransferRequest request;

    public TransferCamiproCreditsCall(CamiproTransferRequest request,
        ServiceMethodCallback<CamiproTransferReply> callback) {
      super("transferCamiproCredits", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CamiproTransferRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproTransferReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      CamiproTransferReply result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              // Delegates decoding of the nested struct to CamiproTransferReply's adapter.
              result = CamiproTransferReply.ADAPTER.read(protocol);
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
      // Throwing here instead of returning null lets the base class send the failure to the
      // callback's error path.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }
}
