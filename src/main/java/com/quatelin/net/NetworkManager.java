package com.quatelin.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkManager
{
	private static final int TIMEOUT = 30000;
	
	public interface DownloadListener
	{
		/**
		 * Bytes downloaded so far, of the whole length (-1 when the server doesn't tell it).
		 */
		void onDataDownloaded(long downloaded, long of);
	}
	
	/**
	 * Writes the body found at the URL to out (which is left open). The listener may be null.
	 * Throws on a failure or an answer outside 2xx.
	 */
	public void downloadToBuffer(URL url, OutputStream out, DownloadListener listener) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		
		try
		{
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			
			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("Download of " + url + " failed: HTTP " + code);
			
			long length = connection.getContentLength();
			long downloaded = 0;
			byte[] buffer = new byte[8192];
			InputStream in = connection.getInputStream();
			
			try
			{
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
					downloaded += read;
					if (listener != null)
						listener.onDataDownloaded(downloaded, length);
				}
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
