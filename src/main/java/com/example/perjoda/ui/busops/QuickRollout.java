package com.example.perjoda.ui.busops;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.OptionsCache;
import com.example.perjoda.util.SessionGuard;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one-tap rollout record. When the bus has a suggested crew, a single
 * confirmation sheet records the first trip now; otherwise, or on request,
 * the full form opens.
 */
public final class QuickRollout {

    /**
     * Static helpers only; never instantiated.
     */
    private QuickRollout() {}

    /**
     * What the quick path needs from wherever it was called: open the full
     * form when the quick path can't be used, report the outcome, and give an
     * anchor for snackbars.
     */
    public interface Host {
        /**
         * Snackbars for refusals and slip results attach here, so it must stay a view of a live
         * screen.
         */
        View anchor();
        void openForm(Intent intent);
        void onRecorded(String message);
    }

    /**
     * Start a rollout for this bus. {@code r} carries bus_id, bus_number,
     * plate_number and suggested_crew.
     */
    public static void start(Activity activity, JSONObject r, Host host) {
        // optInt gives 0 when bus_id is missing.
        int busId = r.optInt("bus_id");
        String busNumber = r.optString("bus_number");
        JSONObject crew = r.optJSONObject("suggested_crew");

        // The full form, pre-filled with the bus and the suggested crew.
        Intent intent = BusOperationFormActivity.record(activity, busId, busNumber,
                "first_trip", crew);

        // The pre-filled intent built above serves the form path, the "change" action and the
        // failure fallback. Both crew ids are required because recordNow sends both.
        if (crew == null || crew.isNull("driver_id") || crew.isNull("conductor_id")) {
            // No complete crew suggestion: just open the form.
            host.openForm(intent);
            return;
        }

        Record rec = new Record(r);
        rec.iconRes = R.drawable.ic_sunrise;
        // A late bus keeps the discrepancy accent on the confirmation sheet too.
        rec.accentRes = r.optBoolean("late") ? R.color.accent_discrepancy : R.color.accent_busops;
        rec.title = activity.getString(R.string.busops_quick_title, busNumber);
        rec.subtitle = r.optString("plate_number");

        new ActionSheet(activity, rec)
                .detail(activity.getString(R.string.busops_quick_time),
                        activity.getString(R.string.busop_time_now))
                .detail(activity.getString(R.string.busop_driver),
                        Format.titleCase(crew.optString("driver_name")))
                .detail(activity.getString(R.string.busop_conductor),
                        Format.titleCase(crew.optString("conductor_name")))
                .detail(activity.getString(R.string.busops_quick_crew_source),
                        BusOperationFormActivity.crewSourceLabel(activity,
                                crew.optString("source")))
                .action(R.drawable.ic_check_circle,
                        activity.getString(R.string.busops_quick_now), false,
                        () -> recordNow(activity, busId, crew, intent, host))
                .action(R.drawable.ic_edit, activity.getString(R.string.busops_quick_change), false,
                        () -> host.openForm(intent))
                .show();
    }

    private static void recordNow(Activity activity, int busId, JSONObject crew,
                                  Intent fallback, Host host) {
        OptionsCache.get(activity, (options, optionsResult) -> {
            // Options load asynchronously; nothing is posted once the screen is closing.
            if (activity.isFinishing() || activity.isDestroyed()) return;

            // Pre-fill the terminal when the user serves exactly one;
            // otherwise send 0.
            JSONArray myTerminals = options != null ? options.optJSONArray("my_terminals") : null;
            // Exactly one terminal gives that id, e.g. [12] gives 12. Zero or several give 0, e.g.
            // [12, 15] gives 0.
            int terminalId = myTerminals != null && myTerminals.length() == 1
                    ? myTerminals.optInt(0) : 0;

            // event_time and the optional fields are sent blank.
            Map<String, String> params = new HashMap<>();
            params.put("bus_id", String.valueOf(busId));
            params.put("event_type", "first_trip");
            params.put("event_time", "");
            params.put("terminal_id", String.valueOf(terminalId));
            // Both ids are present here, guaranteed by the check in start.
            params.put("driver_id", String.valueOf(crew.optInt("driver_id")));
            params.put("conductor_id", String.valueOf(crew.optInt("conductor_id")));
            params.put("odometer", "");
            params.put("fuel_level", "");
            params.put("remarks", "");

            ApiClient.post(activity, "api/portal/busops/record.php", params, result -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Session outcomes are handled first, and then nothing else runs.
                if (SessionGuard.handle(activity, result)) return;
                if (!result.success) {
                    // On any refusal, show the message and fall back to the
                    // full form.
                    Ui.snack(host.anchor(), Ui.message(activity, result));
                    // The user lands in the same pre-filled form to correct and resubmit.
                    host.openForm(fallback);
                    return;
                }
                // The host is told first (the list reloads), then the slip is offered.
                host.onRecorded(Ui.message(activity, result));
                offerSlip(activity, result, host);
            });
        });
    }

    /**
     * Offer to print the rollout slip for the event just saved, only when a
     * printer is available.
     */
    private static void offerSlip(Activity activity, ApiResult result, Host host) {
        // The slip needs the saved event from data.record. Without it, no prompt is shown.
        JSONObject event = result.data != null ? result.data.optJSONObject("record") : null;
        if (event == null || !RolloutSlip.available(activity)) return;
        new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.busops_print_prompt_title)
                .setMessage(activity.getString(R.string.busops_print_prompt_body,
                        event.optString("bus_number"),
                        RolloutSlip.printerName(activity)))
                .setNegativeButton(R.string.busops_skip, null)
                .setPositiveButton(R.string.busops_print, (a, w) ->
                        RolloutSlip.print(activity, host.anchor(), event))
                .show();
    }
}
