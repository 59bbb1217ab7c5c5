/*
 * Drives a RecyclerView list in which one row can be chosen. set replaces the rows, selected id,
 * icon and accent together and redraws everything. onBindViewHolder styles each row from its
 * unavailable reason and whether its id matches the selected id. A tap on an enabled row stores
 * the new id, redraws every row so the old check mark clears, and then tells the OnPick listener.
 * Selection is held only as an id, so rows sharing an id would all show as selected.
 */
package com.example.perjoda.ui.schedules;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.perjoda.R;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-select list of rows: icon badge, title plus optional subtitle, and a check mark when
 * selected. Only the glyph and accent vary. Rows with an {@code unavailableReason} dim and ignore
 * taps, so a blocked item is shown in place rather than hidden.
 */
public class PickRowAdapter extends RecyclerView.Adapter<PickRowAdapter.Holder> {

    public static final class Row {
        public final int id;
        public final String title;
        public final String subtitle;
        public final String unavailableReason; // null/empty when free

        public Row(int id, String title, String subtitle, String unavailableReason) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.unavailableReason = unavailableReason;
        }
    }

    public interface OnPick { void onPick(Row row); }

    private final OnPick onPick;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Matched against Row.id; stays 0 until set or a tap changes it.
     */
    private int selectedId;
    /**
     * Defaults used until set supplies the glyph and accent.
     */
    private int icon = R.drawable.ic_bus;
    private int accent = R.color.accent_dispatch;

    public PickRowAdapter(OnPick onPick) { this.onPick = onPick; }

    public void set(List<Row> items, int selectedId, int iconRes, int accentRes) {
        rows.clear();
        rows.addAll(items);
        this.selectedId = selectedId;
        this.icon = iconRes;
        this.accent = accentRes;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pick_row, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        Row row = rows.get(position);
        // Both null and empty count as free.
        boolean enabled = row.unavailableReason == null || row.unavailableReason.isEmpty();
        boolean selected = row.id == selectedId;
        // Resolved once per bind and used for both the icon tint and its badge background.
        int color = ContextCompat.getColor(h.itemView.getContext(), accent);

        h.title.setText(row.title);
        h.subtitle.setText(row.subtitle);
        h.subtitle.setVisibility(row.subtitle == null || row.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        h.reason.setText(row.unavailableReason);
        h.reason.setVisibility(enabled ? View.GONE : View.VISIBLE);

        h.icon.setImageResource(icon);
        h.icon.setImageTintList(ColorStateList.valueOf(color));
        // The badge uses the accent at alpha 0x22 out of 0xFF, a faint wash behind the
        // full-strength icon.
        ViewCompat.setBackgroundTintList(h.iconBg,
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(color, 0x22)));

        // INVISIBLE rather than GONE keeps the check's space, so text does not shift when the
        // selection moves.
        h.check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        h.card.setStrokeColor(ContextCompat.getColor(h.itemView.getContext(),
                selected ? R.color.brand_blue : R.color.perjoda_border));
        // Stroke width is given in dp: at density 2.0 that is 4 px when selected and 2 px
        // otherwise.
        h.card.setStrokeWidth(Math.round(h.itemView.getResources().getDisplayMetrics().density * (selected ? 2 : 1)));
        h.itemView.setAlpha(enabled ? 1f : 0.55f);
        h.itemView.setEnabled(enabled);

        // Row views are recycled, so the listener is cleared for blocked rows; otherwise a blocked
        // row could keep an earlier row's tap handler.
        h.itemView.setOnClickListener(enabled ? v -> {
            // The id is stored before the redraw so the new check mark and border appear, and the
            // listener runs last.
            selectedId = row.id;
            notifyDataSetChanged();
            onPick.onPick(row);
        } : null);
    }

    @Override public int getItemCount() { return rows.size(); }

    static final class Holder extends RecyclerView.ViewHolder {
        final MaterialCardView card;
        final View iconBg;
        final ImageView icon;
        final ImageView check;
        final TextView title;
        final TextView subtitle;
        final TextView reason;

        Holder(View v) {
            super(v);
            // Each id must exist in item_pick_row, which onCreateViewHolder inflates.
            card = v.findViewById(R.id.pick_card);
            iconBg = v.findViewById(R.id.pick_icon_bg);
            icon = v.findViewById(R.id.pick_icon);
            check = v.findViewById(R.id.pick_check);
            title = v.findViewById(R.id.pick_title);
            subtitle = v.findViewById(R.id.pick_subtitle);
            reason = v.findViewById(R.id.pick_reason);
        }
    }
}
