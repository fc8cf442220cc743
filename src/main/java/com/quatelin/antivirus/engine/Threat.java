/*
 * Describes one detected threat, which is a file, an installed app identified by its package name,
 * or a website URL, plus how it was found. The type is fixed at construction and decides which of
 * file, packageName or url is meaningful. That choice drives equality, the analytics label,
 * existence checks and lookups. Removal is passed on to the AntivirusEngine singleton.
 */
package com.quatelin.antivirus.engine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.quatelin.antivirus.engine.exceptions.ScanInProgressException;
import com.quatelin.mobile.application.AndroidApplicationInspector;
import com.quatelin.mobile.debug.Debug;

import java.io.File;
import java.io.Serializable;
import java.net.URL;

public class Threat implements Serializable {
    private static final long serialVersionUID = 6936597738867907674L;

    public static enum Found {ManualScan, ScheduledScan, RealTimeScan}

    public static enum Type {File, Application, Website}

    /**
     * Defaults to ManualScan until setFound changes it, and this value feeds the label suffix.
     */
    public Found found = Found.ManualScan;

    private String packageName = null;
    private File file = null;
    private URL url = null;

    /**
     * Transient, so after deserialization this is null and getApplicationInfo reloads it from
     * packageName.
     */
    private transient ApplicationInfo appInfo = null;
    public final Type type;

    public Threat(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
        this.packageName = appInfo.packageName;
        this.type = Type.Application;
    }

    public Threat(File file) {
        this.file = file;
        this.type = Type.File;
    }

    public Threat(URL url) {
        this.url = url;
        this.type = Type.Website;
    }

    /**
     * Builds only File or Website threats from text. Application throws because an app threat
     * needs an ApplicationInfo. A malformed URL string throws from new URL.
     */
    public Threat(String data, Type type) throws Exception {
        switch (type) {
            case File:
                this.file = new File(data);
                this.type = type;
                break;
            case Website:
                this.url = new URL(data);
                this.type = type;
                break;

            default:
                throw new Exception("Threat type not supported with this constructor");
        }
    }

    /**
     * Joins a kind prefix and a found-mode suffix. For example, Application with RealTimeScan
     * gives "apps-realTimeScan", equal to Analytics.Label.Apps.RealTimeScan.
     */
    protected String getAnalyticsLabel() {
        String label = null;

        switch (this.type) {
            case File:
                label = "files-";
                break;
            case Website:
                label = "websites-";
                break;
            case Application:
                label = "apps-";
                break;
        }

        switch (this.found) {
            case ManualScan:
                label += "manualScan";
                break;
            case ScheduledScan:
                label += "scheduledScan";
                break;
            case RealTimeScan:
                label += "realTimeScan";
                break;
        }

        return label;
    }

    public void setFound(Found found) {
        this.found = found;
    }

    /**
     * Returns the cached info, or looks it up by package name through the PackageManager and
     * caches it. On a lookup failure it logs and returns null, and file or website threats also
     * get null.
     */
    public ApplicationInfo getApplicationInfo(Context context) {
        ApplicationInfo applicationInfo = null;

        if (this.appInfo != null) {
            applicationInfo = this.appInfo;
        } else {
            if (packageName != null) {
                try {
                    applicationInfo = this.appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                } catch (Exception ex) {
                    Debug.log("Problem getting application info", ex);
                }
            }
        }

        return applicationInfo;
    }

    public File getFile() {
        return file;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;

        // Objects of different types are never equal. Within a type, only the field that
        // identifies that kind is compared, and URLs are compared by their external string form.
        if (o instanceof Threat && ((Threat) o).type == this.type) {
            Threat t = (Threat) o;

            switch (t.type) {
                case File:
                    equal = t.file.equals(this.file);
                    break;
                case Website:
                    equal = t.url.toExternalForm().equals(this.url.toExternalForm());
                    break;
                case Application:
                    equal = t.packageName.equals(this.packageName);
                    break;
            }
        }

        return equal;
    }

    /**
     * Files are checked on disk and apps by install state. A website never counts as existing.
     */
    public boolean stillExists(Context context) {
        boolean exists = true;

        switch (this.type) {
            case File:
                exists = (this.file != null && this.file.exists());
                break;
            case Application:
                exists = (this.packageName != null && AndroidApplicationInspector.isPackageInstalled(this.packageName, context));
                break;
            case Website:
                exists = false;
                break;
        }

        return exists;
    }

    /**
     * Throws ScanInProgressException from the engine.
     */
    public void remove(Activity activity) throws ScanInProgressException {
        AntivirusEngine.getInstance(activity).removeThreat(activity, this);
    }
}
