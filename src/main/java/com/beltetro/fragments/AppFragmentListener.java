/*
 * Combines the threat database update and subscription status callbacks with hidden, shown and
 * scrolled notifications for fragments.
 */
package com.beltetro.fragments;

import com.quatelin.antivirus.engine.ThreatDatabase;
import com.quatelin.mobile.billing.Subscription;

public interface AppFragmentListener 
	extends ThreatDatabase.UpdateListener, 
	Subscription.StatusListener
{
	void onHidden();
	void onShown();
	void onScrolled();
}
