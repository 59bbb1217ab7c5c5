/*
 * Binds each dispatch board row, a JSON object holding bus, readiness, terminal, driver, conductor
 * and op_date, into a readiness card. Colours, pill style, blocker text and the readiness code all
 * come from Readiness. DiffUtil matches rows by schedule_id and compares contents by their full
 * JSON text, so a resubmitted list rebinds only the cards whose data changed. The canDispatch
 * flag, set by the owning screen, changes the action wording on "ready" cards and rebinds every
 * row when it flips. Taps hand the whole row object to the supplied callback.
 */
package com.example.perjoda.ui.dispatch;

import android.content.Context;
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
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.util.Format;

import org.json.JSONObject;

/**
 * One bus per card: left colour accent, bus + terminal, a pill, the departure line, a crew
 * status row (driver and conductor with their time-in), and the blocker list when there are any.
 */
public class BusReadinessAdapter extends ListAdapter<JSONObject, BusReadinessAdapter.Holder> {

    /**
     * Receives the raw row object of the tapped card; the adapter itself does no navigation.
     */
    public interface OnCardClick {
        void onClick(JSONObject item);
    }

    private static final DiffUtil.ItemCallback<JSONObject> DIFF = new DiffUtil.ItemCallback<JSONObject>() {
        @Override
        public boolean areItemsTheSame(@NonNull JSONObject a, @NonNull JSONObject b) {
            // Rows without a schedule_id read as 0, so all such rows count as the same item.
            return a.optInt("schedule_id") == b.optInt("schedule_id");
        }

        @Override
        public boolean areContentsTheSame(@NonNull JSONObject a, @NonNull JSONObject b) {
            // Any difference in the serialized JSON text counts as changed content and triggers a
            // rebind.
            return a.toString().equals(b.toString());
        }
    };

    private final OnCardClick onClick;
    private boolean canDispatch;

    public BusReadinessAdapter(OnCardClick onClick) {
        super(DIFF);
        this.onClick = onClick;
    }

    public void setCanDispatch(boolean canDispatch) {
        // Returning early when nothing changed avoids rebinding every card on each reload that
        // reports the same permission.
        if (this.canDispatch == canDispatch) return;
        this.canDispatch = canDispatch;
        notifyItemRangeChanged(0, getItemCount());
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bus_readiness, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int pos) {
        JSONObject o = getItem(pos);
        Context ctx = h.itemView.getContext();
        JSONObject bus = o.optJSONObject("bus");
        JSONObject ready = o.optJSONObject("readiness");
        JSONObject terminal = o.optJSONObject("terminal");

        int accent = ContextCompat.getColor(ctx, Readiness.accent(ready));
        h.accent.setBackgroundColor(accent);
        // An alpha of 34 out of 255 (about 13%) gives the icon background a faint wash of the
        // accent colour.
        ViewCompat.setBackgroundTintList(h.iconBg, ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 34)));
        h.icon.setImageTintList(ColorStateList.valueOf(accent));

        h.bus.setText(ctx.getString(R.string.dispatch_bus, bus != null ? bus.optString("bus_number") : "?"));
        StringBuilder meta = new StringBuilder();
        // The isNull check keeps a JSON null plate from showing as text. Plate and terminal name
        // are joined with " · " only when both exist, and the line is hidden when both are
        // missing.
        if (bus != null && !bus.isNull("plate_number")) meta.append(bus.optString("plate_number"));
        if (terminal != null) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append(Format.titleCase(terminal.optString("name")));
        }
        h.busMeta.setText(meta.toString());
        h.busMeta.setVisibility(meta.length() == 0 ? View.GONE : View.VISIBLE);

        StatusPill.apply(h.pill, ready != null ? ready.optString("label") : "", Readiness.pillStyle(ready));

        // Midnight is appended so the date-only op_date can be passed to Format.date as a full
        // date-time string.
        h.departure.setText(ctx.getString(R.string.dispatch_departs,
                Format.calendarDayLabel(o.optString("op_date")),
                Format.date(o.optString("op_date") + " 00:00:00")));

        bindCrew(h.driver, o.optJSONObject("driver"), ctx.getString(R.string.dispatch_driver),
                "checked_in_at", ctx.getString(R.string.dispatch_checked_in),
                ctx.getString(R.string.dispatch_not_checked_in));
        bindCrew(h.conductor, o.optJSONObject("conductor"), ctx.getString(R.string.dispatch_conductor),
                "clocked_in_at", ctx.getString(R.string.dispatch_clocked_in),
                ctx.getString(R.string.dispatch_not_clocked_in));

        String code = Readiness.code(o);
        // Blockers show only for an open schedule whose code is not "ready" and whose blocker text
        // is non-empty. A "completed" row hides them whatever the text says, and so does a "ready"
        // row.
        boolean open = !"completed".equals(code) && !"cancelled".equals(code) && !"not_dispatched".equals(code);
        String blockers = Readiness.blockers(ready);
        boolean blocked = open && !blockers.isEmpty() && !"ready".equals(code);
        h.blockers.setText(blockers);
        h.blockers.setVisibility(blocked ? View.VISIBLE : View.GONE);

        // The review-and-start wording appears only when the row is ready and the server granted
        // dispatch rights; every other card offers details.
        boolean actionable = "ready".equals(code) && canDispatch;
        h.action.setText(actionable ? R.string.dispatch_review_start : R.string.dispatch_view_details);
        h.action.setTextColor(ContextCompat.getColor(ctx, actionable ? R.color.pill_success_fg : R.color.perjoda_accent));

        // The listener captures the row bound at this moment, so a recycled holder is rewired with
        // its new row on each bind.
        h.itemView.setOnClickListener(v -> onClick.onClick(o));
    }

    /** Fills one role's status block. */
    static void bindCrew(View root, JSONObject person, String roleLabel, String timeKey, String inLabel, String outLabel) {
        // Shared by the driver and conductor blocks, which differ only in time key and labels. A
        // present person with no time shows the bare in-label. An absent person shows the
        // out-label in warning colour. A null person shows "—" as the name.
        Context ctx = root.getContext();
        boolean present = person != null && person.optBoolean("present");
        // The isNull checks stop JSON nulls from appearing as text and fall back to an empty
        // string instead.
        String time = (person != null && !person.isNull(timeKey)) ? person.optString(timeKey) : "";
        String name = person == null ? "—" : Format.titleCase(person.optString("name"));
        String id = (person != null && !person.isNull("employee_id")) ? person.optString("employee_id") : "";

        ((TextView) root.findViewById(R.id.crew_role)).setText(roleLabel);
        ((TextView) root.findViewById(R.id.crew_name)).setText(id.isEmpty() ? name : name + "  ·  " + id);
        TextView status = root.findViewById(R.id.crew_status);
        int color = ContextCompat.getColor(ctx, present ? R.color.pill_success_fg : R.color.pill_warning_fg);
        status.setText(present ? (time.isEmpty() ? inLabel : inLabel + " " + Format.time(time)) : outLabel);
        status.setTextColor(color);
        ViewCompat.setBackgroundTintList(root.findViewById(R.id.crew_dot), ColorStateList.valueOf(color));
    }

    /**
     * Looks up the card's sub-views once per inflated layout so binding does no repeated
     * findViewById calls; driver and conductor are the crew block roots passed to bindCrew.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final View accent, iconBg;
        final ImageView icon;
        final TextView bus, busMeta, pill, departure, blockers, action;
        final View driver, conductor;

        Holder(@NonNull View v) {
            super(v);
            accent = v.findViewById(R.id.ready_accent);
            iconBg = v.findViewById(R.id.ready_icon_bg);
            icon = v.findViewById(R.id.ready_icon);
            bus = v.findViewById(R.id.ready_bus);
            busMeta = v.findViewById(R.id.ready_bus_meta);
            pill = v.findViewById(R.id.ready_pill);
            departure = v.findViewById(R.id.ready_departure);
            driver = v.findViewById(R.id.ready_driver);
            conductor = v.findViewById(R.id.ready_conductor);
            blockers = v.findViewById(R.id.ready_blockers);
            action = v.findViewById(R.id.ready_action);
        }
    }
}
