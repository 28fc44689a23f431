/*
 * Serves banner and interstitial ads through the Google Mobile Ads SDK behind the AdProvider
 * interface. The constructor starts the SDK, and only logs when it reports ready. adViewForId
 * builds an anchored adaptive banner as wide as the screen's minor size in dp, and
 * presentInterstitialAdViewForId loads a full-screen ad that is shown from its load callback. Both
 * build their requests through requestWith and record the ad unit ID that debug later passes to
 * the SDK debug menu.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.net.ads.AdProvider;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class GoogleMobileAds implements AdProvider {
	/**
	 * Holds the ad unit ID of the most recent banner or interstitial request, so canDebug is false
	 * until one has been made.
	 */
	private String lastKnownAdUnitId;

	public GoogleMobileAds() {
		MobileAds.initialize(App.getContext(),
				initializationStatus -> App.getLog().i("Google Mobile Ads did start"));
	}

	@Override
	public View adViewForId(Context context, String adUnitId, String[] contentUrls, Map<String, Object> customTargeting, AdProvider.AdListener listener) {
		Device device = App.getDevice();
		// Divides the minor screen size by density to get a width in dp, e.g. 1080 / 3.0 = 360;
		// the cast truncates any fraction.
		int width = (int) (device.getScreenMinorSize() / device.density());
		AdManagerAdView adView = new AdManagerAdView(context);
		adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width));
		adView.setAdUnitId(adUnitId);

		AdManagerAdRequest request = requestWith(contentUrls, customTargeting);

		// With a null listener the banner still loads, just with no callbacks attached.
		if (listener != null) {
			adView.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					super.onAdFailedToLoad(loadAdError);
					listener.onAdFailed();
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					listener.onAdLoaded();
				}
			});
		}

		adView.loadAd(request);
		// Set once the load is issued, not on success, so a failed load still enables debug.
		lastKnownAdUnitId = adUnitId;
		return adView;
	}

	@Override
	public void presentInterstitialAdViewForId(Activity activity, String adUnitId, Map<String, Object> customTargeting) {
		AdManagerInterstitialAdLoadCallback callback = new AdManagerInterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(AdManagerInterstitialAd ad) {
					super.onAdLoaded(ad);

					// Only show the ad if the activity is still alive and in the foreground
					if (!activity.isDestroyed() && activity.hasWindowFocus()) {
						ad.show(activity);
					}
				}

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					super.onAdFailedToLoad(loadAdError);
					App.getLog().d("GMA Interstitial failed to load: %s", loadAdError);
				}
		};

		AdManagerAdRequest request = requestWith(null, customTargeting);

		// Loading is asynchronous; a failure is only logged and nothing is shown.
		AdManagerInterstitialAd.load(activity, adUnitId, request, callback);
		lastKnownAdUnitId = adUnitId;
	}

	@Override
	public void destroyAdView(View adView) {
		// The cast throws ClassCastException for any view not built by adViewForId; the listener
		// is cleared before destroy so no callback reaches the caller afterwards.
		AdManagerAdView adManagerAdView = (AdManagerAdView)adView;
		adManagerAdView.setAdListener(null);
		adManagerAdView.destroy();
	}

	@Override
	public void registerWebAdView(WebView webView) {
		MobileAds.registerWebView(webView);
	}

	@Override
	public boolean canDebug() {
		return !TextUtils.isEmpty(lastKnownAdUnitId);
	}

	@Override
	public void debug(Context context) {
		if (canDebug()) {
			MobileAds.openDebugMenu(context, lastKnownAdUnitId);
		}
	}

	private AdManagerAdRequest requestWith(String[] contentUrls, Map<String, Object> customTargeting) {
		AdManagerAdRequest.Builder requestBuilder = new AdManagerAdRequest.Builder();

		// Without content URLs, fall back to the app's package name
		if (contentUrls == null || contentUrls.length == 0) {
			requestBuilder.setContentUrl(App.getContext().getPackageName());
		}
		else if (contentUrls.length == 1) {
			requestBuilder.setContentUrl(contentUrls[0]);
		}
		else {
			requestBuilder.setNeighboringContentUrls(Arrays.asList(contentUrls));
		}

		// customTargeting must not be null; values that are neither String nor String[] are
		// skipped.
		for (Iterator<Map.Entry<String, Object>> it = customTargeting.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Object> entry = it.next();
			if (entry.getValue() instanceof String) {
				requestBuilder.addCustomTargeting(entry.getKey(), (String)entry.getValue());
			}
			else if (entry.getValue() instanceof String[]) {
				requestBuilder.addCustomTargeting(entry.getKey(), Arrays.asList((String[]) entry.getValue()));
			}
		}

		return requestBuilder.build();
	}
}
