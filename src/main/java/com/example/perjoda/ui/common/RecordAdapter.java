/*
 * Binds a list of Record objects to item_record cards in a RecyclerView and forwards taps to a
 * single OnRecordClick listener. The adapter holds its own list: replace swaps the whole content
 * and redraws everything, while append adds to the end and notifies only the new range. Each bind
 * derives the avatar tint from the record's accent colour and shows either an icon or initials.
 */
package com.example.perjoda.ui.common;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.perjoda.R;

import java.util.ArrayList;
import java.util.List;

/** The item_record cards of a {@link BaseListActivity}. */
class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.Holder> {

    interface OnRecordClick {
        void onRecordClick(Record record);
    }

    private final OnRecordClick listener;
    /**
     * Filled by addAll, so later changes to the caller's list object do not reach the adapter,
     * though the Record objects themselves are shared.
     */
    private final List<Record> records = new ArrayList<>();

    RecordAdapter(OnRecordClick listener) {
        this.listener = listener;
    }

    void replace(List<Record> items) {
        records.clear();
        records.addAll(items);
        // The whole content may differ, so every visible card is rebound.
        notifyDataSetChanged();
    }

    void append(List<Record> items) {
        // start is read before addAll; e.g. 20 records plus 10 new notifies positions 20 to 29
        // only.
        int start = records.size();
        records.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    boolean isEmpty() {
        return records.isEmpty();
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        Record r = records.get(position);
        // accentRes must be a colour resource id, since it is resolved with getColor.
        int accent = ContextCompat.getColor(h.itemView.getContext(), r.accentRes);
        // The avatar is the accent at 15% alpha (0x26), under the full-accent icon or initials.
        ViewCompat.setBackgroundTintList(h.avatar,
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 0x26)));
        // iconRes 0 switches to initials. Both views' visibility is set on every bind because a
        // recycled holder may still show the other choice from its previous record.
        if (r.iconRes != 0) {
            h.icon.setImageResource(r.iconRes);
            h.icon.setImageTintList(ColorStateList.valueOf(accent));
            h.icon.setVisibility(View.VISIBLE);
            h.initials.setVisibility(View.GONE);
        } else {
            h.initials.setText(r.initials);
            h.initials.setTextColor(accent);
            h.initials.setVisibility(View.VISIBLE);
            h.icon.setVisibility(View.GONE);
        }
        h.title.setText(r.title);
        line(h.subtitle, r.subtitle);
        line(h.meta1, r.meta1);
        line(h.meta2, r.meta2);
        StatusPill.apply(h.pill, r.pill, r.pillStyle);
        // The lambda captures this bind's record, so a recycled holder reports the record it
        // currently shows.
        h.itemView.setOnClickListener(v -> listener.onRecordClick(r));
    }

    private static void line(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final View avatar;
        final ImageView icon;
        final TextView initials;
        final TextView title;
        final TextView subtitle;
        final TextView meta1;
        final TextView meta2;
        final TextView pill;

        /**
         * Child views are looked up once per inflated card; each bind then only sets values.
         */
        Holder(View v) {
            super(v);
            avatar = v.findViewById(R.id.record_avatar);
            icon = v.findViewById(R.id.record_icon);
            initials = v.findViewById(R.id.record_initials);
            title = v.findViewById(R.id.record_title);
            subtitle = v.findViewById(R.id.record_subtitle);
            meta1 = v.findViewById(R.id.record_meta1);
            meta2 = v.findViewById(R.id.record_meta2);
            pill = v.findViewById(R.id.record_pill);
        }
    }
}
