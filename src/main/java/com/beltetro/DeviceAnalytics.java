package com.beltetro;

import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;

import java.io.Serializable;
import java.util.Vector;

/**
 * Usage counters saved through Settings under "deviceAnalytics". The listener list is transient,
 * so listeners are never serialized with the counters.
 */
public class DeviceAnalytics implements Serializable
{
	private static final long serialVersionUID = 6714715996639462938L;

	public interface SaveListener
	{
		void onAnalyticsSaved(DeviceAnalytics analytics);
	}
	
	public volatile long numberOfScans = 0;
	public volatile long filesScanned = 0;
	public volatile long appsScanned = 0;
	public volatile long threatsCaught = 0;
	
	/**
	 * Created lazily by checkListeners, because deserialization leaves transient fields null.
	 */
	private transient Vector<SaveListener> listeners;

	public synchronized void save()
	{
		try
		{
			Settings.getInstance().put("deviceAnalytics", this);
		}
		catch (Exception ex)
		{
			Debug.log("Problem saving analytics", ex);
		}
		
		// Notify listeners that the analytics have been saved
		checkListeners();
		// A listener that throws is ignored, so the remaining listeners are still notified. The
		// copy lets a listener add or remove listeners from its callback.
		for (SaveListener listener : new Vector<SaveListener>(listeners))
		{
			try
			{
				listener.onAnalyticsSaved(this);
			}
			catch (Exception ex) {}
		}
	}
	
	public synchronized void addSaveListener(SaveListener listener)
	{
		checkListeners();
		listeners.add(listener);
	}
	
	public synchronized void removeSaveListener(SaveListener listener)
	{
		checkListeners();
		listeners.remove(listener);
	}
	
	private void checkListeners()
	{
		if (listeners == null)
			listeners = new Vector<SaveListener>();
	}
}
