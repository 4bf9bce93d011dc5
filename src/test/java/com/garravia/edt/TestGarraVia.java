package com.garravia.edt;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the application under Robolectric: Android gives every installed app its
 * signing certificate, Robolectric's package manager gives none. This one is an ordinary
 * self-signed test certificate (CN=Test); the real onCreate runs after it.
 */
public class TestGarraVia extends GarraVia {

    /**
     * A hex string, the form android.content.pm.Signature takes.
     */
    private static final String CERTIFICATE =
            "308201573081fea003020102020900843c9a2d2199db04300a06082a8648ce3d040302301f310e300c06035504" +
            "0a13055465737473310d300b06035504031304546573743020170d3236313231323036323134345a180f323035" +
            "34303432393036323134345a301f310e300c060355040a13055465737473310d300b0603550403130454657374" +
            "3059301306072a8648ce3d020106082a8648ce3d03010703420004a78c01e4165be4c0a7489443c82c3cea263b" +
            "5f00fdd245973c47fc6feee51fdfa27ded9f68c7fc057266bbf6927d01be5959e2ba8fc0426adcca2913e22f42" +
            "7aa321301f301d0603551d0e04160414f664095aab01a08bf310975ab4b6ef0c3634a246300a06082a8648ce3d" +
            "0403020348003045022041c4da82238fa4cfcc3efb0186221f86150747c55be5e31b82e10ddc7fe27e65022100" +
            "f4fa991eba3cb3536c164916a62c4396c35e9b4d5071b0994acd1d0b284610a5";

    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        // This is set before super.onCreate, so the app's own start code already sees a signature.
        info.signatures = new Signature[]{new Signature(CERTIFICATE)};
        super.onCreate();
    }
}
