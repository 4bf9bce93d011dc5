/*
 * Shows a full-screen ad at most once per DELAY interval. requestAd compares the current
 * Time.get() value with a timestamp saved under "ad_stats" and, once enough time has passed,
 * fetches an ad with this object as the listener. onFetchedAd then saves a new timestamp and
 * displays the ad. The other callbacks are empty.
 */
package com.garravia.edt;

import android.app.Activity;
import android.content.Context;

import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSFullscreenAd;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;

public class AdManager implements GSAdListener {

    private static final String TAG = AdManager.class.getSimpleName();
    private static final String AD_STATS = "ad_stats";

    /**
     * Compared against the difference of two Time.get() values: with a last time of 1000 and a
     * current time of 15401, the difference is 14401 > 14400, so an ad is fetched; at 15400
     * exactly, it is not.
     */
    private static final int DELAY = 14400;

    private GSFullscreenAd pub;
    private Context context;

    public void requestAd(Activity activity) {
        this.context = activity;

        // The timestamp is stored as a string, and the default "0" means no timestamp has been
        // recorded yet.
        long lastTimeSeconds = Long.parseLong(Util.getData(AD_STATS, "lastTime", "0"));
        long currentTimeSeconds = Time.get();

        // On the first call the current time is saved, so the difference is 0 and no ad is fetched
        // on first use.
        if (lastTimeSeconds == 0) {
            lastTimeSeconds = currentTimeSeconds;
            Util.saveData(AD_STATS, "lastTime", String.valueOf(lastTimeSeconds));
        }

        // The timestamp only moves forward in onFetchedAd, so after a failed fetch every later
        // requestAd call tries again.
        if (currentTimeSeconds - lastTimeSeconds > DELAY) {
            this.pub = new GSFullscreenAd(activity);
            this.pub.addListener(this);
            this.pub.fetch();
        }
    }

    @Override
    public void onFetchedAd(GSAd gsAd) {
        // The timestamp is saved only when the ad is ready, just before it is displayed.
        if (this.pub.isAdReady()) {
            Util.saveData(AD_STATS, "lastTime", String.valueOf(Time.get()));
            this.pub.display();
        }
    }

    @Override
    public void onFailedToFetchAd(GSAd gsAd, GSAdErrorCode gsAdErrorCode) {
    }

    @Override
    public void onAdClickthrough(GSAd gsAd) {
    }

    @Override
    public void onAdCollapse(GSAd gsAd) {
    }

    @Override
    public void onAdDismissal(GSAd gsAd) {
    }

    @Override
    public void onAdExpansion(GSAd gsAd) {
    }
}
