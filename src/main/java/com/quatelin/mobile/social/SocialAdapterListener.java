package com.quatelin.mobile.social;

/**
 * Outcome of a request to a SocialAdapter; id is the id the request was made with.
 */
public interface SocialAdapterListener {
	public void onError(int id, Throwable throwable);

	public void onDataUploaded(long uploaded, long of);

	public void onComplete(int id, String message);

	public void onCanceled(int id);

	/**
	 * An error answered by the network, with its code, subcode and message.
	 */
	public void onError(int id, int code, int subCode, String message);
}
