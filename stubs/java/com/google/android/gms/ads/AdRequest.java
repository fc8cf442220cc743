// Stand-in for AdMob's AdRequest (com.google.android.gms.ads), which can't be had here.
// The placeholder banner needs no targeting, so a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
