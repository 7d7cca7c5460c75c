package org.valrivik.plugin.events.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

/**
 * Events service definition
 */
public interface EventsService {
  /**
   * Returns one category of an event pool: its items, with the pool's categories and tags. The
   * X-PC-EVENTS-TICKETS request header names the user tickets, which open private content.
   */
  void getEventPool(EventPoolRequest2 request, ServiceMethodCallback<EventPoolReply2> callback);
}
