package org.valrivik.backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the backend's beacons endpoint (plugin id {@code beacons}), raw only:
 * {@code GET /[<variant>/]raw-beacons?type=<ble|geo|activity>&id=<id>&transition=<enter|exit>},
 * which the app sends when the device enters or leaves a BLE region or a geofence, or starts or
 * stops an activity (BeaconsUtils.reportTransition). Each report is recorded, with the device
 * that sent it (X-PC-DEVICE-ID), and answered with an empty 200. It starts with no state.
 * Register it as {@code backend.registerRaw("beacons", new BeaconsService())}.
 */
public class BeaconsService implements Backend.RawHandler {
    /** One reported transition. */
    public static final class Transition {
        public final String deviceId;
        public final String type;
        public final String id;
        public final String transition;

        Transition(String deviceId, String type, String id, String transition) {
            this.deviceId = deviceId;
            this.type = type;
            this.id = id;
            this.transition = transition;
        }

        @Override
        public String toString() {
            return deviceId + " " + type + " " + id + " " + transition;
        }
    }

    private final List<Transition> transitions = new ArrayList<>();

    /** The transitions reported so far, oldest first. */
    public synchronized List<Transition> transitions() {
        return new ArrayList<>(transitions);
    }

    @Override
    public void handle(Backend.Call call) throws IOException {
        Transition transition = new Transition(call.header("X-PC-DEVICE-ID"), call.query("type"), call.query("id"), call.query("transition"));
        call.reply(200, "text/plain", new byte[0]);
        synchronized (this) {
            transitions.add(transition);
        }
    }
}
