// Stand-in for the mobile ads SDK's ad request and its builder (a plain stand-in): it keeps the targeting it is given.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Date;

public class AdRequest {
	final Location location;
	final Date birthday;
	final int gender;
	final boolean forFamilies;
	final String extras;

	AdRequest(Builder b) {
		location = b.location;
		birthday = b.birthday;
		gender = b.gender;
		forFamilies = b.forFamilies;
		extras = b.extras;
	}

	/** Logs the load of an ad and tells its listener on the main thread that it succeeded. */
	void load(String kind, String unitId, final AdListener listener) {
		// Every load succeeds here: no network is asked and onAdFailedToLoad is never called.
		Log.i("AdsStandIn", "load " + kind + " " + unitId + " " + this);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdLoaded();
			}
		});
	}

	/** The targeting as one line, such as "gender=1 birthday=0 families=false extras=". */
	@Override
	public String toString() {
		return "gender=" + gender + " birthday=" + (birthday == null ? "" : birthday.getTime())
				+ " location=" + (location != null) + " families=" + forFamilies + " extras=" + extras;
	}

	public static class Builder {
		Location location;
		Date birthday;
		int gender;
		boolean forFamilies;
		String extras = "";

		/**
		 * Keeps only the adapter's simple name and the bundle's keys, not the values the mobile
		 * ads SDK passes on.
		 */
		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
			extras += adapter.getSimpleName() + bundle.keySet();
			return this;
		}

		public Builder setIsDesignedForFamilies(boolean designedForFamilies) {
			forFamilies = designedForFamilies;
			return this;
		}

		public Builder setLocation(Location l) {
			location = l;
			return this;
		}

		public Builder setBirthday(Date d) {
			birthday = d;
			return this;
		}

		public Builder setGender(int g) {
			gender = g;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
