/*
 * Maps permission key strings to a display group, a short title and a one-line description for the
 * user-management screen. A static initializer fills one private HashMap through put when the
 * class loads, and nothing in this class writes to the map after that. info looks a key up and,
 * for a key absent from the map, builds a fresh Info under "Other" whose title is the key itself
 * and whose description is empty. label returns only the title of that result. GROUPS gives the
 * order of the group names; every group written in the table, plus the fallback "Other", is one of
 * its entries.
 */
package com.example.perjoda.ui.admin;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Human-readable names for the CODED permissions, as Super Admin sees them in
 * the user-management screen.
 *
 * <p>A key with no entry here falls back to the key itself as its title and is
 * grouped under "Other", so it still renders.
 */
final class PermissionLabels {

    /** Display order of the groups in the management lists. */
    static final String[] GROUPS = {
        "Sign-in",
        "Dashboard & income",
        "Scheduling & dispatch",
        "Live operations",
        "Fleet & people",
        "Reports",
        "Administration",
        "Other"
    };

    /** One permission, as the Admin sees it. */
    static final class Info {
        /**
         * One of the GROUPS names, spelled exactly as there; mapped keys use the first seven and
         * unmapped keys always get "Other".
         */
        final String group;
        /**
         * Titles are not unique: all eight sign-in keys share the same title, so only the
         * description tells those rows apart.
         */
        final String title;
        /**
         * Empty string for a key that is not in the map.
         */
        final String description;

        Info(String group, String title, String description) {
            this.group = group;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Keys are matched as exact, case-sensitive strings, so "Income.view" or a key with stray
     * spaces misses its entry and falls back to "Other".
     */
    private static final Map<String, Info> INFO = new HashMap<>();

    /**
     * HashMap.put replaces an existing entry, so if a key is written twice the later line wins
     * silently.
     */
    private static void put(String key, String group, String title, String description) {
        INFO.put(key, new Info(group, title, description));
    }

    static {
        // — Sign-in: does this role get an app at all —
        put("app.staff.access", "Sign-in", "Use the PERJODA app", "Lets Staff accounts sign in to the app.");
        // Each role has its own sign-in key, so adding a role means adding one more line here with
        // its own description.
        put("app.opsstaff.access", "Sign-in", "Use the PERJODA app", "Lets Operations Staff accounts sign in to the app.");
        put("app.opsmanager.access", "Sign-in", "Use the PERJODA app", "Lets Operations Managers sign in to the app.");
        put("app.gm.access", "Sign-in", "Use the PERJODA app", "Lets General Managers sign in to the app.");
        put("app.chairman.access", "Sign-in", "Use the PERJODA app", "Lets the Chairman sign in to the app.");
        put("app.vicechairman.access", "Sign-in", "Use the PERJODA app", "Lets the Vice Chairman sign in to the app.");
        put("app.dispatcher.access", "Sign-in", "Use the PERJODA app", "Lets Dispatchers sign in to the app.");
        put("app.superadmin.access", "Sign-in", "Use the PERJODA app", "Lets Super Admins sign in to the app.");

        // — Dashboard & income —
        put("dashboard.view", "Dashboard & income", "Executive dashboard", "Home screen figures: trips, passengers, income and alerts.");
        // Group strings below must match a GROUPS entry character for character, including the
        // ampersand and spacing.
        put("income.view", "Dashboard & income", "Income summary", "Today, this week and this month income, and income per bus.");

        // — Scheduling & dispatch —
        put("schedules.view", "Scheduling & dispatch", "See staff schedules", "Who drives and conducts which bus on each day.");
        put("schedules.manage", "Scheduling & dispatch", "Plan staff schedules", "Create, reassign and cancel schedules; assign crews from Fleet Readiness.");
        put("dispatch.view", "Scheduling & dispatch", "See the dispatch board", "Today's scheduled buses and whether they have left.");
        put("dispatch.release", "Scheduling & dispatch", "Start first trips", "Set origin and destination and start a bus's first trip of the day.");
        put("dispatch.cancel", "Scheduling & dispatch", "Cancel dispatches", "Undo a dispatch that was started by mistake.");
        put("driverattendance.manage", "Scheduling & dispatch", "Check drivers in", "Mark a scheduled driver as present before dispatch.");
        put("dispatchers.view", "Scheduling & dispatch", "See dispatcher accounts", "The list of dispatchers and their terminals.");
        put("dispatchers.manage", "Scheduling & dispatch", "Manage dispatcher accounts", "Add, edit and lock dispatcher accounts.");

        // — Live operations —
        put("busops.view", "Live operations", "See bus operations", "Daily roll-out board: which buses went out and when.");
        put("busops.record", "Live operations", "Record bus operations", "Log a bus's roll-out, return or breakdown.");
        put("busops.correct", "Live operations", "Correct bus operations", "Fix a wrong entry on the bus operations board.");
        put("tripmonitoring.view", "Live operations", "Monitor trips", "Trips in progress with their conductor, route and tickets.");
        put("tripmonitoring.forceend", "Live operations", "Force-end trips", "End a trip a conductor could not close from the phone.");
        put("tracking.view", "Live operations", "Live bus tracking", "Buses on the map in real time.");
        put("attendance.view", "Live operations", "See attendance", "Who clocked in and out today.");
        put("attendance.manage", "Live operations", "Force clock-outs", "Clock out someone who forgot to.");

        // — Fleet & people —
        put("opsstaff.view", "Fleet & people", "See Operations Staff", "The list of Operations Staff accounts.");
        put("opsstaff.manage", "Fleet & people", "Manage Operations Staff", "Add, edit and lock Operations Staff accounts.");
        put("conductors.view", "Fleet & people", "See conductors", "Conductor list and their details.");
        put("conductors.create", "Fleet & people", "Register conductors", "Add new conductor accounts.");
        put("conductors.edit", "Fleet & people", "Edit conductors", "Change a conductor's details.");
        put("conductors.delete", "Fleet & people", "Delete conductors", "Remove a conductor account.");
        put("conductors.lock", "Fleet & people", "Lock conductors", "Lock or unlock a conductor's sign-in.");
        put("drivers.view", "Fleet & people", "See drivers", "Driver list and their details.");
        put("drivers.create", "Fleet & people", "Add drivers", "Add new drivers.");
        put("drivers.edit", "Fleet & people", "Edit drivers", "Change a driver's details.");
        put("drivers.delete", "Fleet & people", "Delete drivers", "Remove a driver.");
        put("thermalprinters.view", "Fleet & people", "See printers", "Registered ticket printers.");
        put("thermalprinters.create", "Fleet & people", "Register printers", "Add a new ticket printer.");
        put("thermalprinters.edit", "Fleet & people", "Edit printers", "Change a printer's details.");
        put("thermalprinters.delete", "Fleet & people", "Delete printers", "Remove a printer.");
        put("thermalprinters.print", "Fleet & people", "Print printer labels", "Print a printer's QR label.");
        put("routes.view", "Fleet & people", "See routes", "Routes with their origin, destination and fare.");
        put("farematrix.view", "Fleet & people", "See the fare matrix", "Each franchise's fares between its stops.");
        // Keys need not follow a "noun.verb" shape; lookup is by the whole string only.
        put("routestops.manage", "Fleet & people", "See route stops", "Every stop, in running order.");
        put("terminals.view", "Fleet & people", "See terminals", "Terminals and how they board passengers.");
        put("buses.view", "Fleet & people", "See buses", "The fleet: plate, model, capacity and fuel type.");
        put("passengertypes.view", "Fleet & people", "See passenger types", "Fare types and their discounts.");
        // The key contains two dots and an underscore and still matches only when passed exactly
        // as written here.
        put("accounts.create.terminal_dispatcher", "Fleet & people", "Create terminal dispatchers", "Add terminal ticketing accounts, and see them and their terminals.");
        put("devices.view", "Fleet & people", "Device monitoring", "Conductor phones and when each was last seen.");

        // — Reports —
        put("dailyops.view", "Reports", "Daily operations report", "The day's trips, passengers and collections.");
        put("dailyops.manage", "Reports", "Export daily operations", "Download the daily operations report.");
        put("reports.view", "Reports", "Income reports", "Bus income and trip income reports.");
        put("remittances.view", "Reports", "Remittances", "Conductor remittances and their status.");
        put("cashcountreport.view", "Reports", "Cash count report", "Counted cash per conductor.");
        put("cashcount.void", "Reports", "Void cash counts", "Cancel a wrong cash count.");
        put("cashcount.manage", "Reports", "Manage cash counts", "Record and edit cash counts.");
        put("expensereport.view", "Reports", "Expense report", "Recorded expenses.");
        put("expenses.void", "Reports", "Void expenses", "Cancel a wrong expense.");
        put("expenses.manage", "Reports", "Manage expenses", "Record and edit expenses.");
        put("fuelenergyreport.view", "Reports", "Fuel & energy report", "Fuel and charging costs per bus.");
        put("collectiondiscrepancyreport.view", "Reports", "Collection discrepancies", "Gaps between tickets sold and cash remitted.");
        put("analytics.view", "Reports", "Analytics", "Income, expenses, fuel and net per day, against the period before.");

        // — Administration —
        put("portal.accounts.manage", "Administration", "User management", "Lock accounts and change their permissions.");
        put("portal.audit.view", "Administration", "Activity log", "Who changed what, and when.");
        put("portal.settings.manage", "Administration", "Operations settings", "Scheduling switches, cut-off and auto sign-out.");
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private PermissionLabels() {}

    /** The grouping, name and explanation for one permission key. */
    static Info info(String key) {
        // HashMap accepts a null key, so info(null) finds nothing and returns an Info under
        // "Other" whose title is null.
        Info i = INFO.get(key);
        // A mapped key returns the shared instance from the map, which its final fields keep
        // unchanged; an unmapped key gets a new object on each call, so two lookups of the same
        // unknown key are equal in content but not the same object.
        if (i != null) return i;
        // Unknown key: shown under "Other" with the key itself as its title.
        return new Info("Other", key, "");
    }

    /**
     * The plain-English name of a permission. A key with no entry here is
     * returned as it is.
     */
    static String label(Context context, String key) {
        // Example: "income.view" gives "Income summary", while a key such as "x.unknown" comes
        // back unchanged as "x.unknown".
        return info(key).title;
    }
}
