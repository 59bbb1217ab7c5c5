/*
 * Shows the expenses report. The first page response supplies the void and export permissions plus
 * two summary tiles, the grand total and the expense count. Each row becomes a Record card with
 * its amount as the title. Tapping a card opens an action sheet of details, and when voiding is
 * allowed, a void action collects a reason and PIN before posting to the void endpoint.
 */
package com.example.perjoda.ui.expenses;

import android.view.View;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.VoidDialog;
import com.example.perjoda.ui.reports.ReportActivity;
import com.example.perjoda.util.Format;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Expenses report — totals and transactions, with voiding. */
public class ExpensesActivity extends ReportActivity {

    /**
     * Both flags start false and are set only from the first page response, so export and void
     * stay unavailable until that page arrives.
     */
    private boolean canVoid, canExport;

    @Override protected String screenTitle() { return getString(R.string.module_expenses); }
    @Override protected String endpoint() { return "api/portal/reports/expenses.php"; }
    /**
     * Null means no export is offered; otherwise "expenses" is the report name used for export.
     */
    @Override protected String exportReport() { return canExport ? "expenses" : null; }

    @Override
    protected void onFirstPage(JSONObject body) {
        canVoid = body.optBoolean("can_void");
        canExport = body.optBoolean("can_export");
        // The header action is shown only when the server allows export, keeping it in step with
        // exportReport.
        findViewById(R.id.header_action).setVisibility(canExport ? View.VISIBLE : View.GONE);

        tile(getString(R.string.report_total), Format.pesoShort(num(body, "grand_total")));
        tile(getString(R.string.report_expenses), Format.count(body.optInt("total")));
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        r.iconRes = R.drawable.ic_receipt;
        r.accentRes = R.color.accent_expenses;
        r.title = Format.peso(num(o, "amount"));
        r.subtitle = str(o, "description");
        String bus = str(o, "bus_number");
        // Bus and shift are each appended only when present, for example a day label followed by "
        // ·  B12  ·  AM".
        r.meta1 = Format.dayLabel(str(o, "op_date"))
                + (bus.isEmpty() ? "" : "  ·  " + bus)
                + (str(o, "shift").isEmpty() ? "" : "  ·  " + str(o, "shift"));
        r.meta2 = Format.titleCase(str(o, "by_name"));
        return r;
    }

    @Override
    protected void onRecordClick(Record r) {
        JSONObject o = r.raw;
        ActionSheet sheet = new ActionSheet(this, r)
                .detail("Op day", Format.date(str(o, "op_date") + " 00:00:00"))
                .detail("Bus", str(o, "bus_number"))
                .detail("Shift", str(o, "shift"))
                .detail("Remarks", str(o, "remarks"))
                .detail("Recorded by", Format.titleCase(str(o, "by_name")))
                .detail("Recorded", Format.dateTime(str(o, "created_at")));
        if (canVoid) {
            sheet.action(R.drawable.ic_block, getString(R.string.void_action), true,
                    () -> VoidDialog.show(this, r.title, (reason, pin) -> {
                        // The void request carries three form fields: the record id, the typed
                        // reason and the PIN.
                        Map<String, String> f = new HashMap<>();
                        f.put("id", String.valueOf(r.id()));
                        f.put("reason", reason);
                        f.put("pin", pin);
                        runAction("api/portal/expenses/void.php", f);
                    }));
        }
        sheet.show();
    }

    @Override protected int emptyIcon() { return R.drawable.ic_receipt; }
}
