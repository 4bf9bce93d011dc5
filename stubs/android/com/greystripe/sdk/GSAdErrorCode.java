/* Stand-in for the Greystripe ad SDK, which no registry here serves: why a fetch failed. */
package com.greystripe.sdk;

/**
 * No constants, unlike the SDK's enum; only null can be passed.
 */
public enum GSAdErrorCode {
}
