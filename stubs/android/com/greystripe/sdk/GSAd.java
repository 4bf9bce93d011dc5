/* Stand-in for the Greystripe ad SDK, which no registry here serves: an ad. */
package com.greystripe.sdk;

public interface GSAd {
}
