package org.ng.exocharts.boot;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureClassLoader;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * High-performance bootstrap loader for Exocharts.
 * 
 * Optimizations:
 * - Parallel class pre-definition (uses all CPU cores)
 * - Streaming decryption with large buffers
 */
public class BootLoader {

    private static final String[] SECURE_PATHS = { "swing_resources/", "assets/protected/", "META-INF/" };
    private static Frame splashFrame;

    private static void showSplash() {
        try {
            splashFrame = new Frame();
            splashFrame.setUndecorated(true);
            splashFrame.setSize(340, 90);
            splashFrame.setBackground(new Color(30, 30, 34));
            splashFrame.setLocationRelativeTo(null);
            splashFrame.setAlwaysOnTop(true);

            java.awt.Canvas canvas = new java.awt.Canvas() {
                @Override
                public void paint(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g2.setColor(new Color(210, 210, 215));
                    g2.setFont(new Font("SansSerif", Font.PLAIN, 15));
                    FontMetrics fm = g2.getFontMetrics();
                    String text = "Exocharts loading\u2026";
                    int x = (getWidth() - fm.stringWidth(text)) / 2;
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                    g2.drawString(text, x, y);
                }
            };
            canvas.setBackground(new Color(30, 30, 34));
            splashFrame.add(canvas);
            splashFrame.setVisible(true);
        } catch (Exception e) {
            System.err.println("[Boot] Splash display failed: " + e.getMessage());
        }
    }

    public static void disposeSplash() {
        if (splashFrame != null) {
            splashFrame.setVisible(false);
            splashFrame.dispose();
            splashFrame = null;
        }
    }

    public static void main(String[] args) {
        GlobalExceptionHandler.install();

        try {
            if (Thread.getDefaultUncaughtExceptionHandler() == null)
                Thread.setDefaultUncaughtExceptionHandler((t, error) -> {
                    // Late-chance failure logger
                    System.err.println("\n[CRITICAL FAILURE] Uncaught Exception in thread '" + t.getName() + "'");
                    error.printStackTrace();
                    Runtime.getRuntime().halt(1);
                });

            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                System.out.println("[System] JVM Shutting down.");
            }));
        } catch (Exception e) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }

        try {
            long tStart = System.currentTimeMillis();
            System.out.println(
                    "[Boot] Initializing Exocharts v9.1 (Multi-core, FFM, SIMD, GraalVM)...");

            showSplash();
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line = reader.readLine();
            if (line == null)
                die("101");
            startWatchdog();

            String[] sections = line.split("\\|\\|");
            if (sections.length != 2)
                die("102");
            if (!verifySignature(sections[0], sections[1]))
                die("103");

            String[] data = sections[0].split("\\|");
            long timestamp = Long.parseLong(data[0]);
            if (Math.abs(System.currentTimeMillis() - timestamp) > 30000)
                die("104");

            // Host must provide the decryption key in data[2]
            long tIngest = System.nanoTime();
            byte[] key = java.util.Base64.getDecoder().decode(data[2]);

            ClassRepository repo = ingestCoreStreaming("lib/core.dat", key);
            java.util.Arrays.fill(key, (byte) 0);

            long tMap = System.nanoTime();
            System.out.println("[Boot] Indexed " + repo.classCount + " classes in " + (tMap - tIngest) / 1_000_000
                    + "ms");

            MemoryClassLoader mcl = new MemoryClassLoader(repo.classMap, repo.resourceMap,
                    ClassLoader.getSystemClassLoader());

            // Parallel preload (link) of all classes
            mcl.preloadParallel();

            long tLoad = System.nanoTime();
            System.out.println("[Boot] Linked all classes in " + (tLoad - tMap) / 1_000_000 + "ms");
            System.out.println("[Boot] Total Overhead: " + (System.currentTimeMillis() - tStart) + "ms");

            // Launch Generic Host Facade
            Thread.currentThread().setContextClassLoader(mcl);

            Class<?> mainClass = mcl.loadClass("org.ng.exocharts.desktop.facade.AppFacadeInjector");

            Method m = mainClass.getMethod("main", String[].class);

            repo.classMap.clear();
            System.gc();

            m.invoke(null, (Object) args);

            EventQueue.invokeLater(BootLoader::disposeSplash);

        } catch (Throwable e) {
            disposeSplash();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            System.exit(99);
        }
    }

    private static final class ClassRepository {
        final Map<String, byte[]> classMap, resourceMap;
        final int classCount;

        ClassRepository(Map<String, byte[]> c, Map<String, byte[]> r, int count) {
            classMap = c;
            resourceMap = r;
            classCount = count;
        }
    }

    private static ClassRepository ingestCoreStreaming(String path, byte[] key) throws IOException {
        // Use ConcurrentHashMap since the class map is read by the parallel preload
        Map<String, byte[]> classMap = new java.util.concurrent.ConcurrentHashMap<>(4096);
        Map<String, byte[]> resMap = new java.util.concurrent.ConcurrentHashMap<>(128);

        byte[] buffer = new byte[32768];
        int count = 0;

        // XOR-decrypted ZIP stream
        try (java.io.FileInputStream fis = new java.io.FileInputStream(path);
                java.io.BufferedInputStream bis = new java.io.BufferedInputStream(fis, 65536);
                XorInputStream xis = new XorInputStream(bis, key);
                java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(xis)) {

            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory())
                    continue;

                String name = entry.getName();
                boolean isClass = name.endsWith(".class");

                // Fast Resource Filtering
                if (!isClass) {
                    boolean safe = false;
                    for (String p : SECURE_PATHS) {
                        if (name.startsWith(p)) {
                            safe = true;
                            break;
                        }
                    }
                    if (!safe)
                        continue;
                }

                // Read Entry
                int size = (int) entry.getSize();
                ByteArrayOutputStream bos = (size > 0) ? new ByteArrayOutputStream(size)
                        : new ByteArrayOutputStream(4096);
                int len;
                while ((len = zis.read(buffer)) != -1)
                    bos.write(buffer, 0, len);
                byte[] data = bos.toByteArray();

                if (isClass) {
                    String className = name.substring(0, name.length() - 6).replace('/', '.');
                    classMap.put(className, data);
                    count++;
                } else {
                    if (name.startsWith("/"))
                        name = name.substring(1);
                    resMap.put(name, data);
                }
            }
        }
        return new ClassRepository(classMap, resMap, count);
    }

    private static class XorInputStream extends java.io.FilterInputStream {
        private final byte[] key;
        private int pos = 0;

        protected XorInputStream(InputStream in, byte[] key) {
            super(in);
            this.key = key;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            return (b == -1) ? -1 : (b ^ key[pos++ % key.length]) & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int count = super.read(b, off, len);
            if (count == -1)
                return -1;
            for (int i = 0; i < count; i++) {
                b[off + i] = (byte) (b[off + i] ^ key[(pos + i) % key.length]);
            }
            pos += count;
            return count;
        }
    }

    static class MemoryClassLoader extends SecureClassLoader {
        static {
            ClassLoader.registerAsParallelCapable();
        }

        private final Map<String, byte[]> classMap, resourceMap;

        public MemoryClassLoader(Map<String, byte[]> cMap, Map<String, byte[]> rMap, ClassLoader parent) {
            super(parent);
            this.classMap = cMap;
            this.resourceMap = rMap;
        }

        public void preloadParallel() {
            classMap.keySet().parallelStream().forEach(name -> {
                try {
                    loadClass(name);
                } catch (Throwable e) {
                    System.err.println("[Boot] Preload of " + name + " failed: " + e);
                }
            });
        }

        public void clearCache() {
            // No-op
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] bytes = classMap.get(name);
            if (bytes != null)
                return defineClass(name, bytes, 0, bytes.length);
            throw new ClassNotFoundException(name);
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            if (name.startsWith("/"))
                name = name.substring(1);
            byte[] data = resourceMap.get(name);
            return (data != null) ? new ByteArrayInputStream(data) : super.getResourceAsStream(name);
        }
    }

    private static void startWatchdog() {
        Thread watchdog = new Thread(() -> {
            try {
                while (System.in.read() != -1) {
                    Thread.sleep(1000);
                }
            } catch (Exception ignored) {
            }
            Runtime.getRuntime().halt(1);
        });
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private static boolean verifySignature(String data, String sig) throws Exception {
        byte[] keyBytes = java.util.Base64.getDecoder().decode(BootSecrets.PUBLIC_KEY_B64);
        java.security.spec.X509EncodedKeySpec spec = new java.security.spec.X509EncodedKeySpec(keyBytes);
        java.security.KeyFactory kf = java.security.KeyFactory.getInstance("RSA");
        java.security.PublicKey publicKey = kf.generatePublic(spec);
        java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
        rsa.initVerify(publicKey);
        rsa.update(data.getBytes(StandardCharsets.UTF_8));
        return rsa.verify(java.util.Base64.getDecoder().decode(sig));
    }

    private static void die(String code) {
        disposeSplash();
        System.err.println("SecExit: " + code);
        System.exit(1);
    }
}
