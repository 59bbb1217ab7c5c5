/*
 * Builds a bottom-sheet form in code to assign a bus, driver and conductor to one day, then posts
 * the assignment to the API. show clamps the date and calls open, which lays out the views, shows
 * the dialog and starts loadOptions. Each load replaces options for the current date, clears ids
 * that are no longer free and, for a preset bus, fills its usual crew before render writes the
 * labels. The pickers change busId, driverId or conductorId and re-render. save sends all three
 * ids with the date and notes, and on success dismisses the sheet and calls onSaved.
 */
package com.example.perjoda.ui.schedules;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.ui.common.FormKit;
import com.example.perjoda.ui.common.PersonPicker;
import com.example.perjoda.ui.common.SheetMotion;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.SessionGuard;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * "Schedule a trip" — a one-page assignment: pick the day, pick the bus, and
 * the bus's usual driver and conductor are filled in when they are free that
 * day, changeable by one tap. For a preset bus, a conflict (on leave, already
 * out) is shown as soon as the options load, but saving stays possible.
 * Defaults to today; the date picker only offers today and later days, and
 * changing the day reloads the options so a crew chosen for one day is
 * dropped when it is not free on the other. The API has the final word.
 */
public final class QuickAssignSheet {

    /** Called on success with the API message. */
    public interface OnSaved {
        /**
         * Receives either result.message from the save endpoint or the wizard's result_message
         * extra; both paths dismiss the sheet first.
         */
        void saved(String message);
    }

    private final AppCompatActivity activity;
    private final BottomSheetDialog dialog;
    private final OnSaved onSaved;

    private ChipGroup dayChips;
    private Chip pickChip;
    private TextInputEditText busField;
    private TextInputEditText driverField;
    private TextInputEditText conductorField;
    private TextInputEditText notesField;
    private TextView error;
    private MaterialButton save;

    /**
     * Selected day as a yyyy-MM-dd string, which is the form pickDate parses; each load reply is
     * checked against it.
     */
    private String date;
    /**
     * True only when the caller passed a positive busId; loadOptions then never clears busId and
     * pickBus does nothing.
     */
    private final boolean busFixed;
    /**
     * For each of the three ids, 0 means nothing is chosen: save rejects it and render shows an
     * empty field.
     */
    private int busId;
    private int driverId;
    private int conductorId;
    /**
     * Options for date; null while a load is pending or after one failed, and pickBus, pickPerson
     * and save all return early then.
     */
    private CrewOptions options;
    /**
     * True during a load or a save; it changes only through setBusy, so the save button state
     * always matches it.
     */
    private boolean busy;

    /** @param busId 0 when no bus is preset */
    public static void show(AppCompatActivity activity, String date, int busId, OnSaved onSaved) {
        new QuickAssignSheet(activity, date, busId, onSaved).open();
    }

    private QuickAssignSheet(AppCompatActivity activity, String date, int busId, OnSaved onSaved) {
        this.activity = activity;
        this.onSaved = onSaved;
        // Strings are compared directly, which orders correctly for the zero-padded yyyy-MM-dd
        // form; a null or earlier date is replaced by Format.calendarDate(0).
        this.date = date != null && date.compareTo(Format.calendarDate(0)) >= 0
                ? date : Format.calendarDate(0);
        this.busId = busId;
        this.busFixed = busId > 0;
        // Only the dialog is created here; its content is built and set in open.
        dialog = new BottomSheetDialog(activity, R.style.ThemeOverlay_PERJODA_BottomSheet);
    }

    private void open() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(10), dp(20), dp(20));

        View handle = new View(activity);
        handle.setBackgroundResource(R.drawable.bg_sheet_handle);
        LinearLayout.LayoutParams handleParams =
                new LinearLayout.LayoutParams(dp(40), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(14);
        root.addView(handle, handleParams);

        TextView heading = new TextView(activity);
        heading.setText(R.string.quick_title);
        heading.setTextColor(ContextCompat.getColor(activity, R.color.perjoda_text));
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        root.addView(heading);

        TextView sub = new TextView(activity);
        sub.setText(R.string.quick_subtitle);
        sub.setTextColor(ContextCompat.getColor(activity, R.color.perjoda_muted));
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        sub.setPadding(0, dp(2), 0, dp(8));
        root.addView(sub);

        // Day — Today / Tomorrow chips plus a calendar chip to pick further ahead.
        dayChips = new ChipGroup(activity);
        // Single, required selection keeps exactly one day chip checked; tapping the checked chip
        // cannot leave none.
        dayChips.setSingleSelection(true);
        dayChips.setSelectionRequired(true);
        addDayChip(activity.getString(R.string.quick_today), Format.calendarDate(0));
        addDayChip(activity.getString(R.string.quick_tomorrow), Format.calendarDate(1));
        // The calendar chip gets no tag, so syncDayChips never matches it by date and checks it
        // only when no fixed chip matches.
        pickChip = (Chip) activity.getLayoutInflater()
                .inflate(R.layout.item_filter_chip, dayChips, false);
        pickChip.setCheckable(true);
        pickChip.setId(View.generateViewId());
        pickChip.setChipIconResource(R.drawable.ic_calendar);
        pickChip.setChipIconVisible(true);
        // A click listener rather than a check listener: date changes only through pickDate and
        // setDate, never through the chip's checked state.
        pickChip.setOnClickListener(view -> pickDate());
        dayChips.addView(pickChip);
        root.addView(dayChips);
        // Runs after pickChip exists, because it sets the calendar chip's text.
        syncDayChips();

        busField = field(root, activity.getString(R.string.quick_bus), R.drawable.ic_bus,
                view -> pickBus());
        driverField = field(root, activity.getString(R.string.dispatch_driver), R.drawable.ic_car,
                view -> pickPerson(true));
        conductorField = field(root, activity.getString(R.string.dispatch_conductor),
                R.drawable.ic_ticket, view -> pickPerson(false));
        if (busFixed) {
            // The bus was preset by the caller and cannot be changed here.
            busField.setEnabled(false);
        }

        TextInputLayout notesLayout = new TextInputLayout(activity);
        notesLayout.setHint(activity.getString(R.string.quick_notes));
        notesField = new TextInputEditText(notesLayout.getContext());
        notesField.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        notesLayout.addView(notesField);
        LinearLayout.LayoutParams notesParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        notesParams.topMargin = dp(8);
        root.addView(notesLayout, notesParams);

        error = new TextView(activity);
        error.setTextColor(ContextCompat.getColor(activity, R.color.perjoda_danger));
        error.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        error.setPadding(0, dp(10), 0, 0);
        error.setVisibility(View.GONE);
        root.addView(error);

        save = new MaterialButton(activity);
        save.setText(R.string.quick_save);
        save.setIconResource(R.drawable.ic_check_circle);
        save.setOnClickListener(view -> save());
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        saveParams.topMargin = dp(16);
        root.addView(save, saveParams);

        MaterialButton wizard = new MaterialButton(activity, null,
                androidx.appcompat.R.attr.borderlessButtonStyle);
        wizard.setText(R.string.quick_step_by_step);
        wizard.setTextColor(ContextCompat.getColor(activity, R.color.brand_blue));
        // Dismisses the sheet, then opens the step-by-step activity, passing bus_id only when a
        // bus is set; a RESULT_OK reply forwards its result_message to onSaved.
        wizard.setOnClickListener(view -> {
            dialog.dismiss();
            Intent intent = new Intent(activity, ScheduleWizardActivity.class);
            if (busId > 0) {
                intent.putExtra("bus_id", busId);
            }
            // Registering on the registry by key works after the activity has started, which is
            // when this click happens; a listener registered through registerForActivityResult
            // could not be added at this point.
            activity.getActivityResultRegistry().register("quick_assign_wizard", new ActivityResultContracts.StartActivityForResult(),
                    result -> { if (result.getResultCode() == AppCompatActivity.RESULT_OK) onSaved.saved(result.getData().getStringExtra("result_message")); })
                    .launch(intent);
        });
        root.addView(wizard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Wrapping root in a NestedScrollView lets the whole form scroll inside the sheet.
        NestedScrollView scroll = new NestedScrollView(activity);
        scroll.addView(root);
        dialog.setContentView(scroll);
        SheetMotion.apply(dialog);
        dialog.show();
        // Runs after the views exist, because its callback writes into the fields, the error line
        // and the save button.
        loadOptions();
    }

    /**
     * The date value goes in the chip's tag so syncDayChips can match it; a click calls setDate
     * with that value.
     */
    private void addDayChip(String label, String value) {
        Chip chip = (Chip) activity.getLayoutInflater()
                .inflate(R.layout.item_filter_chip, dayChips, false);
        chip.setText(label);
        chip.setTag(value);
        chip.setCheckable(true);
        chip.setId(View.generateViewId());
        chip.setOnClickListener(view -> setDate(value));
        dayChips.addView(chip);
    }

    /**
     * Checks the fixed chip whose tag equals date; if none matches, the calendar chip is checked
     * and labelled with Format.calendarDayLabel(date) instead of the generic pick-a-day text. It
     * also restores the right chip after the date picker is dismissed without a choice.
     */
    private void syncDayChips() {
        boolean preset = false;
        for (int i = 0; i < dayChips.getChildCount(); i++) {
            Chip chip = (Chip) dayChips.getChildAt(i);
            // The tag null check skips pickChip.
            if (chip.getTag() != null && date.equals(chip.getTag())) {
                chip.setChecked(true);
                preset = true;
            }
        }
        pickChip.setText(preset ? activity.getString(R.string.quick_pick_day)
                : Format.calendarDayLabel(date));
        if (!preset) {
            pickChip.setChecked(true);
        }
    }

    /**
     * Today and the selection are parsed as UTC midnight because MaterialDatePicker works in UTC
     * milliseconds; DateValidatorPointForward.from(today) then disables every earlier day.
     */
    private void pickDate() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long today, selected;
        try {
            today = utc.parse(Format.calendarDate(0)).getTime();
            selected = utc.parse(date).getTime();
        } catch (Exception e) {
            today = MaterialDatePicker.todayInUtcMilliseconds();
            selected = today;
        }
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.schedule_date)
                .setSelection(selected)
                .setCalendarConstraints(new CalendarConstraints.Builder()
                        .setValidator(DateValidatorPointForward.from(today))
                        .build())
                .build();
        picker.addOnPositiveButtonClickListener(time -> {
            if (time != null) {
                // Formatting with the same UTC formatter turns the picked UTC midnight back into
                // that same yyyy-MM-dd day, whatever the device time zone.
                setDate(utc.format(new Date(time)));
            }
        });
        // Tapping the calendar chip already checked it, so backing out must re-check the chip for
        // the unchanged date.
        picker.addOnNegativeButtonClickListener(view -> syncDayChips());
        picker.addOnCancelListener(dlg -> syncDayChips());
        picker.show(activity.getSupportFragmentManager(), "quick_date");
    }

    private void setDate(String value) {
        // Re-picking the current day only resyncs the chips when options are loaded; when the last
        // load failed, options is null and the same day is loaded again, which acts as a retry.
        if (value.equals(date) && options != null) {
            syncDayChips();
            return;
        }
        date = value;
        syncDayChips();
        loadOptions();
    }

    private void loadOptions() {
        // Until the new day's options arrive, saving is blocked.
        options = null;
        setError(null);
        setBusy(true);
        // Captures the day this request is for, so the reply can be compared with date when it
        // arrives.
        String day = date;
        CrewOptions.load(activity, date, (result, failure) -> {
            // A reply for a day the user has since left is dropped; the current day's load owns
            // the busy state.
            if (!day.equals(date)) return;
            setBusy(false);
            // A null result means the load failed. When SessionGuard.handle returns true the sheet
            // is dismissed; otherwise the failure text is shown and options stays null, so saving
            // stays blocked until a day is picked again.
            if (result == null) {
                if (!SessionGuard.handle(activity, failure)) {
                    setError(Ui.message(activity, failure));
                } else {
                    dialog.dismiss();
                }
                return;
            }
            options = result;
            // A user-chosen bus that is not free on the new day is cleared, and so is each driver
            // or conductor; for example, a driver free on one day but on leave the next is reset
            // to 0. A preset bus is kept even when busy.
            if (!(busFixed || free(result.buses, busId))) {
                busId = 0;
            }
            if (!free(result.drivers, driverId)) {
                driverId = 0;
            }
            if (!free(result.conductors, conductorId)) {
                conductorId = 0;
            }
            // Only the preset bus shows its conflict and gets its usual crew here; the error is
            // shown, but save still goes through. For a chosen bus, fillUsualCrew runs when it is
            // picked.
            if (busFixed) {
                CrewOptions.Opt bus = CrewOptions.find(result.buses, busId);
                if (bus != null && !bus.free()) {
                    setError(bus.label + " — " + bus.reason);
                }
                fillUsualCrew();
            }
            render();
        });
    }

    /**
     * An id for which find returns null counts as not free, which is how unknown or unset ids get
     * cleared.
     */
    private static boolean free(List<CrewOptions.Opt> list, int id) {
        CrewOptions.Opt found = CrewOptions.find(list, id);
        return found != null && found.free();
    }

    /**
     * With options null, every field becomes empty.
     */
    private void render() {
        busField.setText(label(options != null ? options.buses : null, busId));
        driverField.setText(label(options != null ? options.drivers : null, driverId));
        conductorField.setText(label(options != null ? options.conductors : null, conductorId));
    }

    private static String label(List<CrewOptions.Opt> list, int id) {
        CrewOptions.Opt found = list == null ? null : CrewOptions.find(list, id);
        return found != null ? found.label : "";
    }

    /**
     * Choosing a bus clears any shown error and fills the usual crew only into empty slots, so a
     * driver or conductor already chosen is kept.
     */
    private void pickBus() {
        if (options == null || busFixed) {
            return;
        }
        PersonPicker.showBuses(activity, activity.getString(R.string.quick_bus),
                Format.calendarDayLabel(date), CrewOptions.buses(options.buses), busId,
                chosen -> {
                    busId = chosen;
                    setError(null);
                    fillUsualCrew();
                    render();
                });
    }

    /** Usual driver and conductor for the bus, when still free that day. */
    private void fillUsualCrew() {
        // Needs options to be non-null; both callers reach this only after options is set.
        CrewOptions.Opt bus = CrewOptions.find(options.buses, busId);
        if (bus == null) {
            return;
        }
        // Each slot is filled only when empty and only with a usual person who is free that day:
        // driverId 0 with a free usual driver 12 becomes 12, while a chosen driver stays.
        if (driverId == 0 && free(options.drivers, bus.usualDriverId)) {
            driverId = bus.usualDriverId;
        }
        if (conductorId == 0 && free(options.conductors, bus.usualConductorId)) {
            conductorId = bus.usualConductorId;
        }
    }

    private void pickPerson(boolean driver) {
        if (options == null) {
            return;
        }
        // The context line is the bus label and a separator when a bus is set, then the day label;
        // the usual person's id is 0 when there is no bus.
        CrewOptions.Opt bus = CrewOptions.find(options.buses, busId);
        String context = (bus != null ? bus.label + " · " : "")
                + Format.calendarDayLabel(date);
        PersonPicker.show(activity,
                activity.getString(driver ? R.string.dispatch_driver : R.string.dispatch_conductor),
                context, driver ? R.drawable.ic_car : R.drawable.ic_ticket,
                CrewOptions.people(driver ? options.drivers : options.conductors,
                        bus == null ? 0 : driver ? bus.usualDriverId : bus.usualConductorId),
                driver ? driverId : conductorId,
                chosen -> {
                    // The picked id replaces the old one without any free check here; the API
                    // decides on save.
                    if (driver) {
                        driverId = chosen;
                    } else {
                        conductorId = chosen;
                    }
                    setError(null);
                    render();
                });
    }

    private void save() {
        // Ignored while a load or save is running, or while options are missing, so a double tap
        // cannot post twice.
        if (busy || options == null) {
            return;
        }
        // All three ids must be non-zero; the missing-choice message is shown instead of posting.
        if (busId == 0 || driverId == 0 || conductorId == 0) {
            setError(activity.getString(R.string.quick_missing));
            return;
        }
        Map<String, String> form = new HashMap<>();
        form.put("op_date", date);
        form.put("bus_id", String.valueOf(busId));
        form.put("driver_id", String.valueOf(driverId));
        form.put("conductor_id", String.valueOf(conductorId));
        form.put("notes", FormKit.text(notesField));
        setBusy(true);
        ApiClient.post(activity, "api/portal/schedules/save.php", form, result -> {
            // The reply can arrive after the activity has closed; then nothing, including the
            // dialog, is touched.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            setBusy(false);
            // When the reply is handled as a session case the sheet closes without calling
            // onSaved.
            if (SessionGuard.handle(activity, result)) {
                dialog.dismiss();
                return;
            }
            // A rejection from the API keeps the sheet open with its message, so the user can
            // change the crew and save again.
            if (!result.success) {
                setError(Ui.message(activity, result));
                return;
            }
            // The sheet is dismissed before onSaved receives the API message.
            dialog.dismiss();
            onSaved.saved(result.message);
        });
    }

    private void setBusy(boolean value) {
        busy = value;
        // Disabling the button and swapping its text to the working label mirrors busy, which
        // save() also checks.
        save.setEnabled(!value);
        save.setText(value ? R.string.loader_working : R.string.quick_save);
    }

    private void setError(String message) {
        error.setText(message);
        // A null or empty message hides the error line, so setError(null) clears it.
        error.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A read-only picker row that opens {@code onClick} when tapped. */
    private TextInputEditText field(LinearLayout root, String label, int iconRes,
                                    View.OnClickListener onClick) {
        TextInputLayout layout = new TextInputLayout(activity);
        layout.setHint(label);
        layout.setStartIconDrawable(iconRes);
        layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        layout.setEndIconDrawable(R.drawable.ic_expand_more);
        layout.setEndIconOnClickListener(onClick);
        TextInputEditText field = new TextInputEditText(layout.getContext());
        // TYPE_NULL with no focus keeps the keyboard away, so the row reacts only to clicks; the
        // end icon runs the same listener.
        field.setInputType(InputType.TYPE_NULL);
        field.setFocusable(false);
        field.setCursorVisible(false);
        field.setOnClickListener(onClick);
        layout.addView(field);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        root.addView(layout, params);
        return field;
    }

    private int dp(float value) {
        // Converts dp to whole pixels, rounding to nearest: 20 dp at density 2.75 gives 55 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
