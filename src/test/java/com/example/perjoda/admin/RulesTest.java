/*
 * Two consistency checks. One shows that the role permission editor lists its groups in a fixed
 * order, each starting with a known key. The other shows that every value in Perms is a key that
 * some seeded role grants.
 */
package com.example.perjoda.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.util.Perms;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /** PermissionLabels files every key the server grants under a listed group, in GROUPS order; unknown keys under "Other". */
    @Test
    public void permissionEditorGroupsKeysInLabelOrder() {
        Activity editor = Admin.open("Role permissions");
        App.click(editor, "Super Admin");
        // texts is the flat list of texts under detail_body. Each group header is followed by one
        // summary text, such as "None of 2 on", and then its first key label, hence at + 2.
        List<String> texts = App.texts(editor.findViewById(R.id.detail_body));
        String[] groups = {"Sign-in", "Dashboard & income", "Scheduling & dispatch", "Live operations", "Fleet & people",
                "Reports", "Administration", "Other"};
        String[] firstKey = {"Use the PERJODA app", "Executive dashboard", "See staff schedules", "See bus operations",
                "See Operations Staff", "Income reports", "User management", "staffapp.access"};
        int last = -1;
        for (int i = 0; i < groups.length; i++) {
            int at = texts.indexOf(groups[i]);
            // Each header must come after the previous one. last starts at -1, so the first header
            // may sit at index 0.
            assertTrue(groups[i] + " out of order in " + texts, at > last);
            assertEquals(groups[i], firstKey[i], texts.get(at + 2));
            last = at;
        }
        // "Other" comes last and holds only the two keys that have no label. They are shown as raw
        // keys, with neither one on.
        assertEquals(List.of("Other", "None of 2 on", "staffapp.access", "app.conductor.access"),
                texts.subList(last, texts.size()));
        assertTrue(texts.contains("Collection discrepancies"));
        assertTrue(texts.indexOf("Analytics") < texts.indexOf("Administration"));
    }

    /** Every Perms value is a key some role on the server grants, so no affordance hides behind a typo. */
    @Test
    public void permsMatchTheServersKeys() throws Exception {
        Set<String> keys = new HashSet<>();
        // Collects the union of the permission keys over all seeded roles. A key granted by no
        // role would fail the check below.
        for (JSONObject role : App.server.db().table("roles")) keys.addAll(Admin.strings(role.optJSONArray("permissions")));
        // getFields returns only public fields, and f.get(null) needs them to be static. The cast
        // fails for a field that is not a String. The field name is the failure message.
        for (Field f : Perms.class.getFields()) {
            assertTrue(f.getName(), keys.contains((String) f.get(null)));
        }
    }
}
