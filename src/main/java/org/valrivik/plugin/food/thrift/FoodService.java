package org.valrivik.plugin.food.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

/**
 * Food service definition
 */
public interface FoodService {
  /**
   * Returns the restaurants and how their pictures are shown
   */
  void getRestaurants(ServiceMethodCallback<FoodRestaurantsReply> callback);
}
