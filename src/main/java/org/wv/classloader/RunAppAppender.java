/*
 * Starts an application much like RunApp, reading launch.properties from the working directory or
 * else through the context class loader. Instead of creating a new loader, it appends the
 * configured jar folders, jar files and class folders to the current thread's context class loader
 * through ClassLoaderAppender. It then loads the main class from that same loader and invokes its
 * main. This only works when the context loader is a URLClassLoader whose addURL can be opened.
 * Otherwise the RuntimeException from ClassLoaderAppender ends up in the error dialog.
 */
package org.wv.classloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.UIManager;

public class RunAppAppender {
    private String mainClass;
    private String[] args;
    public RunAppAppender(String[] args) throws IOException {
        this.args = args;
        
        String propsFileName = "launch.properties";
        Properties props = new Properties();
        InputStream in = null;
        try {
            File propsFile = new File(propsFileName);
            if(propsFile.exists()) {
                in = new FileInputStream(propsFile);
            } else {
                in = Thread.currentThread().getContextClassLoader().getResourceAsStream(propsFileName);
            }
            if(in == null) {
                throw new RuntimeException("couldn't find launch.properties in either workdir or launch.jar");
            }
            props.load(in);
        } finally {
            if(in != null) {
                in.close();
            }
        }
        
        // Wraps the same context loader that may have supplied launch.properties, so added paths
        // extend that loader's search path.
        ClassLoaderAppender appender = new ClassLoaderAppender(Thread.currentThread().getContextClassLoader());
        
        String osName = System.getProperty("os.name");
        // "Linux" becomes "linux", so "linux.jarfile" is read; other OS names are used unchanged
        // as the key prefix.
        if(osName.startsWith("Windows")) {
            osName = "windows";
        } else if(osName.startsWith("Linux")) {
            osName = "linux";
        } else if(osName.startsWith("Unix")) {
            osName = "unix";
        }

        String jarDirs = props.getProperty("jardir");
        String osJarDirs = props.getProperty(osName + ".jardir");
        // Generic values are added before OS-specific ones in each group, and the groups go in
        // order: jar folders, jar files, class folders.
        add(appender, "addJarDir", jarDirs);
        add(appender, "addJarDir", osJarDirs);
        
        String jarFiles = props.getProperty("jarfile");
        String osJarFiles = props.getProperty(osName + ".jarfile");
        add(appender, "addJarFile", jarFiles);
        add(appender, "addJarFile", osJarFiles);
        
        String classDirs = props.getProperty("classdir");
        String osClassDirs = props.getProperty(osName + ".classdir");
        add(appender, "addClassDir", classDirs);
        add(appender, "addClassDir", osClassDirs);
        
        mainClass = props.getProperty("main");

        String stdout = props.getProperty("stdout");
        if(stdout != null) {
            File stdoutF = new File(stdout);
            File stdoutFP = stdoutF.getParentFile();
            if(stdoutFP != null && !stdoutFP.exists()) {
                stdoutFP.mkdirs();
            }
            // Redirection happens after the classpath is built, so earlier printed errors still go
            // to the console.
            System.setOut(new PrintStream(new FileOutputStream(stdoutF)));
        }
        String stderr = props.getProperty("stderr");
        if(stderr != null) {
            File stderrF = new File(stderr);
            File stderrFP = stderrF.getParentFile();
            if(stderrFP != null && !stderrFP.exists()) {
                stderrFP.mkdirs();
            }
            System.setErr(new PrintStream(new FileOutputStream(stderrF)));
        }
    }
    private void add(ClassLoaderAppender appender, String methodName, String value) {
        try {
            if(value == null || value.length() == 0) {
                return;
            }
            // Values are separated by ";" and each path that exists is passed to the named
            // ClassLoaderAppender method.
            String[] values = value.split(";");
            if(values.length == 0) {
                return;
            }
            // The appender is created directly as a ClassLoaderAppender, so getDeclaredMethod
            // finds its own public add methods here.
            Method method = appender.getClass().getDeclaredMethod(methodName, File.class);
            for(String v : values) {
                File f = new File(v);
                if(f.exists()) {
                    method.invoke(appender, f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	protected void run() throws Exception {
		// Loading goes through the context loader, which now holds the appended URLs.
		Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(this.mainClass);
		// args is wrapped in Object[] so the whole array becomes main's single parameter.
		clazz.getMethod("main", String[].class).invoke(null, new Object[] { this.args });
		// launch args are useless from now on
		mainClass = null;
		args = null;
	}

	/**
	 * Exceptions are caught and shown; only Errors leave main.
	 */
	public static void main(String[] args) throws Exception {
		try {
			new RunAppAppender(args).run();
		} catch (Exception e) {
			//set swing style
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e1) {
			}
			// Shows any failure with the fixed "Start Error" message and the stack trace under
			// More.
			ErrorDialog.showDialog(e, "Start Error");
		}
	}
}
