/*
 * Gathers build, SDK, device, locale and network facts as text: summary gives a multi-line report,
 * and requestContext gives a single line of space-separated key=value pairs. Both share helpers
 * that substitute unknown for blank values. The telephony and network helpers return a placeholder
 * instead of throwing when the context is null or a RuntimeException occurs.
 */
package net.daldania.markor.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.huawei.appgallery.agd.core.api.AgdAdApi;

import java.util.Locale;
import java.util.TimeZone;

/** Diagnostic setting text and per-request log context. */
public final class AgdAdDebugInfo {
    /**
     * Each field is on its own line; the app version, package, build and slot ids are fixed
     * strings, not values read at runtime. The ad-free line reflects AdGraceStore alone, not the
     * persisted banner deadline.
     */
    public static String summary(Context context) {
        return "App: 1.7.15 (42)"
                + "\nPackage: com.example.mdviewer"
                + "\nBuild: flavorDefault/release"
                + "\nInstall/upgrade ad-free active: " + AdGraceStore.suppresses(context)
                + "\nAGD SDK: 6.3.1.300"
                + "\nAGD initialized: " + AgdAdApi.isInitSuccess()
                + "\nBanner slot: " + value("BVNmUSYyP92")
                + "\nReward slot: " + value("4l6IBYfLfC2")
                + "\nChannel ID: " + currentChannelId()
                + "\nDevice: " + value(Build.BRAND) + " " + value(Build.MODEL)
                + " / " + value(Build.DEVICE) + " / " + value(Build.PRODUCT)
                + "\nAndroid: " + value(Build.VERSION.RELEASE) + " (SDK " + Build.VERSION.SDK_INT + ")"
                + "\nLocale: " + localeTag()
                + "\nTime zone: " + value(TimeZone.getDefault().getID())
                + "\nLocale country: " + value(Locale.getDefault().getCountry())
                + "\nSIM country: " + countryFromTelephony(context, true)
                + "\nNetwork country: " + countryFromTelephony(context, false)
                + "\nNetwork: " + networkSummary(context);
    }

    /**
     * Omits the package, ad-free state, init state, slot ids, device and product names and time
     * zone that summary reports.
     */
    static String requestContext(Context context) {
        return "appVersion=" + value("1.7.15")
                + " buildNumber=42"
                + " build=" + value("flavorDefault") + "/" + value("release")
                + " agdSdk=" + value("6.3.1.300")
                + " channelId=" + currentChannelId()
                + " device=" + value(Build.BRAND) + "/" + value(Build.MODEL)
                + " android=" + value(Build.VERSION.RELEASE) + "/" + Build.VERSION.SDK_INT
                + " locale=" + localeTag()
                + " localeCountry=" + value(Locale.getDefault().getCountry())
                + " simCountry=" + countryFromTelephony(context, true)
                + " networkCountry=" + countryFromTelephony(context, false)
                + " network=" + networkSummary(context);
    }

    /**
     * Returns a fixed note, not an id read from the SDK.
     */
    static String currentChannelId() {
        return "unset (diagnostic; business channels are scene-specific)";
    }

    private static String localeTag() {
        return value(Locale.getDefault().toLanguageTag());
    }

    /**
     * simRegistration picks the SIM country over the network country; a null context or manager
     * gives unknown, and a thrown RuntimeException gives unavailable.
     */
    private static String countryFromTelephony(Context context, boolean simRegistration) {
        if (context == null) return "unknown";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) return "unknown";
            return value(simRegistration ? manager.getSimCountryIso() : manager.getNetworkCountryIso());
        } catch (RuntimeException e) {
            return "unavailable";
        }
    }

    /**
     * A null active network reads as disconnected; otherwise the connection state prefixes the
     * type name, for example connected/WIFI.
     */
    @SuppressWarnings("deprecation")
    private static String networkSummary(Context context) {
        if (context == null) return "unknown";
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info == null) return "disconnected";
            return (info.isConnected() ? "connected/" : "disconnected/") + value(info.getTypeName());
        } catch (RuntimeException e) {
            return "unavailable";
        }
    }

    /**
     * Trims blanks; null, empty or whitespace-only input becomes unknown, so every field shows
     * visible text.
     */
    private static String value(String candidate) {
        return candidate == null || candidate.trim().isEmpty() ? "unknown" : candidate.trim();
    }
}
