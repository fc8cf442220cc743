package com.beltetro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Build-wide values of the free app: its version, the store products, the scan delays and the
 * addresses it links to.
 */
public class Constants {

    public enum Version {
        Free, Pro
    }

    public static final Version VERSION = Version.Free;

    /**
     * Every product the upgrade screen prices. Subscription reads only subscription purchases, so
     * of these only the monthly and yearly subscriptions make a user Subscribed there.
     */
    public static final ArrayList<String> BILLABLE_SKUS = new ArrayList<String>(Arrays.asList(
            "discount.subscriptions.monthly",
            "discount.subscriptions.yearly",
            "discount.managed.lifetime",
            "discount.managed.noads",
            "campaign.3.99.lifetime"));

    /**
     * Random delay per scanned item in ms: the lower bound plus up to the upper value. Subscribers
     * scan without delay.
     */
    public static final int MIN_APP_DELAY = 50;
    public static final int MAX_APP_DELAY = 150;
    public static final int MIN_FILE_DELAY = 10;
    public static final int MAX_FILE_DELAY = 40;
    public static final int MIN_APP_DELAY_SUBSCRIBED = 0;
    public static final int MAX_APP_DELAY_SUBSCRIBED = 0;
    public static final int MIN_FILE_DELAY_SUBSCRIBED = 0;
    public static final int MAX_FILE_DELAY_SUBSCRIBED = 0;

    public static final String MARKET_URI = "market://details?id=com.beltetro";
    public static final String WEBSITE_URL = "http://www.vendor.example/BelteTro";
    public static final String[] SOCIAL_PERMISSIONS = {"publish_actions"};

    /**
     * How often the database is checked for updates: one day.
     */
    public static final int DATABASE_UPDATE_FIELD = Calendar.DATE;
    public static final int DATABASE_UPDATE_VALUE = 1;

    /**
     * Shows a made-up database update when there is none. Off in every build.
     */
    public static boolean DEBUG_SHOW_UPDATE = false;

    /**
     * The store's public key that purchases are verified with. It is not part of these sources,
     * so no purchase verifies.
     */
    public static String getKey() {
        return "";
    }
}
