/*
 * Lists terminal dispatcher accounts with shared status filters. Each row shows the name, or the
 * email when no name is given, then the terminal or a placeholder and the email. Its pill shows
 * either the locked state or the account status. The inherited click handler fills the detail
 * sheet through describe.
 */
package com.example.perjoda.ui.catalog;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.util.Format;

import java.util.List;

import org.json.JSONObject;

/** Terminal dispatcher accounts. */
public class TerminalDispatchersActivity extends CatalogActivity {

    @Override protected String screenTitle() { return getString(R.string.module_terminal_dispatchers); }
    @Override protected String endpoint()    { return "api/portal/catalog/terminalDispatchers.php"; }
    @Override protected String searchHint()  { return getString(R.string.catalog_search_people); }
    @Override protected List<Filter> filters() { return statusFilters(); }

    @Override
    protected Record toRecord(JSONObject r) {
        Record rec = new Record(r);
        String name = Format.titleCase(str(r, "name"));
        // The initials come from the title-cased name, so a row that falls back to the email has
        // initials from an empty name.
        rec.initials = Format.initials(name);
        rec.accentRes = R.color.accent_dispatch;
        // The email stands in as the title when the name is empty.
        rec.title = name.isEmpty() ? str(r, "email") : name;
        // A missing terminal shows the placeholder text rather than a blank subtitle.
        rec.subtitle = str(r, "terminal_name").isEmpty() ? getString(R.string.catalog_no_terminal)
                                                         : str(r, "terminal_name");
        rec.meta1 = str(r, "email");
        // A locked account shows the locked pill in place of its status. The detail
        // sheet below uses the same precedence.
        if (r.optBoolean("locked")) {
            rec.pill = getString(R.string.filter_locked);
            rec.pillStyle = StatusPill.DANGER;
        } else {
            statusPill(rec, str(r, "status"));
        }
        return rec;
    }

    @Override
    protected void describe(ActionSheet sheet, JSONObject r) {
        // Unlike the row subtitle, the terminal detail gives an empty value when there is no
        // terminal.
        sheet.detail(getString(R.string.catalog_terminal), str(r, "terminal_name"))
                .detail(getString(R.string.account_email), str(r, "email"))
                .detail(getString(R.string.catalog_phone), str(r, "phone"))
                .detail(getString(R.string.catalog_employee_id), str(r, "employee_id"))
                .detail(getString(R.string.catalog_status),
                        r.optBoolean("locked") ? getString(R.string.filter_locked)
                                               : str(r, "status"))
                .detail(getString(R.string.catalog_registered), Format.date(str(r, "created_at")));
    }

    @Override protected int emptyIcon() { return R.drawable.ic_badge_id; }
    @Override protected String emptyBody() { return getString(R.string.catalog_empty_terminal_dispatchers); }
}
