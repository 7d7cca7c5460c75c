package org.valrivik.plugin.directory.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

/**
 * Directory service definition
 */
public interface DirectoryService {
  /**
   * Returns the people matching a search
   */
  void searchDirectory(DirectorySearchRequest request, ServiceMethodCallback<DirectorySearchReply> callback);
}
