package org.valrivik.plugin.dashboard.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

/**
 * Dashboard service definition
 */
public interface DashboardService {
  /**
   * Returns the dashboard: plugins, banners and links
   */
  void getConfig(ServiceMethodCallback<DashboardConfigResponse> callback);

  /**
   * Returns the data of a widget
   */
  void getWidgetData(DashboardWidgetRequest request, ServiceMethodCallback<DashboardWidgetResponse> callback);

  /**
   * Returns the URL that opens a plugin
   */
  void getPluginUrl(DashboardPluginUrlRequest request, ServiceMethodCallback<DashboardPluginUrlResponse> callback);
}
