/*
 * Lists cash-count records from a report endpoint, with filters for active and voided records, and
 * lets a permitted user void a completed record. The first page of the response sets the canVoid
 * and canExport flags and fills two summary tiles. Later row clicks read canVoid, so the void
 * action depends on a first page having loaded. Each JSON row becomes a Record in toRecord.
 * Tapping a row builds an ActionSheet with details, a breakdown by denomination and, when allowed,
 * a void action that sends a reason and PIN through runAction.
 */
package com.example.perjoda.ui.cashcount;

import android.view.View;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.VoidDialog;
import com.example.perjoda.ui.reports.ReportActivity;
import com.example.perjoda.util.Format;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Cash-count records; completed ones can be voided when the server allows it. */
public class CashCountActivity extends ReportActivity {

    /**
     * Both flags stay false until onFirstPage reads them, so the void action and export stay
     * hidden before then.
     */
    private boolean canVoid;
    private boolean canExport;

    @Override protected String screenTitle() { return getString(R.string.module_cashcount); }
    @Override protected String endpoint()    { return "api/portal/reports/cashCount.php"; }

    @Override
    protected List<Filter> filters() {
        return Arrays.asList(
                new Filter(getString(R.string.report_active), ""),
                new Filter(getString(R.string.report_voided), "voided"));
    }

    /**
     * The report key is returned only when the last first page reported can_export; otherwise this
     * returns null.
     */
    @Override protected String exportReport() { return canExport ? "cashCount" : null; }

    @Override
    protected void onFirstPage(JSONObject data) {
        // optBoolean gives false when the key is absent, so a response without these flags leaves
        // both permissions off.
        canVoid = data.optBoolean("can_void");
        canExport = data.optBoolean("can_export");
        findViewById(R.id.header_action).setVisibility(canExport ? View.VISIBLE : View.GONE);
        tile(getString(R.string.report_total), Format.pesoShort(num(data, "grand_total")));
        tile(getString(R.string.report_voided), Format.count(data.optInt("voided_count")));
    }

    @Override
    protected Record toRecord(JSONObject r) {
        Record rec = new Record(r);
        String owner = Format.titleCase(str(r, "owner_name"));
        rec.initials = Format.initials(owner);
        rec.accentRes = R.color.accent_cashcount;
        rec.title = Format.peso(num(r, "total_amount"));
        rec.subtitle = owner;
        // The shift suffix is added only when shift is non-empty; shift "AM" gives the day label
        // followed by "  ·  AM shift".
        rec.meta1 = Format.dayLabel(str(r, "op_date"))
                + (str(r, "shift").isEmpty() ? "" : "  ·  " + str(r, "shift") + " shift");
        // Any status other than exactly "Completed" is shown as voided, with the voider, the
        // reason and an upper-cased pill. Locale.US keeps the upper-casing the same on every
        // device locale.
        boolean completed = "Completed".equals(str(r, "status"));
        rec.meta2 = completed ? null
                : "Voided by " + Format.titleCase(str(r, "voided_by")) + ": " + str(r, "void_reason");
        rec.pill = completed ? null : getString(R.string.report_voided).toUpperCase(Locale.US);
        rec.pillStyle = StatusPill.MUTED;
        return rec;
    }

    @Override
    protected void onRecordClick(Record rec) {
        JSONObject r = rec.raw;
        ActionSheet sheet = new ActionSheet(this, rec)
                .detail("Op day", Format.date(str(r, "op_date") + " 00:00:00"))
                .detail("Shift", str(r, "shift"))
                .detail("Counted by", Format.titleCase(str(r, "owner_name")))
                .detail("Void reason", str(r, "void_reason"));
        // Each denomination key with a positive quantity becomes a row, in the order JSONObject
        // yields its keys. Key "25c" with 4 becomes "₱25 coin" and "× 4". optInt turns zero,
        // negative or non-numeric values into a quantity that is skipped.
        JSONObject denoms = r.optJSONObject("denoms");
        if (denoms != null) {
            for (Iterator<String> it = denoms.keys(); it.hasNext(); ) {
                String key = it.next();
                int qty = denoms.optInt(key);
                if (qty > 0) sheet.detail("₱" + key.replace("c", " coin"), "× " + qty);
            }
        }
        // The void action is offered only to a permitted user and only on a record that is still
        // Completed, so a voided record cannot be voided again.
        if (canVoid && "Completed".equals(str(r, "status"))) {
            sheet.action(R.drawable.ic_block, getString(R.string.void_action), true,
                    () -> VoidDialog.show(this, rec.title, (reason, pin) -> {
                        Map<String, String> f = new HashMap<>();
                        f.put("id", String.valueOf(rec.id()));
                        f.put("reason", reason);
                        f.put("pin", pin);
                        runAction("api/portal/cashcount/void.php", f);
                    }));
        }
        sheet.show();
    }

    @Override protected int emptyIcon() { return R.drawable.ic_cash; }
}
