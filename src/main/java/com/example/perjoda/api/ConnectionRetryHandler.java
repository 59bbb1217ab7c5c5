package com.example.perjoda.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Centralized handler for transport-level failures from {@link ApiClient} (the server can't
 * be reached at all, as opposed to an API-level error). Instead of surfacing such a failure
 * right away, a retry session starts:
 * <ul>
 *   <li>the request that started the session is resent up to {@value #MAX_RETRY_ATTEMPTS}
 *       times, {@value #RETRY_DELAY_MS} ms apart; other requests failing meanwhile are
 *       parked;</li>
 *   <li>when a cycle is exhausted, the real requests held so far are given up and the next
 *       cycle only re-probes reachability, after {@value #RETRY_CYCLE_DELAY_MS} ms; after
 *       {@value #MAX_RETRY_CYCLES} cycles the session gives up and the server is marked
 *       unreachable.</li>
 * </ul>
 *
 * <p>"Reached" (the server answered, with any HTTP status) ends the session and resends every
 * parked request with a fresh outcome.
 * <p>
 * Each outcome remembers the session it was created for, so a result from a request of an
 * older session cannot drive a newer one; such a failure is parked instead.
 */
public final class ConnectionRetryHandler {

    /** How many retries before escalating to the next cycle (or giving up, after {@value #MAX_RETRY_CYCLES}). */
    public static final int MAX_RETRY_ATTEMPTS = 3;
    /** How many cycles of {@value #MAX_RETRY_ATTEMPTS} attempts each, before giving up. */
    public static final int MAX_RETRY_CYCLES = 3;
    /**
     * Gap before every attempt within a cycle, including the first attempt of a new session. With
     * the defaults a session waits 2+2+2 s, then 5+2+2 s twice: about 24 s of delays plus request
     * time before giving up.
     */
    public static final long RETRY_DELAY_MS = 2000;
    /** Wait before the first attempt of each later cycle. */
    public static final long RETRY_CYCLE_DELAY_MS = 5000;

    /** Session id for outcomes not tied to any session. */
    private static final int NO_SESSION = -1;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** Notified when the server-unreachable state changes (see {@link #isServerUnreachable()}). */
    public interface Listener {
        void onChange(boolean unreachable);
    }

    /**
     * Reports retry session progress, on the main (UI) thread.
     * {@code cycle}/{@code attempt} are 1-based and bounded by
     * {@code maxCycles}/{@code maxAttempts} respectively.
     */
    public interface StatusListener {
        void onRetrying(int cycle, int maxCycles, int attempt, int maxAttempts);
        /** Retry session ended because the server responded again. */
        void onRecovered();
        /** All {@value #MAX_RETRY_CYCLES} cycles exhausted. */
        void onGaveUp();
    }

    /** A unit of work (typically one outgoing API request) that can be re-attempted. */
    public interface Resendable {
        /** Called to retry this unit of work; must report back whether it reached the server. */
        void resend(Outcome outcome);
        /**
         * Called on the main thread when this work is dropped without having reached the
         * server. Implementations should report the failure to their caller.
         */
        void giveUp();

        /**
         * Whether this instance is a pure reachability probe rather than a real request that
         * still owes its caller a result.
         */
        boolean isProbe();
        /** A probe that stands in for this item in the next cycle. */
        Resendable asProbe();
    }

    /** Reports a single attempt's outcome back from {@link Resendable#resend}. */
    public interface Outcome {
        /** The server answered (any HTTP status). Ends the whole retry session. */
        void reached();
        /**
         * A transport-level failure. {@code replacement} becomes the item driving the next
         * attempt.
         */
        void unreachable(Resendable replacement);
    }

    /**
     * The session fields below are unsynchronized. Every scheduled retry and posted outcome runs
     * on the main thread, which is where they are meant to be touched.
     */
    private static boolean sessionActive = false;
    // Bumped for every new retry session; outcomes remember the id they were created for.
    private static int sessionId;

    private static int cycle;
    private static int retriesDone = 0;
    // The retry driver for the active session.
    private static Resendable current = null;
    /**
     * Real requests that failed while a session ran; probes are never added. All are resent on
     * recovery or given up when a cycle ends.
     */
    private static final List<Resendable> parked = new ArrayList<>();
    // True while a scheduled resend of `current` has not yet reported back.
    private static boolean attemptInFlight = false;
    private static Runnable scheduledRetry = null;

    /**
     * Volatile because isServerUnreachable() may be read from any thread.
     */
    private static volatile boolean serverUnreachable = false;

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<StatusListener> statusListeners = new CopyOnWriteArrayList<>();

    private ConnectionRetryHandler() {}

    // --- Public API surface used by the rest of the app ---------------------------------------

    /**
     * A fresh outcome not tied to any active session - for the initial request that creates one.
     */
    public static Outcome freshOutcome() {
        // isLive is false for this id, so a failure reported through it starts a session or is
        // parked rather than advancing one.
        return outcomeFor(NO_SESSION);
    }

    /** Call after any response that definitely came from the server (any status code). */
    public static void onReached() {
        // Clears the unreachable flag even with no session running, so any server reply after a
        // give-up restores the state.
        if (sessionActive) {
            endSessionReached();
        }
        setServerUnreachable(false);
    }

    /**
     * Clears the unreachable state without ending a retry session.
     */
    public static void reset() {
        setServerUnreachable(false);
    }

    public static boolean isServerUnreachable() {
        return serverUnreachable;
    }

    /** Whether a retry session is currently in progress. */
    public static boolean isRetrying() {
        return sessionActive;
    }

    /**
     * Starts a retry session driven by {@code current}, or parks it if a session is already
     * running. Its {@link Resendable#giveUp()} is called if it is finally dropped.
     */
    public static void onConnectionSuspect(Resendable current) {
        onNetworkFailure(current);
    }

    // --- Internals -----------------------------------------------------------------------------

    private static Outcome outcomeFor(int attachedSessionId) {
        return new Outcome() {
            @Override public void reached() {
                // attemptInFlight stays set, so ending the session does not resend current's
                // request, which has just reached the server. The server did answer, so onReached
                // still ends whatever session is running.
                onReached();
            }

            @Override public void unreachable(Resendable replacement) {
                if (!isLive(attachedSessionId)) {
                    onNetworkFailure(replacement);
                    return;
                }
                attemptInFlight = false;
                current = replacement;
                // With the defaults, failures 1 and 2 of a cycle schedule another attempt; the
                // third moves to the next cycle, or gives up in cycle 3.
                retriesDone++;
                if (retriesDone < MAX_RETRY_ATTEMPTS) scheduleRetry(RETRY_DELAY_MS);
                else if (cycle < MAX_RETRY_CYCLES) startNextCycle();
                else giveUp();
            }
        };
    }

    private static void onNetworkFailure(Resendable reporter) {
        if (sessionActive) {
            // A probe is dropped: it owes no caller a result, and the running session already
            // probes.
            if (!reporter.isProbe()) parked.add(reporter);
            return;
        }
        // Start a new retry session with the reporter as its driver.
        sessionActive = true;
        // Invalidates outcomes handed out by earlier sessions.
        sessionId += 1;
        cycle = 1;
        retriesDone = 0;
        current = reporter;
        scheduleRetry(RETRY_DELAY_MS);
    }

    private static void scheduleRetry(long delayMs) {
        final int attempt = retriesDone + 1;
        // Fired when the attempt is scheduled, not when it runs; attempt is retriesDone + 1, so 1
        // to 3.
        for (StatusListener l : statusListeners) l.onRetrying(cycle, MAX_RETRY_CYCLES, attempt, MAX_RETRY_ATTEMPTS);
        final int scheduledSessionId = sessionId;
        scheduledRetry = () -> {
            // Cleared before resending, so endSessionReached does not try to cancel a retry that
            // has already run.
            scheduledRetry = null;
            attemptInFlight = true;
            current.resend(outcomeFor(scheduledSessionId));
        };
        MAIN_HANDLER.postDelayed(scheduledRetry, delayMs);
    }

    private static void startNextCycle() {
        // Give up the real requests held during the exhausted cycle; the next cycle is driven
        // by a probe only.
        List<Resendable> toGiveUp = new ArrayList<>();
        if (current != null && !current.isProbe()) toGiveUp.add(current);
        toGiveUp.addAll(parked);
        parked.clear();
        current = current.asProbe();
        cycle += 1;
        retriesDone = 0;
        scheduleRetry(RETRY_CYCLE_DELAY_MS);
        // Callers are told only after the new cycle's state is set up, so a giveUp() that calls
        // back into this class sees a consistent session.
        for (Resendable r : toGiveUp) r.giveUp();
    }

    private static boolean isLive(int attachedSessionId) {
        return sessionActive && attachedSessionId == sessionId;
    }

    private static void endSessionReached() {
        sessionActive = false;
        if (scheduledRetry != null) {
            // Cancelled so that no further attempt or probe goes out after recovery.
            MAIN_HANDLER.removeCallbacks(scheduledRetry);
            scheduledRetry = null;
        }
        // If current's own attempt is still in flight, its callback will deliver the result;
        // otherwise a real request in current is resent along with the parked ones.
        List<Resendable> toResend = new ArrayList<>();
        if (!attemptInFlight && current != null && !current.isProbe()) toResend.add(current);
        toResend.addAll(parked);
        parked.clear();
        current = null;
        attemptInFlight = false;
        for (StatusListener l : statusListeners) l.onRecovered();
        for (Resendable r : toResend) {
            // Each resent item gets a fresh outcome; if it fails again, it starts a new session or
            // joins one.
            r.resend(freshOutcome());
        }
    }

    private static void giveUp() {
        sessionActive = false;
        List<Resendable> toGiveUp = new ArrayList<>();
        if (current != null && !current.isProbe()) toGiveUp.add(current);
        toGiveUp.addAll(parked);
        parked.clear();
        current = null;
        attemptInFlight = false;
        // Set before the giveUp() callbacks, so callers see isServerUnreachable() as true when
        // their error arrives.
        setServerUnreachable(true);
        for (StatusListener l : statusListeners) l.onGaveUp();
        for (Resendable r : toGiveUp) r.giveUp();
    }

    private static void setServerUnreachable(boolean newValue) {
        // Listeners hear only real changes; repeated onReached calls stay silent.
        if (serverUnreachable == newValue) return;
        serverUnreachable = newValue;
        for (Listener l : listeners) l.onChange(newValue);
    }

    // --- Listener registration -----------------------------------------------------------------

    /** Register to react to unreachable-state changes. Call {@link #removeListener} to detach. */
    public static void addListener(Listener l) { listeners.add(l); }
    public static void removeListener(Listener l) { listeners.remove(l); }
    /**
     * Register to react to retry-session progress updates. Call {@link #removeStatusListener}
     * to detach.
     */
    public static void addStatusListener(StatusListener l) { statusListeners.add(l); }
    public static void removeStatusListener(StatusListener l) { statusListeners.remove(l); }
}
