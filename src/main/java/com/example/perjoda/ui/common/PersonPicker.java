/*
 * Shows a bottom-sheet chooser, built entirely in code, over a list of Item entries and reports
 * the chosen id through OnPicked. The static entry points create an instance whose constructor
 * reorders the items into three bands: free and usual, then free, then not free. open builds the
 * header, the search field and an empty list container, then calls render, which refills that
 * container each time the search text changes. Each free row is wired to pick, which dismisses the
 * dialog and then calls back; the clear button reports 0 through the same path.
 */
package com.example.perjoda.ui.common;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.example.perjoda.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A searchable bottom-sheet list of drivers, conductors or buses for one day. Free entries come
 * first (the usual crew of the bus on top), then the unavailable ones with their reason, dimmed
 * and not pickable. Picking closes the sheet and reports the id.
 */
public final class PersonPicker {

    /**
     * Receives the id of the tapped item, or 0 when the clear button is used.
     */
    public interface OnPicked {
        void onPicked(int id);
    }

    /** One entry. {@code reason} is null when it is free that day. */
    public static final class Item {
        final int id;
        final String label;
        final String reason;
        /** The usual crew of the bus in context. */
        final boolean usual;
        /** Buses only: the plate, shown and searched with the number. */
        String plate;

        public Item(int id, String label, @Nullable String reason, boolean usual) {
            this.id = id;
            this.label = label;
            this.reason = reason;
            this.usual = usual;
        }

        /**
         * The bus number becomes the label and usual is always false, so a bus list never has a
         * usual band; the plate is set after construction because the constructor has no slot for
         * it.
         */
        public static Item bus(int id, String number, String plate, @Nullable String reason) {
            Item item = new Item(id, number, reason, false);
            item.plate = plate;
            return item;
        }

        /**
         * An empty reason counts as free as well as null, so a blank string from the caller
         * neither dims the entry nor hides it from the free band.
         */
        boolean free() {
            return reason == null || reason.isEmpty();
        }

        /**
         * Only the label and plate are lowercased here; query must arrive already trimmed and
         * lowercased, as afterTextChanged passes it. An empty query matches every item because
         * String.contains with an empty argument is true.
         */
        boolean matches(String query) {
            return label.toLowerCase(Locale.ROOT).contains(query)
                    || (plate != null && plate.toLowerCase(Locale.ROOT).contains(query));
        }
    }

    private final AppCompatActivity activity;
    private final BottomSheetDialog dialog;
    private final List<Item> items;
    private final int icon;
    private final int selectedId;
    private final boolean buses;
    private final OnPicked onPicked;
    /**
     * Assigned in open; render, section and row all add views to it, so none of them may run
     * before open.
     */
    private LinearLayout list;

    /** Drivers or conductors; {@code icon} marks each row. */
    public static void show(AppCompatActivity activity, String title, String context, int icon,
                            List<Item> items, int selectedId, OnPicked onPicked) {
        // People mode: buses is false, which enables the clear button and the usual and free
        // captions instead of plates.
        new PersonPicker(activity, icon, items, selectedId, false, onPicked).open(title, context);
    }

    public static void showBuses(AppCompatActivity activity, String title, String context,
                                 List<Item> items, int selectedId, OnPicked onPicked) {
        // Bus mode fixes the icon to the bus drawable and captions each row with its plate.
        new PersonPicker(activity, R.drawable.ic_bus, items, selectedId, true, onPicked)
                .open(title, context);
    }

    private PersonPicker(AppCompatActivity activity, int icon, List<Item> items, int selectedId,
                         boolean buses, OnPicked onPicked) {
        this.activity = activity;
        this.icon = icon;
        this.selectedId = selectedId;
        this.buses = buses;
        this.onPicked = onPicked;
        // Usual first among the free; the unavailable go last. Otherwise the given order stays.
        this.items = new ArrayList<>();
        // Each pass keeps input order within its band, e.g. input [A free, B busy, C free and
        // usual] becomes [C, A, B].
        for (Item item : items) if (item.free() && item.usual) this.items.add(item);
        for (Item item : items) if (item.free() && !item.usual) this.items.add(item);
        for (Item item : items) if (!item.free()) this.items.add(item);
        // Created here rather than in open so that pick can always dismiss it.
        dialog = new BottomSheetDialog(activity, R.style.ThemeOverlay_PERJODA_BottomSheet);
    }

    private void open(String title, String context) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(10), dp(20), dp(20));

        View handle = new View(activity);
        handle.setBackgroundResource(R.drawable.bg_sheet_handle);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(40), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(14);
        root.addView(handle, handleParams);

        TextView heading = new TextView(activity);
        heading.setText(title);
        heading.setTextColor(ContextCompat.getColor(activity, R.color.perjoda_text));
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        root.addView(heading);

        TextView sub = new TextView(activity);
        sub.setText(context);
        sub.setTextColor(ContextCompat.getColor(activity, R.color.perjoda_muted));
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        sub.setPadding(0, dp(2), 0, dp(8));
        root.addView(sub);

        TextInputLayout searchLayout = new TextInputLayout(activity);
        searchLayout.setHint(activity.getString(
                buses ? R.string.bus_picker_search : R.string.person_picker_search));
        searchLayout.setStartIconDrawable(R.drawable.ic_search);
        TextInputEditText search = new TextInputEditText(searchLayout.getContext());
        search.setSingleLine(true);
        searchLayout.addView(search);
        root.addView(searchLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Every edit rebuilds the whole list from items; the query is trimmed and lowercased once
        // here, in the form matches expects.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                render(s.toString().trim().toLowerCase(Locale.ROOT));
            }
        });
        // The first fill uses an empty query, so every item is listed when the sheet opens.
        render("");

        // A chosen driver or conductor can be taken off again; it reports 0.
        if (!buses && selectedId != 0) {
            MaterialButton clear = new MaterialButton(activity, null,
                    androidx.appcompat.R.attr.borderlessButtonStyle);
            clear.setText(R.string.person_picker_clear);
            clear.setTextColor(ContextCompat.getColor(activity, R.color.brand_red));
            clear.setOnClickListener(v -> pick(0));
            LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clearParams.topMargin = dp(8);
            root.addView(clear, clearParams);
        }

        // The root as a whole, header and search field included, sits in the scroll view, so they
        // scroll away with a long list.
        NestedScrollView scroll = new NestedScrollView(activity);
        scroll.addView(root);
        dialog.setContentView(scroll);
        SheetMotion.apply(dialog);
        dialog.show();
    }

    /**
     * Because items is already banded, every free match comes before every busy one, so each
     * section heading is added once, just above the first matching row of its band. Example: a
     * query matching one free and two busy items gives the available heading, one row, the
     * unavailable heading, then two rows.
     */
    private void render(String query) {
        list.removeAllViews();
        boolean freeShown = false;
        boolean busyShown = false;
        for (Item item : items) {
            if (!item.matches(query)) continue;
            if (item.free() && !freeShown) {
                section(R.string.person_picker_available);
                freeShown = true;
            } else if (!item.free() && !busyShown) {
                section(R.string.person_picker_unavailable);
                busyShown = true;
            }
            row(item);
        }
        // Neither heading was added, so nothing matched; a single centred no-match text fills the
        // list.
        if (!freeShown && !busyShown) {
            TextView none = new TextView(activity);
            none.setText(buses ? R.string.bus_picker_no_match : R.string.person_picker_no_match);
            none.setTextColor(ContextCompat.getColor(activity, R.color.perjoda_muted));
            none.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            none.setGravity(Gravity.CENTER);
            none.setPadding(0, dp(24), 0, dp(24));
            list.addView(none);
        }
    }

    private void section(int labelRes) {
        TextView heading = new TextView(activity);
        heading.setText(labelRes);
        heading.setTextAppearance(R.style.TextAppearance_PERJODA_SectionLabel);
        heading.setPadding(dp(4), dp(16), dp(4), dp(6));
        list.addView(heading);
    }

    private void row(Item item) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_pick_row, list, false);
        // The match is against the id given at show time; with selectedId 0, no row is marked
        // unless an item itself has id 0.
        boolean selected = item.id == selectedId;
        int accent = ContextCompat.getColor(activity, R.color.accent_dispatch);

        ((TextView) v.findViewById(R.id.pick_title)).setText(item.label);
        // Buses caption with the plate, hidden when it is null or empty. People show the usual
        // text if usual, else the free text if free, else nothing, since busy people show their
        // reason line instead.
        String caption = buses ? item.plate
                : item.usual ? activity.getString(R.string.person_picker_usual)
                : item.free() ? activity.getString(R.string.person_picker_free) : null;
        TextView subtitle = v.findViewById(R.id.pick_subtitle);
        subtitle.setText(caption);
        subtitle.setVisibility(caption == null || caption.isEmpty() ? View.GONE : View.VISIBLE);
        TextView reason = v.findViewById(R.id.pick_reason);
        reason.setText(item.reason);
        reason.setVisibility(item.free() ? View.GONE : View.VISIBLE);

        ImageView image = v.findViewById(R.id.pick_icon);
        image.setImageResource(icon);
        image.setImageTintList(ColorStateList.valueOf(accent));
        ViewCompat.setBackgroundTintList(v.findViewById(R.id.pick_icon_bg),
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 0x22)));
        // INVISIBLE rather than GONE keeps the check's space, so titles line up whether or not a
        // row is selected.
        v.findViewById(R.id.pick_check).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        MaterialCardView card = v.findViewById(R.id.pick_card);
        card.setStrokeColor(ContextCompat.getColor(activity,
                selected ? R.color.brand_blue : R.color.perjoda_border));
        card.setStrokeWidth(dp(selected ? 2 : 1));

        // An unavailable entry is shown in place but cannot be picked.
        v.setAlpha(item.free() ? 1f : 0.55f);
        // Busy rows get no click listener, so a tap on them does nothing; this is the only place a
        // row becomes pickable.
        if (item.free()) {
            v.setOnClickListener(view -> pick(item.id));
        }
        list.addView(v);
    }

    /**
     * The sheet is dismissed before the callback runs, so the caller's work happens while the
     * sheet is closing.
     */
    private void pick(int id) {
        dialog.dismiss();
        onPicked.onPicked(id);
    }

    private int dp(float value) {
        return DetailCards.dp(activity, value);
    }
}
