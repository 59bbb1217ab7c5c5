/*
 * Holds a fixed registry of home-screen tiles and filters it per user permission. Each Module
 * pairs a permission key with its drawable, color and string resource ids, the Activity it opens
 * and the section it sits in. Callers ask visible() for one Group at a time. The answer is built
 * by walking the private ALL array in declaration order and keeping entries whose group matches
 * and whose key TokenStore.has accepts. DASHBOARD is published separately and is never part of
 * that filtered output.
 */
package com.example.perjoda.ui.home;

import android.content.Context;

import com.example.perjoda.R;
import com.example.perjoda.ui.admin.AdminAccountsActivity;
import com.example.perjoda.ui.admin.AuditLogActivity;
import com.example.perjoda.ui.admin.OpsSettingsActivity;
import com.example.perjoda.ui.admin.PortalAccountsActivity;
import com.example.perjoda.ui.admin.RolePermissionsActivity;
import com.example.perjoda.ui.attendance.AttendanceActivity;
import com.example.perjoda.ui.busops.BusOperationsActivity;
import com.example.perjoda.ui.cashcount.CashCountActivity;
import com.example.perjoda.ui.catalog.BusesActivity;
import com.example.perjoda.ui.catalog.DevicesActivity;
import com.example.perjoda.ui.catalog.FareMatrixActivity;
import com.example.perjoda.ui.catalog.PassengerTypesActivity;
import com.example.perjoda.ui.catalog.RouteStopsActivity;
import com.example.perjoda.ui.catalog.RoutesActivity;
import com.example.perjoda.ui.catalog.TerminalDispatchersActivity;
import com.example.perjoda.ui.catalog.TerminalsActivity;
import com.example.perjoda.ui.conductors.ConductorsActivity;
import com.example.perjoda.ui.dashboard.DashboardActivity;
import com.example.perjoda.ui.dispatch.AlertsActivity;
import com.example.perjoda.ui.dispatch.DispatchBoardActivity;
import com.example.perjoda.ui.dispatch.DispatchHistoryActivity;
import com.example.perjoda.ui.dispatchers.DispatchersActivity;
import com.example.perjoda.ui.drivers.DriversActivity;
import com.example.perjoda.ui.expenses.ExpensesActivity;
import com.example.perjoda.ui.fuel.FuelActivity;
import com.example.perjoda.ui.opsstaff.OpsStaffActivity;
import com.example.perjoda.ui.printers.PrintersActivity;
import com.example.perjoda.ui.reports.AnalyticsActivity;
import com.example.perjoda.ui.reports.DailyOpsReportActivity;
import com.example.perjoda.ui.reports.DiscrepancyActivity;
import com.example.perjoda.ui.reports.IncomeMonitoringActivity;
import com.example.perjoda.ui.schedules.BulkScheduleActivity;
import com.example.perjoda.ui.schedules.DayPlannerActivity;
import com.example.perjoda.ui.schedules.FleetReadinessActivity;
import com.example.perjoda.ui.schedules.SchedulesActivity;
import com.example.perjoda.ui.schedules.WeekViewActivity;
import com.example.perjoda.ui.tracking.TrackingActivity;
import com.example.perjoda.ui.trips.TripsActivity;
import com.example.perjoda.util.TokenStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Only a static holder. Its state is the immutable module table, so callers share it without setup
 * or call order.
 */
public final class Modules {

    /**
     * Blocks instantiation because every member is static.
     */
    private Modules() {}

    /** Home-screen section a module belongs to. */
    public enum Group { DISPATCH, LIVE, FLEET, ADMIN, REPORTS }

    /**
     * Immutable description of one tile. All fields are final and assigned once in the
     * constructor.
     */
    public static final class Module {
        /**
         * Several entries reuse the same key. For example, "dispatch.view" backs the dispatch
         * board, dispatch history and alerts, so one granted permission can surface more than one
         * tile.
         */
        public final String key;          // permission code
        /**
         * Drawable resource id, passed as R.drawable.
         */
        public final int icon;
        /**
         * Color resource id from R.color. Different modules may share one, as the dispatch entries
         * do.
         */
        public final int accent;
        /**
         * String resource id for the tile heading. desc below is the matching description string
         * id.
         */
        public final int title;
        public final int desc;
        /**
         * Activity class a caller can open for this module. It is stored as a raw Class, so no
         * type check ties it to Activity.
         */
        public final Class<?> target;
        /**
         * Section the tile belongs to. visible() compares it by identity, which is exact for enum
         * constants.
         */
        public final Group group;

        /**
         * Package-private, so only code in this package can create modules. Outside callers can
         * only read the published ones.
         */
        Module(String key, int icon, int accent, int title, int desc, Class<?> target, Group group) {
            this.key = key; this.icon = icon; this.accent = accent;
            this.title = title; this.desc = desc; this.target = target; this.group = group;
        }
    }

    /**
     * Kept outside ALL, so visible() never returns it even though its group is REPORTS. Any screen
     * that shows the dashboard must reference this constant directly.
     */
    public static final Module DASHBOARD = new Module("dashboard.view", R.drawable.ic_dashboard, R.color.accent_dashboard,
            R.string.module_dashboard, R.string.module_dashboard_desc, DashboardActivity.class, Group.REPORTS);

    /**
     * Listed in the order tiles appear within each section. The blocks run DISPATCH, FLEET, LIVE,
     * ADMIN, REPORTS, which differs from the enum order. That is harmless because visible()
     * filters one group at a time, so only the relative order inside a group matters. Moving an
     * entry changes where its tile shows. Changing its Group moves it to another section.
     */
    private static final Module[] ALL = {

            // ── Dispatch ──
            new Module("dispatch.view", R.drawable.ic_play_circle, R.color.accent_dispatch,
                    R.string.module_dispatch_board, R.string.module_dispatch_board_desc,
                    DispatchBoardActivity.class, Group.DISPATCH),
            new Module("dispatch.view", R.drawable.ic_notes, R.color.accent_dispatch,
                    R.string.module_dispatch_history, R.string.module_dispatch_history_desc,
                    DispatchHistoryActivity.class, Group.DISPATCH),

            // ── Fleet configuration ──
            new Module("routes.view", R.drawable.ic_near_me, R.color.accent_trips,
                    R.string.module_routes, R.string.module_routes_desc,
                    RoutesActivity.class, Group.FLEET),
            new Module("farematrix.view", R.drawable.ic_wallet, R.color.accent_income,
                    R.string.module_fare_matrix, R.string.module_fare_matrix_desc,
                    FareMatrixActivity.class, Group.FLEET),
            new Module("routestops.manage", R.drawable.ic_place, R.color.accent_schedules,
                    R.string.module_route_stops, R.string.module_route_stops_desc,
                    RouteStopsActivity.class, Group.FLEET),
            new Module("terminals.view", R.drawable.ic_flag, R.color.accent_dispatch,
                    R.string.module_terminals, R.string.module_terminals_desc,
                    TerminalsActivity.class, Group.FLEET),
            new Module("buses.view", R.drawable.ic_bus, R.color.accent_busops,
                    R.string.module_buses, R.string.module_buses_desc,
                    BusesActivity.class, Group.FLEET),
            new Module("drivers.view", R.drawable.ic_car, R.color.accent_drivers,
                    R.string.module_drivers, R.string.module_drivers_desc,
                    DriversActivity.class, Group.FLEET),
            new Module("conductors.view", R.drawable.ic_ticket, R.color.accent_conductors,
                    R.string.module_conductors, R.string.module_conductors_desc,
                    ConductorsActivity.class, Group.FLEET),
            new Module("passengertypes.view", R.drawable.ic_person, R.color.accent_remittances,
                    R.string.module_passenger_types, R.string.module_passenger_types_desc,
                    PassengerTypesActivity.class, Group.FLEET),
            new Module("accounts.create.terminal_dispatcher", R.drawable.ic_badge_id, R.color.accent_dispatch,
                    R.string.module_terminal_dispatchers, R.string.module_terminal_dispatchers_desc,
                    TerminalDispatchersActivity.class, Group.FLEET),
            new Module("thermalprinters.view", R.drawable.ic_print, R.color.accent_printers,
                    R.string.module_printers, R.string.module_printers_desc,
                    PrintersActivity.class, Group.FLEET),
            new Module("devices.view", R.drawable.ic_phone, R.color.accent_printers,
                    R.string.module_devices, R.string.module_devices_desc,
                    DevicesActivity.class, Group.FLEET),
            new Module("attendance.view", R.drawable.ic_schedule, R.color.accent_attendance,
                    R.string.module_attendance, R.string.module_attendance_desc,
                    AttendanceActivity.class, Group.FLEET),
            new Module("opsstaff.view", R.drawable.ic_groups, R.color.accent_opsstaff,
                    R.string.module_opsstaff, R.string.module_opsstaff_desc,
                    OpsStaffActivity.class, Group.FLEET),
            new Module("dispatchers.view", R.drawable.ic_badge_id, R.color.accent_dispatch,
                    R.string.module_dispatchers, R.string.module_dispatchers_desc,
                    DispatchersActivity.class, Group.FLEET),

            // ── Live operations ──
            new Module("busops.view", R.drawable.ic_sunrise, R.color.accent_busops,
                    R.string.module_busops, R.string.module_busops_desc,
                    BusOperationsActivity.class, Group.LIVE),
            new Module("tripmonitoring.view", R.drawable.ic_bus, R.color.accent_trips,
                    R.string.module_trips, R.string.module_trips_desc,
                    TripsActivity.class, Group.LIVE),
            new Module("tracking.view", R.drawable.ic_map, R.color.accent_tracking,
                    R.string.module_tracking, R.string.module_tracking_desc,
                    TrackingActivity.class, Group.LIVE),
            new Module("schedules.view", R.drawable.ic_calendar, R.color.accent_schedules,
                    R.string.module_schedules, R.string.module_schedules_desc,
                    SchedulesActivity.class, Group.LIVE),
            new Module("schedules.view", R.drawable.ic_bus, R.color.accent_schedules,
                    R.string.module_fleet_readiness, R.string.module_fleet_readiness_desc,
                    FleetReadinessActivity.class, Group.LIVE),
            new Module("schedules.manage", R.drawable.ic_calendar, R.color.accent_schedules,
                    R.string.module_day_planner, R.string.module_day_planner_desc,
                    DayPlannerActivity.class, Group.LIVE),
            new Module("schedules.view", R.drawable.ic_apps, R.color.accent_schedules,
                    R.string.module_week_view, R.string.module_week_view_desc,
                    WeekViewActivity.class, Group.LIVE),
            new Module("schedules.manage", R.drawable.ic_groups, R.color.accent_schedules,
                    R.string.module_bulk_scheduling, R.string.module_bulk_scheduling_desc,
                    BulkScheduleActivity.class, Group.LIVE),
            new Module("dispatch.view", R.drawable.ic_warning, R.color.accent_discrepancy,
                    R.string.module_alerts, R.string.module_alerts_desc,
                    AlertsActivity.class, Group.LIVE),

            // ── Administration ──
            new Module("portal.accounts.manage", R.drawable.ic_badge_id, R.color.accent_admin,
                    R.string.module_portal_accounts, R.string.module_portal_accounts_desc,
                    PortalAccountsActivity.class, Group.ADMIN),
            new Module("portal.accounts.manage", R.drawable.ic_groups, R.color.accent_admin,
                    R.string.module_admin_accounts, R.string.module_admin_accounts_desc,
                    AdminAccountsActivity.class, Group.ADMIN),
            new Module("portal.accounts.manage", R.drawable.ic_key, R.color.accent_admin,
                    R.string.module_role_permissions, R.string.module_role_permissions_desc,
                    RolePermissionsActivity.class, Group.ADMIN),
            new Module("portal.audit.view", R.drawable.ic_shield, R.color.accent_admin,
                    R.string.module_audit, R.string.module_audit_desc,
                    AuditLogActivity.class, Group.ADMIN),
            new Module("portal.settings.manage", R.drawable.ic_settings, R.color.accent_admin,
                    R.string.module_ops_settings, R.string.module_ops_settings_desc,
                    OpsSettingsActivity.class, Group.ADMIN),

            // ── Reports ──
            new Module("reports.view", R.drawable.ic_trending_up, R.color.accent_income,
                    R.string.module_income_monitoring, R.string.module_income_monitoring_desc,
                    IncomeMonitoringActivity.class, Group.REPORTS),
            new Module("dailyops.view", R.drawable.ic_bar_chart, R.color.accent_reports,
                    R.string.module_daily_ops, R.string.module_daily_ops_desc,
                    DailyOpsReportActivity.class, Group.REPORTS),
            new Module("expensereport.view", R.drawable.ic_receipt, R.color.accent_expenses,
                    R.string.module_expenses, R.string.module_expenses_desc,
                    ExpensesActivity.class, Group.REPORTS),
            new Module("cashcountreport.view", R.drawable.ic_cash, R.color.accent_cashcount,
                    R.string.module_cashcount, R.string.module_cashcount_desc,
                    CashCountActivity.class, Group.REPORTS),
            new Module("fuelenergyreport.view", R.drawable.ic_fuel, R.color.accent_fuel,
                    R.string.module_fuel, R.string.module_fuel_desc,
                    FuelActivity.class, Group.REPORTS),
            new Module("collectiondiscrepancyreport.view", R.drawable.ic_warning, R.color.accent_discrepancy,
                    R.string.module_discrepancy, R.string.module_discrepancy_desc,
                    DiscrepancyActivity.class, Group.REPORTS),
            new Module("analytics.view", R.drawable.ic_bar_chart, R.color.accent_dashboard,
                    R.string.module_analytics, R.string.module_analytics_desc,
                    AnalyticsActivity.class, Group.REPORTS),
    };

    /** The modules in [group] whose permission the user holds, in {@link #ALL} order. */
    public static List<Module> visible(Context ctx, Group group) {
        // A fresh list per call, so callers may sort or edit it without touching ALL or other
        // callers' results.
        List<Module> out = new ArrayList<>();
        // Iterates the array in declaration order, which is the order the returned tiles keep.
        for (Module m : ALL) {
            // The group test runs first, and && short-circuits, so TokenStore.has is consulted
            // only for modules in the requested section. Example: if has accepts only
            // "schedules.view", asking for LIVE yields Schedules, Fleet readiness and Week view,
            // in that order. Day planner and Bulk scheduling need "schedules.manage" and are
            // dropped.
            if (m.group == group && TokenStore.has(ctx, m.key)) out.add(m);
        }
        // Empty, never null, when the user holds no key for the group or the group has no entries.
        // A null group also gives an empty list, since every entry has a non-null group.
        return out;
    }
}
