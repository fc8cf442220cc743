/*
 * Serializable snapshot of one scan, holding what is being scanned, counts of available and
 * scanned apps and files, the enabled scan options and the threats found. Readers derive an
 * overall status, progress fractions and threats grouped by Threat.Type from these fields. Fields
 * are public and volatile for cross-thread visibility, and threatsFound is a Vector, so each
 * single list call is synchronized.
 */
package com.quatelin.antivirus.engine;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ScanStatus implements Serializable {
    private static final long serialVersionUID = -2641535952601863628L;

    public static enum Scanning {APPS, FILES, PREPARING, NONE;}

    public static enum Type {REGULAR, SCHEDULED;}

    public static enum Status {GOOD, WARNING, BAD;}

    public volatile Scanning inProgress = Scanning.NONE;
    public volatile boolean paused = false;
    public volatile Type type = Type.REGULAR;
    public volatile Date startTime = null;
    public volatile Date endTime = null;
    public volatile long applicationsAvailable = 0;
    public volatile long applicationsScanned = 0;
    public volatile long filesAvailable = 0;
    public volatile long filesScanned = 0;
    public List<Threat> threatsFound = new Vector<Threat>();
    public volatile boolean appScanEnabled = true;
    public volatile boolean deepScanEnabled = false;
    public volatile boolean fileScanEnabled = false;
    public volatile boolean zipFileScanEnabled = false;

    /**
     * Two significant digits, not two decimal places: 0.0123 rounds to 0.012 and 7/9 rounds to
     * 0.78.
     */
    private MathContext mathContext =
            new MathContext(2, RoundingMode.HALF_UP);

    /**
     * Package-private, so only code in this package creates instances.
     */
    ScanStatus() {
    }

    /**
     * Any threat gives BAD. With no threats, GOOD needs an end time and both scanned counts equal
     * to their available counts. For example, 3 of 5 files scanned with endTime set gives WARNING.
     */
    public Status getStatus() {
        return (threatsFound.size() > 0) ? Status.BAD : ((endTime != null
                && applicationsScanned == applicationsAvailable
                && filesScanned == filesAvailable)
                ? Status.GOOD : Status.WARNING);
    }

    public boolean scanInProgress() {
        return (inProgress != Scanning.NONE);
    }

    /**
     * Returns a fraction from 0 to 1 for the phase in progress, not a 0–100 value, and 0 while
     * PREPARING or NONE.
     */
    public float getCurrentScanPercent() {
        float percent = 0.0f;

        try {
            if (inProgress == Scanning.APPS) {
                // A zero available count makes the float division NaN or Infinity, so new
                // BigDecimal throws NumberFormatException. The empty catch then leaves percent at
                // 0.
                percent = new BigDecimal((float) applicationsScanned / (float) applicationsAvailable).round(mathContext).floatValue();
            } else if (inProgress == Scanning.FILES) {
                percent = new BigDecimal((float) filesScanned / (float) filesAvailable).round(mathContext).floatValue();
            }
        } catch (Exception ex) {
        }

        return percent;
    }

    /**
     * Weights apps and files equally when file scanning is on. For example, 10/10 apps and 1/4
     * files gives 0.5 + 0.125 = 0.625, which rounds HALF_UP to 0.63. If either available count is
     * 0, the result falls back to 0 through the catch.
     */
    public float getTotalScanPercent() {
        float percent = 0.0f;

        try {
            if (fileScanEnabled) {
                percent = new BigDecimal(((float) applicationsScanned / (float) applicationsAvailable) * 0.5 +
                        ((float) filesScanned / (float) filesAvailable) * 0.5).round(mathContext).floatValue();
            } else {
                percent = new BigDecimal((float) applicationsScanned / (float) applicationsAvailable).round(mathContext).floatValue();
            }
        } catch (Exception ex) {
        }

        return percent;
    }

    /**
     * Every Threat.Type key is present, mapped to an empty list when no threats of that type
     * exist, so callers can get any key without a null check.
     */
    public Map<Threat.Type, List<Threat>> getThreatsByType() {
        Map<Threat.Type, List<Threat>> threats = new HashMap<Threat.Type, List<Threat>>();

        for (Threat.Type t : Threat.Type.values()) {
            threats.put(t, new ArrayList<Threat>());
        }

        if (this.threatsFound.size() != 0) {
            for (Threat threat : this.threatsFound) {
                threats.get(threat.type).add(threat);
            }
        }

        return threats;
    }

    public List<Threat> getThreatsByType(Threat.Type type) {
        List<Threat> threats = new ArrayList<Threat>();

        if (this.threatsFound.size() != 0) {
            for (Threat threat : this.threatsFound) {
                if (threat.type == type) {
                    threats.add(threat);
                }
            }
        }

        return threats;
    }
}
