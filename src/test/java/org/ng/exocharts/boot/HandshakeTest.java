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

    /** Runs BootLoader.main in a child JVM; writes the line (if any) and holds stdin open until it exits; every refusal exits 1. */
    private static String boot(String line) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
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
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 1, p.waitFor());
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
        String data = System.currentTimeMillis() + "|dev|" + b64Random(16);

        assertTrue(boot(null).contains("SecExit: 101"));
        assertTrue(boot(data).contains("SecExit: 102"));
        assertTrue(boot(data + "||" + b64Random(256)).contains("SecExit: 103"));
        assertTrue(boot(data + "||" + b64Random(10)).contains("[CRITICAL FAILURE]"));
    }
}
