/*
 * Sends the three dashboard calls through the shared Protocol and decodes their replies. Each
 * public method wraps its argument and callback in a MethodCall subclass and hands it to enqueue
 * on the AsyncClientBase. The base class later calls send to write the args struct and receive to
 * read the result struct. The three receive methods share one rule: only a struct in field 0
 * becomes the result, every other field is skipped, and a reply without one fails with
 * MISSING_RESULT. Every call made by one client goes over the same Protocol given to the
 * constructor.
 */
package org.valrivik.plugin.dashboard.thrift;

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
 * Client for the Dashboard service
 */
public class DashboardServiceClient extends AsyncClientBase implements DashboardService {
  /**
   * Both arguments go straight to the base class, and no code in this class uses the listener
   * itself.
   */
  public DashboardServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getConfig(ServiceMethodCallback<DashboardConfigResponse> callback) {
    // These methods return nothing, so the decoded reply or the failure reaches the caller only
    // through callback.
    enqueue(new GetConfigCall(callback));
  }

  @Override
  public void getWidgetData(DashboardWidgetRequest request, ServiceMethodCallback<DashboardWidgetResponse> callback) {
    // A null request throws NullPointerException inside the GetWidgetDataCall constructor, so
    // nothing is enqueued.
    enqueue(new GetWidgetDataCall(request, callback));
  }

  @Override
  public void getPluginUrl(DashboardPluginUrlRequest request, ServiceMethodCallback<DashboardPluginUrlResponse> callback) {
    enqueue(new GetPluginUrlCall(request, callback));
  }

  /**
   * Takes no arguments, so send writes an args struct holding only STOP.
   */
  public static final class GetConfigCall extends MethodCall<DashboardConfigResponse> {
    public GetConfigCall(ServiceMethodCallback<DashboardConfigResponse> callback) {
      super("getConfig", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardConfigResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      DashboardConfigResponse result = null;
      // Reads fields until STOP, in whatever order they arrive, so the loop ends only when the
      // struct does.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          // Field 0 holds the success value. A field 0 of the wrong type, for example STRING, is
          // skipped and leaves result null.
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = DashboardConfigResponse.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // Skipping by type keeps the stream aligned on the next field header even when the id is
          // unknown.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Example: a reply holding only STOP never sets result, so this throws MISSING_RESULT rather
      // than returning null.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * The request is field 1 of the args; the reply is field 0 of the result.
   */
  public static final class GetWidgetDataCall extends MethodCall<DashboardWidgetResponse> {
    public final DashboardWidgetRequest request;

    public GetWidgetDataCall(DashboardWidgetRequest request, ServiceMethodCallback<DashboardWidgetResponse> callback) {
      super("getWidgetData", TMessageType.CALL, callback);
      // Rejected here so send never runs with a null request, where ADAPTER.write would
      // dereference it.
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      // The other end matches this argument by id 1 and type STRUCT, so keep both in step with the
      // reader of the args.
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      DashboardWidgetRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      // STOP closes the args struct; without it the reader would take the following bytes as
      // another field header.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardWidgetResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      DashboardWidgetResponse result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = DashboardWidgetResponse.ADAPTER.read(protocol);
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
   * The request is field 1 of the args; the reply is field 0 of the result.
   */
  public static final class GetPluginUrlCall extends MethodCall<DashboardPluginUrlResponse> {
    public final DashboardPluginUrlRequest request;

    public GetPluginUrlCall(DashboardPluginUrlRequest request, ServiceMethodCallback<DashboardPluginUrlResponse> callback) {
      super("getPluginUrl", TMessageType.CALL, callback);
      // Same check as in GetWidgetDataCall: a null request fails before the call is built.
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      DashboardPluginUrlRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardPluginUrlResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      DashboardPluginUrlResponse result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = DashboardPluginUrlResponse.ADAPTER.read(protocol);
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
