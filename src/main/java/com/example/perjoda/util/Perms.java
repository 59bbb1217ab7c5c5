/*
 * Holds the permission key strings the server grants per role, for use with TokenStore.has(),
 * granted(), hasAny() and canWrite(), which match them by exact string equality against the stored
 * set; a changed value here denies the feature unless the server grants the same text.
 */
package com.example.perjoda.util;

/**
 * Permission-key constants. The server grants these per role; the app renders
 * affordances from this set.
 */
public final class Perms {

    private Perms() {
    }

    // App access.
    public static final String APP_SUPER_ADMIN = "app.superadmin.access";
    /**
     * Access keys named after the role codes in TokenStore; the server decides which of them a
     * user holds.
     */
    public static final String APP_CHAIRMAN = "app.chairman.access";
    public static final String APP_VICE_CHAIRMAN = "app.vicechairman.access";
    public static final String APP_GM = "app.gm.access";
    public static final String APP_OPS_MANAGER = "app.opsmanager.access";
    public static final String APP_OPS_STAFF = "app.opsstaff.access";
    public static final String APP_STAFF = "app.staff.access";
    public static final String APP_DISPATCHER = "app.dispatcher.access";
    public static final String APP_CONDUCTOR = "app.conductor.access";
    /**
     * Follows a different naming pattern from the app.*.access keys above; the server string is
     * staffapp.access.
     */
    public static final String APP_STAFF_LEGACY = "staffapp.access";

    // Trips / dispatch.
    public static final String TRIPS_VIEW = "tripmonitoring.view";
    public static final String TRIPS_FORCE_END = "tripmonitoring.forceend";
    /**
     * DISPATCH_*, SCHEDULES_*, DRIVER_CHECKIN and DISPATCHERS_* are also in TokenStore's
     * scheduling gate, so has() returns false for them while the scheduling feature flag is off,
     * even if granted.
     */
    public static final String DISPATCH_VIEW = "dispatch.view";
    public static final String DISPATCH_RELEASE = "dispatch.release";
    public static final String DISPATCH_CANCEL = "dispatch.cancel";

    // Schedules.
    public static final String SCHEDULES_VIEW = "schedules.view";
    public static final String SCHEDULES_MANAGE = "schedules.manage";

    // Cash count / expenses.
    public static final String CASHCOUNT_VIEW = "cashcountreport.view";
    /**
     * View keys come from report names (cashcountreport, expensereport) while manage and void keys
     * use the shorter module names.
     */
    public static final String CASHCOUNT_MANAGE = "cashcount.manage";
    public static final String CASHCOUNT_VOID = "cashcount.void";
    public static final String EXPENSES_VIEW = "expensereport.view";
    public static final String EXPENSES_MANAGE = "expenses.manage";
    public static final String EXPENSES_VOID = "expenses.void";

    // Supporting masters.
    public static final String ROUTES_VIEW = "routes.view";
    public static final String DRIVERS_VIEW = "drivers.view";
    public static final String CONDUCTORS_VIEW = "conductors.view";

    // Analytics / attendance / devices / tracking.
    public static final String ANALYTICS_VIEW = "analytics.view";
    public static final String ATTENDANCE_VIEW = "attendance.view";
    public static final String ATTENDANCE_MANAGE = "attendance.manage";
    public static final String DEVICES_VIEW = "devices.view";
    public static final String TRACKING_VIEW = "tracking.view";
    public static final String DASHBOARD_VIEW = "dashboard.view";

    // Daily operations + bus-level records.
    public static final String DAILYOPS_VIEW = "dailyops.view";
    public static final String DAILYOPS_MANAGE = "dailyops.manage";
    public static final String BUSOPS_VIEW = "busops.view";
    /**
     * BUSOPS_RECORD and BUSOPS_CORRECT are separate grants from BUSOPS_VIEW; a screen gating
     * writes still needs the read-only check that canWrite() adds.
     */
    public static final String BUSOPS_RECORD = "busops.record";
    public static final String BUSOPS_CORRECT = "busops.correct";

    // Driver check-in attendance + dispatchers.
    public static final String DRIVER_CHECKIN = "driverattendance.manage";
    public static final String DISPATCHERS_VIEW = "dispatchers.view";
    public static final String DISPATCHERS_MANAGE = "dispatchers.manage";

    // Remittances + reports.
    public static final String REMITTANCES_VIEW = "remittances.view";
    /**
     * INCOME_VIEW checks the generic reports.view key, while INCOME_SUMMARY below checks
     * income.view.
     */
    public static final String INCOME_VIEW = "reports.view";
    public static final String INCOME_SUMMARY = "income.view";
    public static final String FUEL_VIEW = "fuelenergyreport.view";
    public static final String DISCREPANCY_VIEW = "collectiondiscrepancyreport.view";

    // Operations / fleet readers + master data.
    public static final String TERMINAL_DISPATCHERS_VIEW = "accounts.create.terminal_dispatcher";
    public static final String FAREMATRIX_VIEW = "farematrix.view";
    public static final String TERMINALS_VIEW = "terminals.view";
    public static final String BUSES_VIEW = "buses.view";
    /**
     * The key string is routestops.manage, so a check on this constant tests the manage grant.
     */
    public static final String ROUTESTOPS_VIEW = "routestops.manage";
    public static final String PASSENGERTYPES_VIEW = "passengertypes.view";

    // Thermal printers.
    public static final String PRINTERS_VIEW = "thermalprinters.view";
    /**
     * Each printer action is its own grant; pair them with TokenStore.canWrite() where the
     * read-only flag must also hide the action.
     */
    public static final String PRINTERS_CREATE = "thermalprinters.create";
    public static final String PRINTERS_EDIT = "thermalprinters.edit";
    public static final String PRINTERS_DELETE = "thermalprinters.delete";
    public static final String PRINTERS_PRINT = "thermalprinters.print";

    // Portal admin surfaces and account management.
    public static final String ADMIN_ACCOUNTS = "portal.accounts.manage";
    /**
     * Create, edit, delete and lock keys for conductors and drivers are separate grants; holding
     * one does not imply another, since has() checks each string on its own.
     */
    public static final String CONDUCTORS_CREATE = "conductors.create";
    public static final String DRIVERS_CREATE = "drivers.create";
    public static final String CONDUCTORS_EDIT = "conductors.edit";
    public static final String CONDUCTORS_DELETE = "conductors.delete";
    public static final String CONDUCTORS_LOCK = "conductors.lock";
    public static final String DRIVERS_EDIT = "drivers.edit";
    public static final String DRIVERS_DELETE = "drivers.delete";
    public static final String OPSSTAFF_MANAGE = "opsstaff.manage";
    public static final String OPSSTAFF_VIEW = "opsstaff.view";
    public static final String ADMIN_AUDIT = "portal.audit.view";
    public static final String ADMIN_SETTINGS = "portal.settings.manage";
}
