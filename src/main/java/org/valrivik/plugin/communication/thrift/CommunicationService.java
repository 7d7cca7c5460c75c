package org.valrivik.plugin.communication.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

/**
 * Communication service definition
 */
public interface CommunicationService {
  /**
   * Returns the user's messages of one folder
   */
  void getCommMessages(CommMessagesRequest request, ServiceMethodCallback<CommEntriesReply> callback);

  /**
   * Returns the user's messages, of all folders, that match the query
   */
  void searchCommMessages(CommSearchRequest request, ServiceMethodCallback<CommEntriesReply> callback);
}
