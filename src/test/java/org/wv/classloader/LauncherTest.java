/*
 * Compiles a three-class application into a temporary folder, moves two of its classes into jars,
 * and launches it in a separate JVM through RunApp or RunAppAppender. The launch tests check that
 * the main class is loaded by MyClassLoader and receives the arguments. They also check that it
 * finds classes from the class directory, the lib jar directory and the jar named under
 * linux.jarfile, and that its standard output and error land in the files named in
 * launch.properties. Two further tests call MyClassLoader.addJarDir and ClassLoaderAppender
 * directly. buildApp runs before each test, so every test gets a fresh layout in its own folder.
 */
package org.wv.classloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Launches a small application, compiled here, through RunApp and RunAppAppender in their own JVMs. */
public class LauncherTest {
    /**
     * Relative paths resolve against the child JVM's working directory, which launch sets to the
     * temporary folder; the jardir "missing" is never created, so a launch succeeds only if an
     * absent directory is tolerated.
     */
    private static final String PROPS = "main=app.Main\njardir=lib;missing\nclassdir=classes\n"
            + "linux.jarfile=os/b.jar\nstdout=out/std.txt\nstderr=out/err.txt\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;

    /** app.Main in classes/, lib.A in lib/a.jar beside lib/notes.txt, os.B in os/b.jar. */
    @Before
    public void buildApp() throws Exception {
        dir = tmp.getRoot();
        write("src/lib/A.java", "package lib; public class A { public String toString() { return \"A\"; } }");
        write("src/os/B.java", "package os; public class B { public String toString() { return \"B\"; } }");
        write("src/app/Main.java", "package app; public class Main { public static void main(String[] args) {"
                + " System.out.println(Main.class.getClassLoader().getClass().getSimpleName() + ' '"
                + " + String.join(\" \", args) + ' ' + new lib.A() + new os.B()); System.err.println(\"err\"); } }");
        // A return of 0 means all sources compiled; Main refers to A and B, so the three are
        // compiled together into classes/.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", path("classes"),
                path("src/lib/A.java"), path("src/os/B.java"), path("src/app/Main.java")));
        jar("lib/a.jar", "lib/A.class");
        jar("os/b.jar", "os/B.class");
        // A non-jar file beside the jar, so scanning lib must pick up only the jar.
        write("lib/notes.txt", "not a jar");
    }

    @Test
    public void runAppLaunchesFromWorkingDirectoryProperties() throws Exception {
        write("launch.properties", PROPS);
        assertLaunched(launch("target/classes", "org.wv.classloader.RunApp"));
    }

    @Test
    public void runAppFallsBackToClasspathProperties() throws Exception {
        write("conf/launch.properties", PROPS);
        // Here the properties are not in the working directory but in conf, which is put on the
        // classpath, so RunApp must find them as a classpath resource.
        assertLaunched(launch("target/classes" + File.pathSeparator + path("conf"), "org.wv.classloader.RunApp"));
    }

    @Test
    public void runAppFailsWithoutProperties() {
        // Runs in this JVM instead of a child, so the lookup uses the test's own working directory
        // and classpath, and construction must fail with this message prefix.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new RunApp(new String[0]));
        assertTrue(e.getMessage().startsWith("couldn't find launch.properties"));
    }

    @Test
    public void runAppAppenderLaunchesThroughSystemClassLoader() throws Exception {
        write("launch.properties", PROPS);
        // java.system.class.loader makes MyClassLoader the system class loader; --add-opens opens
        // java.base's java.net package to unnamed-module code for deep reflection.
        assertLaunched(launch("target/classes", "--add-opens", "java.base/java.net=ALL-UNNAMED",
                "-Djava.system.class.loader=org.wv.classloader.MyClassLoader", "org.wv.classloader.RunAppAppender"));
    }

    @Test
    public void addJarDirAddsOnlyJarChildren() throws Exception {
        // An empty c.jar in a subdirectory; together with notes.txt, this checks that only
        // lib/a.jar itself is added.
        write("lib/sub/c.jar", "");
        MyClassLoader loader = new MyClassLoader();
        loader.addJarDir(new File(dir, "lib"));
        assertArrayEquals(new URL[] { new File(dir, "lib/a.jar").toURI().toURL() }, loader.getURLs());
    }

    @Test
    public void classLoaderAppenderAddsToUrlClassLoadersOnly() throws Exception {
        // With a null parent, app.Main can come only from the directory the appender adds, and
        // being its defining loader proves the addition worked.
        URLClassLoader loader = new URLClassLoader(new URL[0], null);
        new ClassLoaderAppender(loader).addClassDir(new File(dir, "classes"));
        assertEquals(loader, loader.loadClass("app.Main").getClassLoader());
        // A plain ClassLoader subclass is not a URLClassLoader, so adding a directory through it
        // must throw.
        ClassLoaderAppender other = new ClassLoaderAppender(new ClassLoader() {});
        assertThrows(RuntimeException.class, () -> other.addClassDir(new File(dir, "classes")));
    }

    /** Runs java with the classpath, options and main class given, and "one two" as arguments. */
    private Process launch(String classpath, String... optionsAndMain) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", new File(classpath).getAbsolutePath()));
        command.addAll(Arrays.asList(optionsAndMain));
        command.addAll(Arrays.asList("one", "two"));
        // Output and error of the launcher JVM are merged into console.txt, which becomes the
        // failure message when the exit value isn't 0.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "console.txt")).start();
        // Waits at most 60 seconds, so a hung child fails the test instead of blocking it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p;
    }

    private void assertLaunched(Process p) throws Exception {
        assertEquals(read("console.txt"), 0, p.exitValue());
        // Main prints its loader's simple name, the arguments "one two", then A and B's toString,
        // so "AB" proves both jarred classes loaded.
        assertEquals("MyClassLoader one two AB\n", read("out/std.txt"));
        assertEquals("err\n", read("out/err.txt"));
    }

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    private void write(String name, String text) throws Exception {
        // Creates missing parent directories, so nested names such as src/lib/A.java can be
        // written.
        new File(dir, name).getParentFile().mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    /** Moves the compiled class into a new jar, so that it can only be found there. */
    private void jar(String name, String className) throws Exception {
        new File(dir, name).getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, name)))) {
            // The entry name is the class's path under classes, for example lib/A.class, matching
            // its package so that a loader finds it.
            out.putNextEntry(new ZipEntry(className));
            out.write(Files.readAllBytes(new File(dir, "classes/" + className).toPath()));
        }
        // Deleting the compiled class from classes leaves the jar as its only source, so a launch
        // succeeds only if the launcher added the jar.
        new File(dir, "classes/" + className).delete();
    }
}
