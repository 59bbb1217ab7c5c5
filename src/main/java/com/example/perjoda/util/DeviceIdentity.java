package com.example.perjoda.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Device identity: a per-install device_id and a human-readable device_model
 * (derived from Build).
 */
public final class DeviceIdentity {

    private DeviceIdentity() {
    }

    /** Settings.Secure ANDROID_ID, or "unknown" when unavailable. */
    public static String getDeviceId(Context context) {
        // Every device without an ANDROID_ID gets the same "unknown", so this value is not unique
        // across devices.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (id != null && !id.isEmpty()) ? id : "unknown";
    }

    /** "Manufacturer Model" with the manufacturer de-duplicated, e.g. "Samsung SM-A536E", "Google Pixel 7". */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // An empty manufacturer always matches, leaving just the model. MODEL "Pixel 7" with
        // MANUFACTURER "Google" gives "Google Pixel 7".
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return (manufacturer + " " + model).trim();
    }
}
