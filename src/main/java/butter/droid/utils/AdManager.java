/*
 * Builds one interstitial ad and starts loading it as soon as it is constructed, then hands the ad
 * out through static getters shared by all instances. Each new construction replaces the shared ad
 * and request.
 */
package butter.droid.utils;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AdManager {

    private Context activity;
    private static com.google.android.gms.ads.InterstitialAd interstitialAd;
    private static AdRequest adRequest;
    private String TERISTIAL_UNIT_ID;
    /**
     * Once getAd sets this flag, nothing in this class clears it, so the ad is handed out at most
     * once per process.
     */
    private static boolean isInterAdsShowed = false;

    public AdManager(Context activity, String TERISTIAL_UNIT_ID) {
        this.activity = activity;
        this.TERISTIAL_UNIT_ID = TERISTIAL_UNIT_ID;
        createAd();
    }


    public void createAd() {
        String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";

        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(TERISTIAL_UNIT_ID);
        adRequest = new AdRequest.Builder().build();
        MobileAds.initialize(activity, ADMOB_APP_ID);
        interstitialAd.loadAd(adRequest);
    }

    public static InterstitialAd getAd() {
        // Returns null while the ad is still loading, so callers can try again later without using
        // up the single show.
        if (interstitialAd != null && interstitialAd.isLoaded() && !isInterAdsShowed) {

            isInterAdsShowed = true;
            return interstitialAd;
        } else {
            return null;
        }
    }

    public static AdRequest getAdRequest() {
        if (adRequest != null) {
            return adRequest;
        } else {
            return null;
        }
    }
}
