package com.beltetro;

import android.content.Context;

import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.mobile.billing.InAppBilling;
import com.quatelin.mobile.billing.Subscription;
import com.quatelin.mobile.config.Settings;
import com.google.android.gms.analytics.Tracker;

/**
 * Creates the objects the screens share: the settings, the antivirus engine with its remote
 * listener, the trackers and billing.
 */
public class Application extends android.app.Application {

    private static Application context = null;
    private static AntivirusEngine engine = null;
    private static Tracker tracker = null;
    private static Tracker statsTracker = null;
    private static InAppBilling inAppBilling = null;
    private static Subscription subscriptionChecker = null;

    /**
     * Set when the no-ads product was bought.
     */
    public static boolean hideAds = false;

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        hideAds = false;
        Settings.initialize(this);

        tracker = new Tracker("app");
        statsTracker = new Tracker("stats");

        engine = AntivirusEngine.getInstance(this);
        engine.tracker = tracker;
        // Every engine event reaches the notifications, pop-ups and speech through this listener.
        engine.setRemoteListener(new RemoteEngineListener());

        inAppBilling = new InAppBilling(this);
        subscriptionChecker = new Subscription(inAppBilling, Constants.BILLABLE_SKUS);
    }

    public static Context getContext() {
        return context;
    }

    public static AntivirusEngine getAntivirusEngine() {
        return engine;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public static Tracker getStatsTracker() {
        return statsTracker;
    }

    public static InAppBilling getInAppBilling() {
        return inAppBilling;
    }

    public static Subscription getSubscriptionChecker() {
        return subscriptionChecker;
    }
}
