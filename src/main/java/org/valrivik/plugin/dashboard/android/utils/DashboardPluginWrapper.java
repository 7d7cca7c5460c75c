/*
 * Immutable holder of one list row: all four values are fixed at construction and there are no
 * setters. The two-argument constructor leaves both tracking values null, for rows built without
 * them.
 */
package org.valrivik.plugin.dashboard.android.utils;

import org.valrivik.plugin.dashboard.thrift.DashboardPluginData;

/**
 * One row of the dashboard list: its cell type, the plugin data it shows (null for rows such as
 * the spacer and the logo), and the analytics event and label of a tap on it.
 */
public class DashboardPluginWrapper {
    private final int cellType;
    private final DashboardPluginData plugin;
    private final String trackingEvent;
    private final String trackingLabel;

    public DashboardPluginWrapper(int cellType, DashboardPluginData plugin) {
        this(cellType, plugin, null, null);
    }

    public DashboardPluginWrapper(int cellType, DashboardPluginData plugin, String trackingEvent, String trackingLabel) {
        this.cellType = cellType;
        this.plugin = plugin;
        this.trackingEvent = trackingEvent;
        this.trackingLabel = trackingLabel;
    }

    public DashboardPluginData getPlugin() {
        return plugin;
    }

    /**
     * Boxes the stored int into an Integer on each call.
     */
    public Integer getCellType() {
        return cellType;
    }

    public String getTrackingEvent() {
        return trackingEvent;
    }

    public String getTrackingLabel() {
        return trackingLabel;
    }
}
