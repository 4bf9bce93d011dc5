package com.garravia.edt.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garravia.edt.R;
import com.garravia.edt.GarraVia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A class with various static methods
 */
public class Util {
    /**
     * Cached values. -1 and null mean "not loaded yet".
     */
    private static final String TAG = Util.class.getSimpleName();
    private static final String PREF_ID = "pref_id";

    private static int screenWidth;
    private static int screenHeight;
    private static boolean landscape;

    private static String ID = null;
    private static int version = -1;
    private static String versionName = null;
    private static Boolean multiTouch = null;

    /**
     * Make the title of a given activity disappear
     *
     * @param activity The activity
     */
    public static void setNoTitle(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Set the activity in fullscreen
     *
     * @param activity   The activity
     * @param fullscreen If true, the activity will be full screen
     */
    public static void setFullscreen(Activity activity, boolean fullscreen) {
        if (fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Convert dp to a pixel size for current resolution
     *
     * @param dp A float that represents density independent pixels
     * @return A int that represents real pixels
     */
    public static int dpToPixels(float dp) {
        // Rounds to the nearest pixel. At density 2.0, 10dp gives 20px; at 1.5, 3dp gives 4.5,
        // which rounds to 5px.
        return Math.round(dp * GarraVia.context.getResources().getDisplayMetrics().density);
    }

    /**
     * Convert pixels to a dp size for current resolution
     *
     * @param pixels A float that represents real pixels
     * @return A int that represents density independent pixels
     */
    @SuppressWarnings("SameParameterValue")
    public static int pixelsToDp(float pixels) {
        // This is the inverse of dpToPixels. Because both round, a round trip can be off by one.
        return Math.round(pixels / GarraVia.context.getResources().getDisplayMetrics().density);
    }

    /**
     * Save data to file
     *
     * @param prefFile       The file
     * @param prefIdentifier The data identifier
     * @param value          The data value
     */
    @SuppressLint("ApplySharedPref")
    public static void saveData(String prefFile, String prefIdentifier, String value) {
        SharedPreferences preferences = GarraVia.context.getSharedPreferences(prefFile,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(prefIdentifier, value);
        // commit() writes synchronously, so the value is on disk before this method returns.
        edit.commit();
    }

    /**
     * Get data at file
     *
     * @param prefFile       The file
     * @param prefIdentifier The data identifier
     * @param defaultValue   If the file does not contain the wanted data
     * @return The given data, or the default value if the data is not in the file
     */
    public static String getData(String prefFile, String prefIdentifier, String defaultValue) {
        SharedPreferences preferences = GarraVia.context.getSharedPreferences(prefFile,
                Context.MODE_PRIVATE);
        return preferences.getString(prefIdentifier, defaultValue);
    }

    /**
     * Verifies the existence of a data at file
     *
     * @param prefFile       The file
     * @param prefIdentifier The data identifier
     * @return true if the data was found, false otherwise
     */
    public static boolean hasData(String prefFile, String prefIdentifier) {
        SharedPreferences preferences = GarraVia.context.getSharedPreferences(prefFile,
                Context.MODE_PRIVATE);
        return preferences.contains(prefIdentifier);
    }

    /**
     * Returns the whole data of the file
     *
     * @param prefFile The file
     * @return The whole stored data
     */
    public static Map<String, ?> getAllData(String prefFile) {
        SharedPreferences preferences = GarraVia.context.getSharedPreferences(prefFile,
                Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Deletes a data in the file
     *
     * @param prefFile       The file
     * @param prefIdentifier The data identifier
     */
    public static void deleteData(String prefFile, String prefIdentifier) {
        SharedPreferences preferences = GarraVia.context.getSharedPreferences(prefFile,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(prefIdentifier);
        // Synchronous like saveData. Removing a missing key is a no-op.
        edit.commit();
    }

    /**
     * Returns an MD5 string
     *
     * @param string A string to convert
     * @return MD5 string
     */
    public static String md5(String string) {
        MessageDigest m = null;

        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // getBytes() uses the platform default charset, so identical text hashes the same only
        // under the same charset.
        byte[] data = m.digest(string.getBytes());

        StringBuffer finalString = new StringBuffer("");

        for (byte b : data)
            finalString.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));

        return finalString.toString();
    }

    /**
     * Verifies if the device is connected to the Internet
     *
     * @return true if the device is connected, false otherwise
     */
    public static boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) GarraVia.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo() returns null when no network is active. This counts as not
        // connected.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Display a simple dialog
     *
     * @param context The context
     * @param title   The dialog title
     * @param message The dialog message
     * @return The dialog
     */
    public static Dialog showMessageDialog(Context context, String title, String message) {
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.message_dialog);

        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.message_message)).setText(message);

        // Any exception from show() is ignored. The returned dialog may therefore not be showing.
        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        return dialog;
    }

    /**
     * Returns a new linear layout with a white message
     *
     * @param context The context
     * @param message The message in the dialog
     * @return The linear layout
     */
    public static LinearLayout newMessageLayout(Context context, String message) {
        return newMessageLayout(context, message, Color.WHITE);
    }

    public static LinearLayout newMessageLayout(Context context, String message, int color) {
        LinearLayout messageLayout = (LinearLayout) View.inflate(context, R.layout.message, null);
        ((TextView) messageLayout.findViewById(R.id.message_message)).setTextColor(color);
        ((TextView) messageLayout.findViewById(R.id.message_message)).setText(message);

        return messageLayout;
    }

    public static void setScreenWidth(int newScreenWidth) {
        screenWidth = newScreenWidth;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static void setScreenHeight(int screenHeight) {
        Util.screenHeight = screenHeight;
    }

    /**
     * Returns the raw resolved data. If the attribute does not resolve, tv.data keeps its initial
     * value of 0.
     */
    public static int getThemeColor(Context context, int colorAttr) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, tv, true);
        return tv.data;
    }

    public static int getThemeId(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.id, tv, true);
        return tv.data;
    }

    /**
     * The input alpha is read but not used; the result is always opaque. alpha = min channel /
     * 510, which lies in [0, 0.5]. Each channel c becomes (c - 255*alpha) / (1 - alpha) and is
     * then scaled by 0.3. Example: (100,150,200) gives alpha ≈ 0.196, then ≈ (62,124,187), then
     * (18,37,56), because the int compound assignment truncates.
     */
    public static int darkenColor(int color) {
        int a = (color >> 24) & 0xff;
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;

        Log.log(TAG, "Color : #" + r + " " + g + " " + b);

        double factor = 0.3;
        float alpha = (float) (Math.min(r, Math.min(g, b)) / 510.0);
        r = Math.round((255.0f * alpha - r) / (alpha - 1.0f));
        g = Math.round((255.0f * alpha - g) / (alpha - 1.0f));
        b = Math.round((255.0f * alpha - b) / (alpha - 1.0f));

        r *= factor;
        g *= factor;
        b *= factor;

        Log.log(TAG, "New R : " + r);
        Log.log(TAG, "New G : " + g);
        Log.log(TAG, "New B : " + b);

        return Color.argb(255, r, g, b);
    }

    /**
     * Zero or negative sizes give "0" with no unit. Each unit is 1024 times the previous one: 1536
     * gives "1.5 kB" and 1023 gives "1,023 B". Separators follow the default locale.
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " "
                + units[digitGroups];
    }

    public static void toast(Context context, String s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    public static void toast(Context context, String s, int duration) {
        Toast.makeText(context, s, duration).show();
    }

    /**
     * The lookup order is the memory cache, then preferences, then a newly derived value.
     * Persisting the new value keeps the ID the same across restarts. The local variable below
     * shadows the field, hence the explicit Util.ID.
     */
    public static String getID() {
        if (ID == null) {
            SharedPreferences preferences = GarraVia.context.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
            String ID = preferences.getString(PREF_ID, null);

            if (ID != null)
                Util.ID = ID;
            else {
                String androidID = Settings.Secure.getString(GarraVia.context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // When ANDROID_ID equals this fixed value, a hash of a random UUID is used
                // instead. It is persisted below, so it is still stable per install.
                if (!"9774d56d682e549c".equals(androidID))
                    Util.ID = md5("_*+|-~=(." + androidID);
                else
                    Util.ID = md5(UUID.randomUUID().toString());

                // Committed synchronously before the ID is returned.
                preferences.edit().putString(PREF_ID, Util.ID).commit();
            }
        }

        return ID;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static boolean isSignedBuild() {
        try {
            PackageInfo info = GarraVia.context.getPackageManager().getPackageInfo(GarraVia.context
                    .getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // Returns true only when one of the signing certificates has exactly this
                // hashCode.
                if (signature.hashCode() == -1881025404)
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void setSavedVersion(int version) {
        saveData("data", "version", String.valueOf(version));
    }

    public static int getSavedVersion() {
        // Stored as a string. Returns -1 when nothing has been saved.
        return Integer.parseInt(getData("data", "version", "-1"));
    }

    /**
     * Returns the current version code
     *
     * @return The current version code
     */
    public static int getVersion() {
        // -1 is the "not loaded" marker. If the lookup fails it stays -1, and the lookup is
        // retried on the next call.
        if (version == -1) {
            try {
                version = GarraVia.context.getPackageManager().getPackageInfo(GarraVia.context.getPackageName(),
                        0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return version;
    }

    /**
     * Returns the current version name
     *
     * @return The current version name
     */
    public static String getVersionName() {
        // null means "not loaded". A failed lookup leaves it null and returns null.
        if (versionName == null) {
            try {
                versionName = GarraVia.context.getPackageManager().getPackageInfo(GarraVia.context.getPackageName(),
                        0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return versionName;
    }

    /**
     * Returns the SDK version (e.g. 16 for Jelly Bean for example)
     *
     * @return The SDK version
     */
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Check for multi touch support.
     *
     * @return true if multi touch is supported, false otherwise
     */
    public static boolean isMultiTouch() {
        // The reflection probe runs once; its result is cached for later calls.
        if (multiTouch == null) {
            try {
                MotionEvent.class.getMethod("getPointerCount");
                multiTouch = true;
            } catch (Exception ex) {
                multiTouch = false;
            }
        }

        return multiTouch;
    }

    /**
     * Replaces accented characters by their unaccented versions
     *
     * @param s A String that will be processed to remove the accents
     * @return The unaccented String
     */
    public static String removeAccents(String s) {
        // Only the listed characters are replaced, uppercase ones with lowercase letters. Any
        // other character is kept as is.
        return s.replaceAll("[èéêëÈÉÊË]", "e")
                .replaceAll("[ûùÛÙ]", "u")
                .replaceAll("[ïîÏÎ]", "i")
                .replaceAll("[àâÀÂ]", "a")
                .replaceAll("[Ôôö]", "o")
                .replaceAll("[çÇ]", "c");
    }

    public static String createSearchName(String string) {
        // Accents are removed before lowercasing, so accented capitals also end up as plain
        // lowercase.
        return toLowerCase(removeAccents(string));
    }

    public static String toLowerCase(String s) {
        // A fixed locale keeps search names independent of the device locale.
        return s.toLowerCase(Locale.FRANCE);
    }

    public static boolean isLandscape() {
        return landscape;
    }

    public static void setLandscape(boolean isLandscape) {
        landscape = isLandscape;
    }

    @SuppressWarnings("null")
    public static void crash() {
        Object object = null;
        //noinspection ConstantConditions
        object.notify();
    }
}
