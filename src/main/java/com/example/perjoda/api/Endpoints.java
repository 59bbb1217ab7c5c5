/*
 * Holds the backend script paths as compile-time string constants, grouped by feature area. Each
 * path is relative and has no leading slash, so callers append it to a server base URL.
 * ServerConfigResolver, for example, requests its host string plus SERVER_CONFIG by plain
 * concatenation with no separator added, so a base URL is expected to end in "/". Because these
 * are static final String literals, Java inlines them into the classes that use them, so changing
 * a value means rebuilding those classes as well.
 */
package com.example.perjoda.api;

/**
 * Endpoint paths used by the app, relative to the server base URL.
 */
public final class Endpoints {

    // ── Auth & meta ──────────────────────────────────────────────────────────
    public static final String SERVER_CONFIG = "api/meta/serverConfig.php";
    /**
     * The login and logout scripts sit under api/auth. Apart from SERVER_CONFIG under api/meta,
     * every other constant in this class points into the api/portal tree.
     */
    public static final String APP_LOGIN = "api/auth/appLogin.php";
    public static final String LOGOUT = "api/auth/logout.php";
    public static final String OPTIONS = "api/portal/options.php";
    /**
     * ME and CONDUCTOR_ME are different scripts in different folders, so changing one of them does
     * not affect the other.
     */
    public static final String ME = "api/portal/me.php";
    public static final String DASHBOARD = "api/portal/dashboard/summary.php";
    public static final String ALERTS = "api/portal/alerts.php";
    /**
     * ACCOUNT_CHANGE_PASSWORD lives in the portal account folder. PORTAL_ACCOUNT_RESET_PASSWORD
     * below is a separate script under admin/portalaccounts.
     */
    public static final String ACCOUNT_CHANGE_PASSWORD = "api/portal/account/changePassword.php";

    // ── Reports ──────────────────────────────────────────────────────────────
    public static final String FLEET_INCOME = "api/portal/fleetIncome.php";
    /**
     * ANALYTICS, INCOME and FLEET_INCOME sit directly under api/portal, while the REPORT_* paths
     * below all share the api/portal/reports folder.
     */
    public static final String ANALYTICS = "api/portal/analytics.php";
    public static final String INCOME = "api/portal/income.php";
    public static final String REPORT_TRIP_INCOME = "api/portal/reports/tripIncome.php";
    public static final String REPORT_BUS_INCOME = "api/portal/reports/busIncome.php";
    public static final String REPORT_DAILY_OPS = "api/portal/reports/dailyOperations.php";
    public static final String REPORT_EXPENSES = "api/portal/reports/expenses.php";
    public static final String REPORT_FUEL = "api/portal/reports/fuelEnergy.php";
    public static final String REPORT_CASH_COUNT = "api/portal/reports/cashCount.php";
    public static final String REPORT_DISCREPANCY = "api/portal/reports/collectionDiscrepancy.php";
    /**
     * REPORT_EXPORT is a sibling script in the same reports folder as the individual report paths
     * above it.
     */
    public static final String REPORT_EXPORT = "api/portal/reports/export.php";

    // ── Tracking ─────────────────────────────────────────────────────────────
    public static final String TRACKING = "api/portal/tracking/buses.php";
    /**
     * The socket-ticket script shares the tracking folder with the bus list in TRACKING, but it
     * has its own path.
     */
    public static final String TRACKING_SOCKET_TICKET = "api/portal/tracking/socketTicket.php";

    // ── Schedules ────────────────────────────────────────────────────────────
    public static final String SCHEDULES_OPTIONS = "api/portal/schedules/options.php";
    public static final String SCHEDULES_FLEET = "api/portal/schedules/fleet.php";
    public static final String SCHEDULES_LIST = "api/portal/schedules/list.php";
    public static final String SCHEDULES_WEEK = "api/portal/schedules/week.php";
    /**
     * The schedules folder holds paired scripts: SAVE has a BULK counterpart and CANCEL has
     * BULK_CANCEL, so renaming one of a pair leaves the other unchanged.
     */
    public static final String SCHEDULES_SAVE = "api/portal/schedules/save.php";
    public static final String SCHEDULES_BULK = "api/portal/schedules/bulk.php";
    public static final String SCHEDULES_CANCEL = "api/portal/schedules/cancel.php";
    public static final String SCHEDULES_BULK_CANCEL = "api/portal/schedules/bulkCancel.php";

    // ── Dispatch ─────────────────────────────────────────────────────────────
    public static final String DISPATCH_BOARD = "api/portal/dispatch/board.php";
    /**
     * The dispatch paths share one folder. HISTORY and DETAIL are separate scripts from the live
     * BOARD.
     */
    public static final String DISPATCH_HISTORY = "api/portal/dispatch/history.php";
    public static final String DISPATCH_RELEASE = "api/portal/dispatch/release.php";
    public static final String DISPATCH_CANCEL = "api/portal/dispatch/cancel.php";
    public static final String DISPATCH_DETAIL = "api/portal/dispatch/detail.php";

    // ── Remittances ──────────────────────────────────────────────────────────
    public static final String REMITTANCES = "api/portal/remittances/list.php";

    // ── Trips / conductors / dispatchers / opsstaff ──────────────────────────
    public static final String TRIPS_LIST = "api/portal/trips/list.php";
    /**
     * TRIPS_FORCE_END is the only path in the trips folder besides the list.
     */
    public static final String TRIPS_FORCE_END = "api/portal/trips/forceEnd.php";
    /**
     * Conductors, dispatchers and ops staff each have a folder with list, save and lock scripts.
     * Each group's constants must keep pointing at its own folder.
     */
    public static final String CONDUCTORS_LIST = "api/portal/conductors/list.php";
    public static final String CONDUCTORS_SAVE = "api/portal/conductors/save.php";
    public static final String CONDUCTORS_DELETE = "api/portal/conductors/delete.php";
    public static final String CONDUCTORS_LOCK = "api/portal/conductors/lock.php";
    public static final String DISPATCHERS_LIST = "api/portal/dispatchers/list.php";
    public static final String DISPATCHERS_SAVE = "api/portal/dispatchers/save.php";
    public static final String DISPATCHERS_LOCK = "api/portal/dispatchers/lock.php";
    public static final String OPSSTAFF_LIST = "api/portal/opsstaff/list.php";
    public static final String OPSSTAFF_SAVE = "api/portal/opsstaff/save.php";
    public static final String OPSSTAFF_DELETE = "api/portal/opsstaff/delete.php";
    public static final String OPSSTAFF_LOCK = "api/portal/opsstaff/lock.php";
    /**
     * OPSSTAFF_PERMISSIONS sits in the opsstaff folder and is separate from ADMIN_PERMISSIONS and
     * ADMIN_ROLE_PERMISSIONS under admin.
     */
    public static final String OPSSTAFF_PERMISSIONS = "api/portal/opsstaff/permissions.php";

    // ── Catalog ──────────────────────────────────────────────────────────────
    public static final String CATALOG_BUSES = "api/portal/catalog/buses.php";
    /**
     * The catalog scripts all share api/portal/catalog. ROUTE_STOPS and FARE_MATRIX are distinct
     * files from ROUTES.
     */
    public static final String CATALOG_ROUTES = "api/portal/catalog/routes.php";
    public static final String CATALOG_ROUTE_STOPS = "api/portal/catalog/routeStops.php";
    public static final String CATALOG_FARE_MATRIX = "api/portal/catalog/fareMatrix.php";
    public static final String CATALOG_TERMINALS = "api/portal/catalog/terminals.php";
    public static final String CATALOG_TERMINAL_DISPATCHERS = "api/portal/catalog/terminalDispatchers.php";
    public static final String CATALOG_PASSENGER_TYPES = "api/portal/catalog/passengerTypes.php";
    public static final String CATALOG_DEVICES = "api/portal/catalog/devices.php";

    // ── Admin portal-account management ──────────────────────────────────────
    public static final String PORTAL_ACCOUNTS = "api/portal/admin/portalaccounts/list.php";
    /**
     * The PORTAL_* paths live one level deeper, in admin/portalaccounts. The ADMIN_* paths from
     * ADMIN_ACCOUNTS onward sit directly in admin.
     */
    public static final String PORTAL_CONDUCTORS = "api/portal/admin/portalaccounts/conductors.php";
    public static final String PORTAL_ACCOUNT_SAVE = "api/portal/admin/portalaccounts/save.php";
    public static final String PORTAL_ACCOUNT_DELETE = "api/portal/admin/portalaccounts/delete.php";
    public static final String PORTAL_ACCOUNT_RESET_PASSWORD = "api/portal/admin/portalaccounts/resetPassword.php";
    public static final String PORTAL_CONDUCTOR_ACCESS = "api/portal/admin/portalaccounts/conductorAccess.php";
    /**
     * CONDUCTOR_ACCESS_ALL is a separate script from CONDUCTOR_ACCESS, not a parameter variant of
     * it.
     */
    public static final String PORTAL_CONDUCTOR_ACCESS_ALL = "api/portal/admin/portalaccounts/conductorAccessAll.php";
    public static final String ADMIN_ACCOUNTS = "api/portal/admin/accounts.php";
    public static final String ADMIN_LOCK = "api/portal/admin/lock.php";
    public static final String ADMIN_PERMISSIONS = "api/portal/admin/permissions.php";
    public static final String ADMIN_ROLE_PERMISSIONS = "api/portal/admin/rolePermissions.php";
    public static final String ADMIN_SETTINGS = "api/portal/admin/settings.php";
    public static final String ADMIN_AUDIT = "api/portal/admin/audit.php";

    // ── Attendance, conductor self-service and voids ─────────────────────────
    public static final String DRIVER_CHECK_IN = "api/portal/driverattendance/checkIn.php";
    /**
     * The driver check-in and check-out scripts use the driverattendance folder, while
     * ATTENDANCE_LIST and ATTENDANCE_CLOCK_OUT use attendance, and CONDUCTOR_ATTENDANCE uses
     * conductor.
     */
    public static final String DRIVER_CHECK_OUT = "api/portal/driverattendance/checkOut.php";
    public static final String ATTENDANCE_LIST = "api/portal/attendance/list.php";
    public static final String ATTENDANCE_CLOCK_OUT = "api/portal/attendance/clockOut.php";
    public static final String CONDUCTOR_ME = "api/portal/conductor/me.php";
    public static final String CONDUCTOR_SCHEDULES = "api/portal/conductor/schedules.php";
    public static final String CONDUCTOR_ATTENDANCE = "api/portal/conductor/attendance.php";
    /**
     * The void scripts live in their own cashcount and expenses folders. They are separate from
     * REPORT_CASH_COUNT and REPORT_EXPENSES under reports.
     */
    public static final String CASHCOUNT_VOID = "api/portal/cashcount/void.php";
    public static final String EXPENSES_VOID = "api/portal/expenses/void.php";

    // ── Thermal printing ─────────────────────────────────────────────────────
    public static final String PRINTERS_LIST = "api/portal/printers/list.php";
    /**
     * The printer paths cover list, save, delete and a label script, all in the printers folder.
     */
    public static final String PRINTERS_SAVE = "api/portal/printers/save.php";
    public static final String PRINTERS_DELETE = "api/portal/printers/delete.php";
    public static final String PRINTERS_LABEL = "api/portal/printers/label.php";

    // ── Bus operations ───────────────────────────────────────────────────────
    public static final String BUSOPS_TODAY = "api/portal/busops/today.php";
    /**
     * The bus-operation paths share api/portal/busops. TODAY and LIST are distinct scripts, and
     * SETTINGS lives beside the record, edit and delete scripts.
     */
    public static final String BUSOPS_LIST = "api/portal/busops/list.php";
    public static final String BUSOPS_RECORD = "api/portal/busops/record.php";
    public static final String BUSOPS_EDIT = "api/portal/busops/edit.php";
    public static final String BUSOPS_DELETE = "api/portal/busops/delete.php";
    public static final String BUSOPS_SETTINGS = "api/portal/busops/settings.php";

    // ── Drivers ──────────────────────────────────────────────────────────────
    public static final String DRIVERS_LIST = "api/portal/drivers/list.php";
    /**
     * The drivers folder has list, save and delete scripts.
     */
    public static final String DRIVERS_SAVE = "api/portal/drivers/save.php";
    public static final String DRIVERS_DELETE = "api/portal/drivers/delete.php";

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * constants.
     */
    private Endpoints() {
    }
}
