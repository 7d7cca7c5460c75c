/*
 * Turns AltBeacon region enter and exit callbacks into backend reports of type "ble". The reported
 * id is the region's unique id, which transformBleRegion sets to the BeaconRegion id, so the
 * backend gets back the id it defined.
 */
package org.valrivik.plugin.beacons.android;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.valrivik.platform.android.core.GlobalContext;

/**
 * Receives the BLE region transitions of the monitored regions and reports them to the backend.
 */
public class BeaconsListener implements MonitorNotifier {
    private final GlobalContext globalContext;

    public BeaconsListener(GlobalContext globalContext) {
        this.globalContext = globalContext;
    }

    @Override
    public void didEnterRegion(Region region) {
        // The true or false argument is the enter or exit flag of the report; each callback sends
        // exactly one report.
        BeaconsUtils.reportTransition(globalContext, "ble", region.getUniqueId(), true);
    }

    @Override
    public void didExitRegion(Region region) {
        BeaconsUtils.reportTransition(globalContext, "ble", region.getUniqueId(), false);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // Enter and exit are reported above.
    }
}
