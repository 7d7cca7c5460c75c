/*
 * Turns each MoodleService method into a queued asynchronous call. Every public method wraps its
 * request and callback in a MethodCall subclass and passes it to enqueue. AsyncClientBase then
 * writes the message header with the call's method name and type, calls send to write the
 * arguments, reads the reply, and calls receive to decode it. It passes either the decoded value
 * or the thrown exception to the callback. All six call classes use the same layout: an "args"
 * struct whose field 1 is the request, and a reply struct whose field 0 holds the result.
 */
package org.valrivik.plugin.moodle.thrift;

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
 * Client for the Moodle service
 */
public class MoodleServiceClient extends AsyncClientBase implements MoodleService {
  /**
   * The protocol and listener go to AsyncClientBase, which owns the connection and reports
   * client-level events to the listener; each call's own outcome goes to that call's callback.
   */
  public MoodleServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }


  @Override
  public void getCourseFiles(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleCourseFilesResponse2> callback) {
    // Returns at once; the response arrives later through the callback, not as a return value.
    enqueue(new GetCourseFilesCall(request, callback));
  }

  @Override
  public void getAssignments(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleAssignmentsResponse2> callback) {
    enqueue(new GetAssignmentsCall(request, callback));
  }

  @Override
  public void getGrades(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleGradesResponse2> callback) {
    enqueue(new GetGradesCall(request, callback));
  }

  @Override
  public void getPosts(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleForumPostsResponse2> callback) {
    enqueue(new GetPostsCall(request, callback));
  }

  @Override
  public void submitPost(MoodleSubmitPostRequest2 request, ServiceMethodCallback<MoodleSubmitPostResponse2> callback) {
    enqueue(new SubmitPostCall(request, callback));
  }

  @Override
  public void printFile(MoodlePrintFileRequest2 request, ServiceMethodCallback<MoodlePrintFileResponse2> callback) {
    enqueue(new PrintFileCall(request, callback));
  }

  /**
   * Holds one getCourseFiles call until the base class runs it; the request field is final, so it
   * cannot change after queuing.
   */
  public static final class GetCourseFilesCall extends MethodCall<MoodleCourseFilesResponse2> {
    public final MoodleSimpleIdRequest request;

    public GetCourseFilesCall(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleCourseFilesResponse2> callback) {
      // The method name must match the name the server registers, because the server dispatches on
      // it; CALL marks a request that expects a reply.
      super("getCourseFiles", TMessageType.CALL, callback);
      // A null request fails here with a NullPointerException in the caller's thread, before
      // anything is queued.
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      // The server maps argument id 1 to this method's single parameter, so the id has to stay 1
      // on both sides.
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleSimpleIdRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourseFilesResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      // Stays null unless a struct field 0 arrives; that is how a reply without a result is
      // detected after the loop.
      MoodleCourseFilesResponse2 result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          // Id 0 is the success value of a Thrift reply; other ids are skipped below.
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = MoodleCourseFilesResponse2.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          // Any other field, including an exception struct the service may send, is skipped, so
          // the call then ends in the missing-result error.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Thrown as a ThriftException of kind MISSING_RESULT, which the base class hands to the
      // callback as a failure.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Same structure as GetCourseFilesCall, but it sends the id request as getAssignments and
   * decodes a MoodleAssignmentsResponse2.
   */
  public static final class GetAssignmentsCall extends MethodCall<MoodleAssignmentsResponse2> {
    public final MoodleSimpleIdRequest request;

    public GetAssignmentsCall(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleAssignmentsResponse2> callback) {
      super("getAssignments", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleSimpleIdRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleAssignmentsResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      MoodleAssignmentsResponse2 result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              // Decoding goes through the response type's own adapter, so that type's
              // required-field checks can throw here as well.
              result = MoodleAssignmentsResponse2.ADAPTER.read(protocol);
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
   * Sends the id request under the name getGrades and reads back a MoodleGradesResponse2 from
   * reply field 0.
   */
  public static final class GetGradesCall extends MethodCall<MoodleGradesResponse2> {
    public final MoodleSimpleIdRequest request;

    public GetGradesCall(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleGradesResponse2> callback) {
      super("getGrades", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleSimpleIdRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleGradesResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      MoodleGradesResponse2 result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = MoodleGradesResponse2.ADAPTER.read(protocol);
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
   * Sends the id request under the name getPosts; the result is a MoodleForumPostsResponse2.
   */
  public static final class GetPostsCall extends MethodCall<MoodleForumPostsResponse2> {
    public final MoodleSimpleIdRequest request;

    public GetPostsCall(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleForumPostsResponse2> callback) {
      super("getPosts", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleSimpleIdRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleForumPostsResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      MoodleForumPostsResponse2 result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = MoodleForumPostsResponse2.ADAPTER.read(protocol);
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
   * Unlike the calls above, it sends a MoodleSubmitPostRequest2; it is the only one of the six
   * that carries that request type.
   */
  public static final class SubmitPostCall extends MethodCall<MoodleSubmitPostResponse2> {
    public final MoodleSubmitPostRequest2 request;

    public SubmitPostCall(MoodleSubmitPostRequest2 request, ServiceMethodCallback<MoodleSubmitPostResponse2> callback) {
      super("submitPost", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // The nested struct is written by the request type's own adapter, between the field header
      // and footer written here.
      MoodleSubmitPostRequest2.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleSubmitPostResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      MoodleSubmitPostResponse2 result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              result = MoodleSubmitPostResponse2.ADAPTER.read(protocol);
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
   * Links the printFile method to the request and response structs: send writes the
   * MoodlePrintFileRequest2, and receive returns a MoodlePrintFileResponse2.
   */
  public static final class PrintFileCall extends MethodCall<MoodlePrintFileResponse2> {
    public final MoodlePrintFileRequest2 request;

    public PrintFileCall(MoodlePrintFileRequest2 request, ServiceMethodCallback<MoodlePrintFileResponse2> callback) {
      super("printFile", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // Writes fileUrl as field 1 inside the nested struct, with its own STOP marker, so the outer
      // writeFieldStop below closes only the args struct.
      MoodlePrintFileRequest2.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodlePrintFileResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      // Stays null until a struct field 0 is decoded; a reply that sends only other fields leaves
      // it null.
      MoodlePrintFileResponse2 result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              // Any IllegalStateException from a reply without printJobId comes up through here
              // and reaches the callback as a failure.
              result = MoodlePrintFileResponse2.ADAPTER.read(protocol);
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
      // Reached when the reply had no usable field 0, for example when it had the wrong type or
      // only fields that were skipped.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }
}
