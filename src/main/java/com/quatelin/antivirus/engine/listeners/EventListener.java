/*
 * Callback contract through which the engine reports connection, database-update, scan-progress,
 * per-item check and threat-removal events to listeners.
 */
package com.quatelin.antivirus.engine.listeners;

import java.io.Serializable;

public interface EventListener {
    public enum Event {
        Connected, Disconnected, DatabaseUpdateAvailable, DatabaseUpdateWaiting, DatabaseUpdated,
        NoDatabaseUpdateAvailable, DatabaseDetails, ScanPreparing, ScanStarted, ScanCanceled,
        ScanningApps, ScanningFiles, ScanUpdate, ScanComplete, ScanPaused, ScanResumed, ScanningNewFile,
        ScanningNewFileError, NewFileSafe, NewFileThreat, ScanningNewApp, ScanningNewAppError, NewAppSafe, NewAppThreat,
        ScanningWebsite, ScanningWebsiteError, WebsiteSafe, WebsiteThreat, ThreatRemoved, ThreatNotRemoved,
    }

    /**
     * The data argument is an event-specific Serializable payload, and the interface does not fix
     * its type per event.
     */
    public void onEvent(Event event, Serializable data);
}
