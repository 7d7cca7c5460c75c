/*
 * Asynchronous client for the survey service: each service method wraps its request and callback
 * in a MethodCall and enqueues it on AsyncClientBase, which takes care of sending. A call's send()
 * writes an "args" struct with the request as field 1, and its receive() reads the reply struct,
 * keeps field 0 as the result, skips every other field and throws MISSING_RESULT when field 0 is
 * absent. The two call classes share this layout and differ only in their request and response
 * types.
 */
package org.valrivik.plugin.survey.thrift;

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
 * Client for the Survey service
 */
public class SurveyServiceClient extends AsyncClientBase implements SurveyService {
  public SurveyServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getForm(SurveyFormRequest request, ServiceMethodCallback<SurveyFormResponse> callback) {
    // Returns right after enqueueing; the response or error travels through the callback given to
    // the call.
    enqueue(new GetFormCall(request, callback));
  }

  @Override
  public void submit(SurveySubmissionRequest request, ServiceMethodCallback<SurveySubmissionResponse> callback) {
    enqueue(new SubmitCall(request, callback));
  }

  public static final class GetFormCall extends MethodCall<SurveyFormResponse> {
    public final SurveyFormRequest request;

    public GetFormCall(SurveyFormRequest request, ServiceMethodCallback<SurveyFormResponse> callback) {
      super("getForm", TMessageType.CALL, callback);
      // A null request is rejected here when the call is built, before anything is enqueued.
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      // The request goes in as field 1 of the args struct; the server must use the same id.
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      SurveyFormRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyFormResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      SurveyFormResponse result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          // Field 0 holds the success value; a field 0 of some other type is skipped and so ends
          // up as a missing result.
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = SurveyFormResponse.ADAPTER.read(protocol);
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
      // A reply with no usable field 0 raises ThriftException of kind MISSING_RESULT instead of
      // returning null.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  public static final class SubmitCall extends MethodCall<SurveySubmissionResponse> {
    public final SurveySubmissionRequest request;

    public SubmitCall(SurveySubmissionRequest request, ServiceMethodCallback<SurveySubmissionResponse> callback) {
      super("submit", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // Uses the same args layout as GetFormCall, with the submission request as field 1.
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      SurveySubmissionRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveySubmissionResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      SurveySubmissionResponse result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          // Only field 0 of struct type becomes the result; every other field is skipped.
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = SurveySubmissionResponse.ADAPTER.read(protocol);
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
      // An absent result raises MISSING_RESULT, the same as for getForm.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }
}
