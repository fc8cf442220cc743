package com.quatelin.antivirus.engine;

/**
 * Told about every configuration change made through the engine.
 */
public interface ConfigurationListener {
	
	public void onConfigurationChanged(AntivirusEngine.ConfigurationSetting setting);
}
