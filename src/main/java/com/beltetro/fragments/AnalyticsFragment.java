package com.beltetro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltetro.Application;
import com.beltetro.R;
import com.quatelin.antivirus.engine.DeviceAnalytics;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.mobile.billing.Subscription;

import java.io.Serializable;

/**
 * Shows the device counters the engine keeps over all scans.
 */
public class AnalyticsFragment extends Fragment implements BaseFragment
{
	private View parent = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		parent = inflater.inflate(R.layout.fragment_analytics, container, false);
		return parent;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		refresh();
	}

	@Override
	public String getTitle()
	{
		return Application.getContext().getResources().getString(R.string.analytics);
	}

	/**
	 * The engine adds a scan's totals after it reports the scan complete, so the page also reads
	 * them again each time it is shown.
	 */
	@Override
	public void onShown()
	{
		refresh();
	}

	@Override
	public void onHidden() { }

	@Override
	public void onScrolled() { }

	@Override
	public void onStatusAvailable(Subscription.Status status) { }

	@Override
	public void onEvent(EventListener.Event event, Serializable data)
	{
		refresh();
	}

	private void refresh()
	{
		if (parent == null)
			return;

		DeviceAnalytics analytics = Application.getAntivirusEngine().deviceAnalytics;
		((TextView) parent.findViewById(R.id.numberOfScans)).setText(Long.toString(analytics.numberOfScans));
		((TextView) parent.findViewById(R.id.appsScannedTotal)).setText(Long.toString(analytics.appsScanned));
		((TextView) parent.findViewById(R.id.filesScannedTotal)).setText(Long.toString(analytics.filesScanned));
		((TextView) parent.findViewById(R.id.threatsCaught)).setText(Long.toString(analytics.threatsCaught));
		((TextView) parent.findViewById(R.id.websitesMonitored)).setText(Long.toString(analytics.websitesMonitored));
	}
}
