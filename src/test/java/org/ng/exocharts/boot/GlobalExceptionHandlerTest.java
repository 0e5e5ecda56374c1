/*
 * Checks that GlobalExceptionHandler throttles repeats while it writes to a captured stderr. The
 * test calls the handler directly, four times with one exception instance and once with a
 * different exception. Only the first two repeats should be logged, as 1/10 and 2/10, and the new
 * exception should start again at 1/10. The previous default handler and stderr are restored
 * afterwards.
 */
package org.ng.exocharts.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class GlobalExceptionHandlerTest {

    private static int occurrences(String text, String part) {
        // Quote makes the text literal, and the -1 limit keeps trailing empty parts so a match at
        // the end still counts: "aXbX" split on X gives 3 parts, so 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void burstIsLoggedThenThrottledPerPlace() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            GlobalExceptionHandler.install();
            // Stderr is redirected after install, and the handler is read back from Thread rather
            // than built directly.
            System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

            // Reusing one instance gives the same stack trace every time, so all four calls count
            // as repeats.
            RuntimeException repeated = new RuntimeException("repeated");
            for (int i = 0; i < 4; i++)
                handler.uncaughtException(Thread.currentThread(), repeated);
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("elsewhere"));
        } finally {
            System.setErr(err);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        String log = captured.toString(StandardCharsets.UTF_8);

        // Three banners in all: two for the repeated exception and one for "elsewhere".
        assertEquals(3, occurrences(log, "CRITICAL ERROR DETECTED"));
        assertEquals(2, occurrences(log, "Count: 1/10"));
        assertEquals(1, occurrences(log, "Count: 2/10"));
        assertEquals(0, occurrences(log, "Count: 3/10"));
        String last = log.substring(log.lastIndexOf("CRITICAL ERROR DETECTED"));
        assertTrue(last.contains("Count: 1/10") && last.contains("Message: elsewhere"));
    }
}
