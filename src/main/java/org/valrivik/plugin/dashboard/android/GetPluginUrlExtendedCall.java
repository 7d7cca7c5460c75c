/*
 * Wraps a DashboardServiceClient.GetPluginUrlCall built from the same request and callback, and
 * forwards send and receive to it. The bytes written and the reply parsed are therefore that
 * call's. The outer object supplies the method name getPluginUrl and the CALL message type.
 */
package org.valrivik.plugin.dashboard.android;

import com.microsoft.thrifty.protocol.MessageMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.service.MethodCall;
import com.microsoft.thrifty.service.ServiceMethodCallback;
import com.microsoft.thrifty.service.TMessageType;

import java.io.IOException;

import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;

/**
 * getPluginUrl run as a generic call (ValriVikActivity.performGenericCall) when a plugin of the
 * dashboard is tapped. Same wire as DashboardServiceClient.GetPluginUrlCall; a class of its own so
 * that DashboardMainWorker binds it apart from the redirect screen's calls.
 */
public class GetPluginUrlExtendedCall extends MethodCall<DashboardPluginUrlResponse> {
    private final DashboardServiceClient.GetPluginUrlCall call;

    public GetPluginUrlExtendedCall(DashboardPluginUrlRequest request, ServiceMethodCallback<DashboardPluginUrlResponse> callback) {
        super("getPluginUrl", TMessageType.CALL, callback);
        // The inner call is used only for its send and receive; the same callback is handed both
        // to it and to super.
        this.call = new DashboardServiceClient.GetPluginUrlCall(request, callback);
    }

    @Override
    protected void send(Protocol protocol) throws IOException {
        call.send(protocol);
    }

    @Override
    protected DashboardPluginUrlResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
        return call.receive(protocol, metadata);
    }
}
