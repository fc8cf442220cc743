package com.beltetro.fragments;

import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.mobile.billing.Subscription;

/**
 * A page of the main screen: it gets the engine's events and the subscription status, and is told
 * when it is shown, hidden or scrolled away from.
 */
public interface BaseFragment extends EventListener, Subscription.StatusListener
{
	String getTitle();
	void onShown();
	void onHidden();
	void onScrolled();
}
