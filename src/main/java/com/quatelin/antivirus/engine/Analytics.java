/*
 * String constants for the analytics category, action and label fields, grouped into nested holder
 * classes so that callers pick values by name rather than typing literals. Label values follow the
 * pattern "kind-foundMode", the same form that Threat.getAnalyticsLabel builds from a threat's
 * type and how it was found. For example, a File threat found by ManualScan yields
 * "files-manualScan", which equals Label.Files.ManualScan.
 */
package com.quatelin.antivirus.engine;

public class Analytics {

    public static class Category {
        public static final String Config = "config";
        public static final String Scans = "scans";
        public static final String Stats = "stats";
        public static final String Threats = "threats";
        public static final String Database = "database";

    }

    public static class Action {
        public static final String Detected = "detected";
        public static final String Removed = "removed";
        public static final String Started = "started";
        public static final String Cancelled = "cancelled";
        public static final String Enabled = "enabled";
        public static final String Disabled = "disabled";
        public static final String Scanned = "scanned";
        public static final String Errors = "errors";
        public static final String Installs = "installs";
        public static final String Updated = "updated";
        public static final String Available = "available";
        public static final String InvalidLicense = "invalidLicense";
    }

    /**
     * Plain "manual" and "scheduled" carry no item-kind prefix, unlike the nested holders below.
     */
    public static class Label {
        public static final String Manual = "manual";
        public static final String Scheduled = "scheduled";

        /**
         * The prefix "apps-" matches the Application case in Threat.getAnalyticsLabel.
         */
        public static class Apps {
            public static final String ManualScan = "apps-manualScan";
            public static final String ScheduledScan = "apps-scheduledScan";
            public static final String RealTimeScan = "apps-realTimeScan";
        }

        public static class Files {
            public static final String ManualScan = "files-manualScan";
            public static final String ScheduledScan = "files-scheduledScan";
            public static final String RealTimeScan = "files-realTimeScan";
        }

        /**
         * Only the real-time label exists for websites here.
         */
        public static class Websites {
            public static final String RealTimeScan = "websites-realTimeScan";
        }
    }
}
