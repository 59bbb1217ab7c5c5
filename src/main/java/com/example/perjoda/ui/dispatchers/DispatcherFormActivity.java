/*
 * Reuses the ops-staff form for dispatchers, overriding only the create and edit titles and the
 * endpoint that saves are posted to.
 */
package com.example.perjoda.ui.dispatchers;

import com.example.perjoda.R;
import com.example.perjoda.ui.opsstaff.OpsStaffFormActivity;

/** Adds or edits a dispatcher. */
public class DispatcherFormActivity extends OpsStaffFormActivity
{
    @Override protected String titleForCreate() { return getString(R.string.dispatchers_new); }
    @Override protected String titleForEdit()   { return getString(R.string.dispatchers_edit); }
    @Override protected String saveEndpoint()   { return "api/portal/dispatchers/save.php"; }
}
