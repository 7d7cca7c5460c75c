/*
 * Asynchronous client for the directory search. searchDirectory wraps the request and callback in
 * a SearchDirectoryCall and queues it on AsyncClientBase, which owns the protocol and later
 * invokes send and receive. send frames the request as field 1 of an args struct. receive walks
 * the result struct for field 0 and turns its absence into a MISSING_RESULT error.
 */
package org.valrivik.plugin.directory.thrift;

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
 * Client for the Directory service
 */
public class DirectoryServiceClient extends AsyncClientBase implements DirectoryService {
  public DirectoryServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void searchDirectory(DirectorySearchRequest request, ServiceMethodCallback<DirectorySearchReply> callback) {
    // Returns at once; the outcome reaches the callback later through the base class.
    enqueue(new SearchDirectoryCall(request, callback));
  }

  /**
   * The request goes as field 1 of the args struct; the reply is field 0 of the result struct.
   */
  public static final class SearchDirectoryCall extends MethodCall<DirectorySearchReply> {
    public final DirectorySearchRequest request;

    public SearchDirectoryCall(DirectorySearchRequest request, ServiceMethodCallback<DirectorySearchReply> callback) {
      // The method name and CALL type label the outgoing message, so the name has to match the
      // server's method.
      super("searchDirectory", TMessageType.CALL, callback);
      // super must run first, so the null check comes after it. A null request still fails here,
      // before anything is queued.
      Objects.requireNonNull(request, "request");
      this.request = request;
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      DirectorySearchRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectorySearchReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      protocol.readStructBegin();
      // Stays null unless a field 0 of struct type is read.
      DirectorySearchReply result = null;
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 0:
            // A field 0 of another type is skipped, so it ends as a missing result rather than a
            // decode error.
            if (field.typeId == TType.STRUCT) {
              result = DirectorySearchReply.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Any other field id is skipped and its contents dropped. The call still fails below
            // if field 0 was absent.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // An empty result struct, or one holding only other fields, becomes a MISSING_RESULT
      // ThriftException instead of passing null to the callback.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }
}
