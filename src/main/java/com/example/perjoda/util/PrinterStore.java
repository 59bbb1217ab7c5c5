/*
 * Remembers the last thermal printer used, its address and name, in a private preferences file of
 * its own, opened through the application context.
 */
package com.example.perjoda.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared storage for the last-used thermal printer address and name.
 */
public final class PrinterStore {

    private static final String PREFS_NAME = "perjoda_printer_prefs";
    private static final String KEY_ADDRESS = "printer_last_address";
    private static final String KEY_NAME = "printer_last_name";

    private PrinterStore() {
    }

    /**
     * Writes both keys in one editor apply, so address and name are replaced together; a null
     * value removes that key.
     */
    public static void save(Context context, String address, String name) {
        prefs(context).edit()
                .putString(KEY_ADDRESS, address)
                .putString(KEY_NAME, name)
                .apply();
    }

    public static String getLastAddress(Context context) {
        // null until save() has run.
        return prefs(context).getString(KEY_ADDRESS, null);
    }

    public static String getLastName(Context context) {
        return prefs(context).getString(KEY_NAME, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
