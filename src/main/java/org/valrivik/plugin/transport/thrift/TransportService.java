package org.valrivik.plugin.transport.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

/**
 * Transport service definition
 */
public interface TransportService {
  /**
   * Returns the trips between two stations
   */
  void getTrips(TransportTripSearchRequest request, ServiceMethodCallback<TransportTripSearchResponse> callback);
}
