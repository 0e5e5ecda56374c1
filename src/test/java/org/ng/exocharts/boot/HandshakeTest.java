/*
 * Runs BootLoader.main in a child JVM with the test classpath and checks its exit code and
 * "SecExit" output for different stdin lines. The input grows step by step: no line, a bare
 * "timestamp|dev|nonce" line, then that line with a 256-byte or a 10-byte Base64 block after "||".
 * Only the last case gets past the early refusals: its failure goes to GlobalExceptionHandler,
 * which exits with 99.
 */
package org.ng.exocharts.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.junit.Test;

public class HandshakeTest {

    /** Runs BootLoader.main in a child JVM; writes the line (if any) and holds stdin open until it exits with the given code. */
    private static String boot(String line, int exit) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Headless mode keeps the child from needing a display.
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), BootLoader.class.getName())
                .redirectErrorStream(true).start();
        OutputStream stdin = p.getOutputStream();
        if (line == null) {
            stdin.close();
        } else {
            stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        }
        // readAllBytes returns only when the child closes its output, normally at exit, so stdin
        // stays open until then.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // On a wrong exit code the child's output is shown as the message.
        assertEquals(out, exit, p.waitFor());
        if (line != null)
            stdin.close();
        return out;
    }

    private static String b64Random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    @Test
    public void handshakeIsRefusedBeforeTheCore() throws Exception {
        // A fresh 16-byte random part for each run; the same prefix is reused by every later case.
        String data = System.currentTimeMillis() + "|dev|" + b64Random(16);

        // With stdin closed at once, no line can be read and the child reports 101.
        assertTrue(boot(null, 1).contains("SecExit: 101"));
        assertTrue(boot(data, 1).contains("SecExit: 102"));
        assertTrue(boot(data + "||" + b64Random(256), 1).contains("SecExit: 103"));
        // a failure in the boot block is logged by GlobalExceptionHandler and exits 99, running the shutdown hook
        String out = boot(data + "||" + b64Random(10), 99);
        assertTrue(out, out.contains("CRITICAL ERROR DETECTED (Count: 1/10)") && out.contains("[System] JVM Shutting down."));
    }
}
