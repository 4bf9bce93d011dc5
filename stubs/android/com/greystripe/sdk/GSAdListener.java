/* Stand-in for the Greystripe ad SDK, which no registry here serves: what an ad reports. */
package com.greystripe.sdk;

public interface GSAdListener {

    void onFetchedAd(GSAd gsAd);

    void onFailedToFetchAd(GSAd gsAd, GSAdErrorCode gsAdErrorCode);

    void onAdClickthrough(GSAd gsAd);

    void onAdCollapse(GSAd gsAd);

    void onAdDismissal(GSAd gsAd);

    void onAdExpansion(GSAd gsAd);
}
