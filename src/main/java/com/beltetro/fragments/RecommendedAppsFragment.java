package com.beltetro.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beltetro.Application;
import com.beltetro.R;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.mobile.billing.Subscription;

import java.io.Serializable;

/**
 * Lists the maker's other apps; a tap opens the app's market page.
 */
public class RecommendedAppsFragment extends Fragment implements BaseFragment, AdapterView.OnItemClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View parent = inflater.inflate(R.layout.fragment_recommended_apps, container, false);

		ListView list = (ListView) parent.findViewById(R.id.recommendedList);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.recommendedAppNames)));
		list.setOnItemClickListener(this);

		return parent;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// The package list runs in the same order as the names.
		String packageName = getResources().getStringArray(R.array.recommendedAppPackages)[position];
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	@Override
	public String getTitle()
	{
		return Application.getContext().getResources().getString(R.string.recommendedApps);
	}

	@Override
	public void onShown() { }

	@Override
	public void onHidden() { }

	@Override
	public void onScrolled() { }

	@Override
	public void onStatusAvailable(Subscription.Status status) { }

	@Override
	public void onEvent(EventListener.Event event, Serializable data) { }
}
