/*
 * Converts BLE region definitions into AltBeacon regions and sends every region or activity
 * transition to the backend. The three sources (BeaconsListener, GeofenceBroadcastReceiver and
 * DetectedActivityReceiver) all funnel through reportTransition. reportTransition queues one
 * request per event on the shared ValriVikHttpClient and does not wait for it.
 */
package org.valrivik.plugin.beacons.android;

import androidx.annotation.NonNull;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.io.RawRequestInfo;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.plugin.beacons.thrift.BeaconRegion;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

public class BeaconsUtils {

    /**
     * The AltBeacon region of a BLE region: its id is the region's unique id (so that monitoring
     * can be stopped with an equal region) and its identifiers are the iBeacon uuid, major and
     * minor, each null (any) when absent.
     */
    public static Region transformBleRegion(BeaconRegion region) {
        // A null identifier matches any value. For example, a region with a uuid, major 5 and no
        // minor matches every beacon with that uuid and major 5, whatever its minor.
        return new Region(region.id,
                region.uuid == null ? null : Identifier.parse(region.uuid),
                region.major == null ? null : Identifier.fromInt(region.major),
                region.minor == null ? null : Identifier.fromInt(region.minor));
    }

    /**
     * Tells the backend that the device entered or left a region, or started or stopped an
     * activity: a raw request to {@code raw-beacons?type=<ble|geo|activity>&id=<id>&transition=<enter|exit>}
     * through the shared client, so it carries the usual X-PC-* headers (device, push token,
     * session) and the answer's directive headers are applied as for any other request.
     */
    static void reportTransition(GlobalContext globalContext, String type, String id, boolean enter) {
        // Adds three query parameters to the client's DUMMY_URL; OkHttp encodes each value. For
        // example, type "geo", id "store-12" and enter true give
        // type=geo&id=store-12&transition=enter.
        HttpUrl url = ValriVikHttpClient.DUMMY_URL.newBuilder()
                .addQueryParameter("type", type)
                .addQueryParameter("id", id)
                .addQueryParameter("transition", enter ? "enter" : "exit")
                .build();
        // Tags the request with RawRequestInfo.of("beacons", null, …) and an empty lambda; the
        // outcome of the report is handled only by the Callback below.
        Request request = new Request.Builder().url(url).tag(RawRequestInfo.of("beacons", null, call -> { })).build();
        // enqueue returns at once, and OkHttp runs the callbacks on its own thread after the
        // exchange ends.
        ValriVikHttpClient.get(globalContext).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A failed report is only logged; it is not retried or stored.
                Timber.w(e, "Could not report %s %s %s", type, id, enter ? "enter" : "exit");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Closes the response whatever its status, releasing the connection; the body is
                // never read, and error statuses are not logged.
                response.close();
            }
        });
    }
}
