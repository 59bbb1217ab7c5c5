package com.example.perjoda.ui.common;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.perjoda.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Field helpers shared by the forms: text, error marks, dropdowns and multi-pick dialogs. */
public final class FormKit {

    /** Receives the picked position in the labels list. */
    public interface OnPick {
        void onPick(int index);
    }

    private FormKit() {}

    /** Trimmed text; "" when the field holds none. */
    public static String text(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * Marks the field red without a second message (the form shows the message) and focuses it.
     * The mark clears on the next edit.
     */
    public static void markError(TextInputLayout layout) {
        layout.setError(" ");
        EditText field = layout.getEditText();
        field.requestFocus();
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                layout.setError(null);
                layout.setErrorEnabled(false);
                // Removed after this round: a watcher that rewrites the text (a MAC formatter)
                // re-enters this round, and removing mid-round breaks TextView's watcher loop.
                field.post(() -> field.removeTextChangedListener(this));
            }
        });
    }

    /**
     * Exposed dropdown of {@code labels}. {@code selected} outside the list leaves the current
     * text. Calling again replaces the choices.
     */
    public static void dropdown(AutoCompleteTextView view, List<String> labels, int selected,
                                OnPick onPick) {
        view.setAdapter(new Choices(view.getContext(), labels));
        if (selected >= 0 && selected < labels.size()) {
            // False: no filtering, the whole list stays offered.
            view.setText(labels.get(selected), false);
        }
        view.setOnItemClickListener((parent, v, position, id) -> onPick.onPick(position));
    }

    /**
     * Like {@link #dropdown} for long lists: a tap opens a dialog titled {@code title} with a
     * search box. The index passed back is into the full {@code labels}.
     */
    public static void searchable(AutoCompleteTextView view, String title, List<String> labels,
                                  int selected, OnPick onPick) {
        if (selected >= 0 && selected < labels.size()) {
            view.setText(labels.get(selected), false);
        }
        View.OnClickListener open = v -> search(view, title, labels, onPick);
        // The dialog replaces the exposed dropdown: its touch handler goes and taps click at once.
        view.setOnTouchListener(null);
        view.setFocusable(false);
        view.setOnClickListener(open);
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof TextInputLayout)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((TextInputLayout) parent).setEndIconOnClickListener(open);
        }
    }

    private static void search(AutoCompleteTextView view, String title, List<String> labels,
                               OnPick onPick) {
        Context ctx = view.getContext();
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(DetailCards.dp(ctx, 24), DetailCards.dp(ctx, 20),
                DetailCards.dp(ctx, 24), DetailCards.dp(ctx, 4));
        TextView heading = new TextView(ctx);
        heading.setText(title);
        heading.setTextColor(ContextCompat.getColor(ctx, R.color.perjoda_text));
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        head.addView(heading);
        TextInputLayout box = new TextInputLayout(ctx);
        box.setHint(ctx.getString(R.string.picker_search_hint));
        box.setStartIconDrawable(R.drawable.ic_search);
        TextInputEditText query = new TextInputEditText(box.getContext());
        query.setSingleLine(true);
        box.addView(query);
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.topMargin = DetailCards.dp(ctx, 12);
        head.addView(box, boxParams);

        // shown.get(row) is the index in labels of the row-th visible choice.
        List<Integer> shown = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, R.layout.item_dropdown,
                new ArrayList<>());
        Runnable filter = () -> {
            String q = text(query).toLowerCase(Locale.ROOT);
            List<String> rows = new ArrayList<>();
            shown.clear();
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).toLowerCase(Locale.ROOT).contains(q)) {
                    shown.add(i);
                    rows.add(labels.get(i));
                }
            }
            adapter.clear();
            adapter.addAll(rows);
        };
        filter.run();
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter.run();
            }
        });

        new MaterialAlertDialogBuilder(ctx, R.style.ThemeOverlay_PERJODA_Dialog)
                .setCustomTitle(head)
                .setAdapter(adapter, (d, row) -> {
                    int index = shown.get(row);
                    view.setText(labels.get(index), false);
                    onPick.onPick(index);
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * Multi-choice dialog over {@code labels}. OK writes the choices into {@code checked} and runs
     * {@code onDone}; Cancel leaves {@code checked} as it was.
     */
    public static void pickMany(Context ctx, String title, String[] labels, boolean[] checked,
                                Runnable onDone) {
        boolean[] picked = checked.clone();
        new MaterialAlertDialogBuilder(ctx, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(title)
                .setMultiChoiceItems(labels, picked, (d, which, on) -> picked[which] = on)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_done, (d, w) -> {
                    System.arraycopy(picked, 0, checked, 0, checked.length);
                    onDone.run();
                })
                .show();
    }

    /** The checked labels joined with ", ", or {@code noneText} when none is checked. */
    public static String summary(String[] labels, boolean[] checked, String noneText) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if (!checked[i]) continue;
            if (out.length() > 0) out.append(", ");
            out.append(labels[i]);
        }
        return out.length() == 0 ? noneText : out.toString();
    }

    /**
     * Dropdown choices that never filter. A restored field text would otherwise narrow the list
     * to the one matching label, and positions would no longer match the labels.
     */
    private static final class Choices extends ArrayAdapter<String> {
        private final Filter all;

        Choices(Context ctx, List<String> labels) {
            super(ctx, R.layout.item_dropdown, labels);
            all = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    results.values = labels;
                    results.count = labels.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Filter getFilter() {
            return all;
        }
    }
}
