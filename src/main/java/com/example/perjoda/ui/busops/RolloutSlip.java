package com.example.perjoda.ui.busops;

import android.app.Activity;
import android.view.View;

import com.example.perjoda.R;
import com.example.perjoda.printing.EscPos;
import com.example.perjoda.printing.ThermalPrinter;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.PrinterStore;

import org.json.JSONObject;

/**
 * The printed rollout slip for a first_trip event, sent to the saved
 * thermal printer. No queue, no retries: the outcome is reported in a
 * snackbar.
 */
public final class RolloutSlip {

    /**
     * Static helpers only; never instantiated.
     */
    private RolloutSlip() {}

    /** True when a printer is connected or a remembered one exists. */
    public static boolean available(Activity activity) {
        ThermalPrinter printer = ThermalPrinter.getInstance(activity);
        // A remembered but disconnected printer counts as available, because print connects to it
        // first.
        return printer.isConnected() || printer.hasRememberedPrinter();
    }

    /** The printer's name, for the print confirmation. */
    public static String printerName(Activity activity) {
        String name = ThermalPrinter.getInstance(activity).getConnectedDeviceName();
        // Falls back to the last stored name, then to a generic label, so the prompt always has a
        // name.
        if (name == null) name = PrinterStore.getLastName(activity);
        return name != null ? name : activity.getString(R.string.printer_generic_name);
    }

    /**
     * Connect to the remembered printer when it isn't connected yet and
     * print the slip for the event {@code ev}.
     */
    public static void print(Activity activity, View anchor, JSONObject ev) {
        ThermalPrinter printer = ThermalPrinter.getInstance(activity);
        // Only a remembered printer can be connected here. Otherwise printing goes ahead on the
        // printer as it is.
        if (!printer.isConnected() && printer.hasRememberedPrinter()) {
            printer.ensureConnected();
        }

        // 0 when the id is missing, which gives "Ref BO-0". Id 57 gives "Ref BO-57".
        int id = ev.optInt("id");
        String[][] fields = {
                {"Date", Format.date(ev.optString("event_time"))},
                {"Time out", Format.time(ev.optString("event_time"))},
                {"Terminal", str(ev, "terminal_name")},
                {"Driver", Format.titleCase(str(ev, "driver_name"))},
                {"Conductor", Format.titleCase(str(ev, "conductor_name"))},
                {"Odometer", ev.isNull("odometer") ? "" : ev.optInt("odometer") + " km"},
                {"Fuel", ev.isNull("fuel_level") ? "" : ev.optInt("fuel_level") + "%"},
                {"Remarks", str(ev, "remarks")},
                {"Recorded by", Format.titleCase(str(ev, "recorded_by_name"))},
        };
        String reference = "Ref BO-" + id;

        printer.print(
                EscPos.rolloutSlip(activity.getString(R.string.busops_event_first_trip),
                        str(ev, "bus_number"), fields, reference),
                (ok, message) -> {
                    // The print result can arrive after the screen has closed; no snackbar is
                    // shown then.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    Ui.snack(anchor, ok
                            ? activity.getString(R.string.busops_slip_printed)
                            : message);
                });
    }

    private static String str(JSONObject o, String name) {
        // isNull first, because optString on a JSON null would yield the text "null".
        return o.isNull(name) ? "" : o.optString(name, "");
    }
}
