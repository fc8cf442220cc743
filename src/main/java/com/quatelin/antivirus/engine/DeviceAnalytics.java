/*
 * Serializable holder of running device-wide counters, kept volatile so that updates written on
 * one thread are seen by readers on other threads.
 */
package com.quatelin.antivirus.engine;

import java.io.Serializable;

public class DeviceAnalytics implements Serializable {
    private static final long serialVersionUID = 6714715996739462938L;

    public volatile long numberOfScans = 0;
    public volatile long filesScanned = 0;
    public volatile long appsScanned = 0;
    public volatile long threatsCaught = 0;
    public volatile long websitesMonitored = 0;
}
