/*
 * Stand-in for the Greystripe ad SDK, which no registry here serves: a fetch reports a ready ad
 * to the listeners on the main thread, and display() shows no real ad.
 */
package com.greystripe.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GSFullscreenAd implements GSAd {

    private final List<GSAdListener> listeners = new ArrayList<>();
    private boolean ready;

    public GSFullscreenAd(Context context) {
    }

    public void addListener(GSAdListener listener) {
        listeners.add(listener);
    }

    public void fetch() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                for (GSAdListener listener : listeners) {
                    listener.onFetchedAd(GSFullscreenAd.this);
                }
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void display() {
        ready = false;
    }
}
