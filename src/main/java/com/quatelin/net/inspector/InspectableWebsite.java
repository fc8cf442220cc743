package com.quatelin.net.inspector;

import java.net.URI;
import java.net.URL;

/**
 * A website known by its address. An address without a scheme is taken as http.
 */
public class InspectableWebsite
{
	private String host = null;
	
	public InspectableWebsite(String url)
	{
		String address = url.trim();
		if (!address.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*"))
			address = "http://" + address;
		
		try
		{
			host = new URI(address).getHost();
		}
		catch (Exception e)
		{
			// URL is lenient where URI is strict (spaces, unescaped characters).
			try { host = new URL(address).getHost(); } catch (Exception x) {}
		}
		// Left null or empty, an address without a readable host matches nothing.
		if (host != null && host.length() == 0)
			host = null;
		
		if (host != null)
		{
			host = host.toLowerCase();
			if (host.endsWith("."))
				host = host.substring(0, host.length() - 1);
		}
	}
	
	public String getHost()
	{
		return host;
	}
}
