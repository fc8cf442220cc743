package com.quatelin.antivirus.engine;

import java.io.Serializable;
import java.util.Date;

/**
 * The version of a threat database: versionCode orders databases, version is shown to the user.
 */
public class ThreatDatabaseDetails implements Serializable {
    private static final long serialVersionUID = 3218794637726915108L;

    public int versionCode;
    public String version;
    public Date releaseDate;

    public ThreatDatabaseDetails(int versionCode, String version, Date releaseDate) {
        this.versionCode = versionCode;
        this.version = version;
        this.releaseDate = releaseDate;
    }
}
