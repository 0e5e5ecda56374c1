package org.ng.exocharts.boot;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Global Exception Handler to prevent log flooding.
 * Capabilities:
 * - Burst Allowance (Logs first N occurrences).
 * - Hard Cap (Max N logs per error type, then Kill Switch).
 * - Throttle Window (Periodic reporting).
 * - Kill Switch (Silently drops excessive errors).
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    // HARDCODED CONFIGURATION
    private static final int BURST_THRESHOLD = 2; // Log first N times immediately
    private static final int HARD_CAP = 10; // Stop logging after N occurrences
    private static final long THROTTLE_MS = 5000; // Max 1 log per 5000ms after burst

    // Thread-safe map to track error states
    private static class ErrorContext {
        final AtomicLong count = new AtomicLong(0);
        volatile long lastLogTime = 0;
    }

    private static final ConcurrentHashMap<String, ErrorContext> errorStates = new ConcurrentHashMap<>();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            String key = e.getClass().getName();
            StackTraceElement[] trace = e.getStackTrace();
            if (trace != null && trace.length > 0) {
                key += " @ " + trace[0].toString();
            }

            ErrorContext ctx = errorStates.computeIfAbsent(key, k -> new ErrorContext());

            long currentCount = ctx.count.incrementAndGet();

            // 1. KILL SWITCH
            // If we exceed hard cap, we stop logging entirely.
            // We still increment the count so we know how bad it is if we ever inspect
            // memory.
            if (currentCount > HARD_CAP) {
                return; // Silent drop
            }

            long now = System.currentTimeMillis();

            // 2. THROTTLE
            // If we are past the burst threshold, check if we can log.
            if (currentCount > BURST_THRESHOLD) {
                if (now - ctx.lastLogTime < THROTTLE_MS) {
                    return; // Throttled drop
                }
            }

            // Log
            logError(t, e, currentCount, key);

            // Update Last Log Time
            ctx.lastLogTime = now;

        } catch (Throwable internalError) {
            // Failsafe: If our handler crashes, we print the internal error, but NOT
            // recursively.
            internalError.printStackTrace();
        }
    }

    private void logError(Thread t, Throwable e, long count, String key) {
        System.err.println("\n[GlobalExceptionHandler] ---------------------------------------");
        System.err.println("CRITICAL ERROR DETECTED (Count: " + count + "/" + HARD_CAP + ")");
        if (count == HARD_CAP) {
            System.err.println("!!! FINAL WARNING: Future errors of this type will be MUTED !!!");
        }

        System.err.println("Thread: " + t.getName());
        System.err.println("Type: " + key);
        System.err.println("Message: " + e.getMessage());

        StackTraceElement[] trace = e.getStackTrace();
        if (trace != null) {
            for (int i = 0; i < Math.min(trace.length, 10); i++) {
                System.err.println("\tat " + trace[i]);
            }
            if (trace.length > 10) {
                System.err.println("\t... (" + (trace.length - 10) + " more)");
            }
        }
        System.err.println("----------------------------------------------------------------\n");
    }

    public static void install() {
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());
        System.out.println("Global Exception Circuit Breaker installed (Burst=" + BURST_THRESHOLD + ", Cap="
                + HARD_CAP + ").");
    }
}
