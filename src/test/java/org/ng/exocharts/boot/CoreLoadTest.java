/*
 * Checks the whole core path in one process. The test compiles the facade source into a temporary
 * folder and zips it with resources and two odd entries. It XOR-encrypts the zip with a repeating
 * key and writes it as core.dat. It then calls the private BootLoader.ingestCoreStreaming through
 * reflection and reads the private maps and count of the object it returns. Those maps feed a
 * MemoryClassLoader, which preloads, loads and runs the facade's main while the context loader and
 * stdout are swapped.
 */
package org.ng.exocharts.boot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The path behind the signature check: decrypt and ingest a core, load it, launch its facade. */
public class CoreLoadTest {

    private static final String FACADE = "org.ng.exocharts.desktop.facade.AppFacadeInjector";
    private static final String FACADE_PATH = FACADE.replace('.', '/');

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * Reads a private field declared on the object's own class, so it cannot find fields inherited
     * from a superclass.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static byte[] read(InputStream in) throws Exception {
        // Try-with-resources on an existing variable closes the stream even when reading fails.
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void stubCoreIsIngestedLoadedAndLaunched() throws Exception {
        Path dir = temp.getRoot().toPath();
        // The source path is relative, so the test must run with the project root as its working
        // directory; a result of 0 means compilation succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
                "stubs/core/" + FACADE_PATH + ".java"));

        byte[] skin = "skin".getBytes(StandardCharsets.UTF_8);
        byte[] icon = "icon".getBytes(StandardCharsets.UTF_8);
        byte[] manifest = "Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(plain)) {
            put(zip, FACADE_PATH + ".class", Files.readAllBytes(dir.resolve(FACADE_PATH + ".class")));
            put(zip, "swing_resources/skin.txt", skin);
            put(zip, "assets/protected/icon.bin", icon);
            put(zip, "META-INF/MANIFEST.MF", manifest);
            // A file outside the known resource folders; the asserts expect it to be dropped.
            put(zip, "outside.txt", skin);
            // A directory entry with no content, which must be counted neither as a class nor as a
            // resource.
            zip.putNextEntry(new ZipEntry("swing_resources/sub/"));
            zip.closeEntry();
            // A .class name holding bytes that are not a class; classCount of 2 shows it is still
            // counted, and preloading must not abort on it.
            put(zip, "org/ng/Broken.class", skin);
        }
        byte[] key = { 0x5A, (byte) 0xC3, 0x17 };
        byte[] encrypted = plain.toByteArray();
        for (int i = 0; i < encrypted.length; i++)
            encrypted[i] ^= key[i % key.length];
        Path core = dir.resolve("core.dat");
        Files.write(core, encrypted);

        Method ingest = BootLoader.class.getDeclaredMethod("ingestCoreStreaming", String.class, byte[].class);
        ingest.setAccessible(true);
        // The null receiver works because the method is static.
        Object repo = ingest.invoke(null, core.toString(), key);
        Map<String, byte[]> classMap = (Map<String, byte[]>) field(repo, "classMap");
        Map<String, byte[]> resourceMap = (Map<String, byte[]>) field(repo, "resourceMap");
        assertEquals(2, field(repo, "classCount"));
        // Three resources remain: skin, icon and manifest.
        assertEquals(3, resourceMap.size());
        assertArrayEquals(skin, resourceMap.get("swing_resources/skin.txt"));
        assertArrayEquals(icon, resourceMap.get("assets/protected/icon.bin"));
        assertArrayEquals(manifest, resourceMap.get("META-INF/MANIFEST.MF"));
        assertNull(resourceMap.get("outside.txt"));

        BootLoader.MemoryClassLoader mcl = new BootLoader.MemoryClassLoader(classMap, resourceMap,
                ClassLoader.getSystemClassLoader());
        mcl.preloadParallel();
        Class<?> facade = mcl.loadClass(FACADE);
        // The facade must be defined by the memory loader itself, not by its parent.
        assertSame(mcl, facade.getClassLoader());
        assertArrayEquals(skin, read(mcl.getResourceAsStream("swing_resources/skin.txt")));
        // A leading slash is accepted and resolves to the same entry.
        assertArrayEquals(icon, read(mcl.getResourceAsStream("/assets/protected/icon.bin")));
        // A name that is not in the core falls back to the parent loader, which finds the JUnit
        // class on the test classpath.
        assertNotNull(mcl.getResourceAsStream(Test.class.getName().replace('.', '/') + ".class"));

        ClassLoader context = Thread.currentThread().getContextClassLoader();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            Thread.currentThread().setContextClassLoader(mcl);
            System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
            // The cast to Object passes the array as the single main argument rather than
            // spreading it as varargs.
            facade.getMethod("main", String[].class).invoke(null, (Object) new String[] { "one", "two" });
        } finally {
            // Restored in finally so that a failing main cannot leave later tests with the wrong
            // stdout or context loader.
            System.setOut(out);
            Thread.currentThread().setContextClassLoader(context);
        }
        String line = captured.toString(StandardCharsets.UTF_8);
        // The facade prints its arguments and its loader's simple class name; the captured text is
        // the failure message.
        assertTrue(line, line.contains("one") && line.contains("two") && line.contains("MemoryClassLoader"));
    }
}
