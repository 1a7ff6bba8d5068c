/*
 * Launches an application from launch.properties, read from the working directory or else through
 * the context class loader. It builds a fresh MyClassLoader from the jardir, jarfile and classdir
 * entries, each in a generic and an OS-prefixed form. It can also send stdout and stderr to files.
 * run() then sets that loader as the thread context loader, loads the configured main class and
 * calls its main with the original arguments. Any failure during startup is shown in an
 * ErrorDialog.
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

public class RunApp {
	private String mainClass;
	private String[] args;
	private MyClassLoader loader;

	public RunApp(String[] args) throws IOException {
		this.args = args;

		// 1 读取配置文件
		String propsFileName = "launch.properties";
		Properties props = new Properties();
		InputStream in = null;
		try {
			File propsFile = new File(propsFileName);
			if (propsFile.exists()) {
				in = new FileInputStream(propsFile);
			} else {
				in = Thread.currentThread().getContextClassLoader().getResourceAsStream(propsFileName);
			}
			if(in == null) {
				throw new RuntimeException("couldn't find launch.properties in either workdir or launch.jar");
			}
			props.load(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}

		String osName = System.getProperty("os.name");
		// Maps the OS name to a key prefix, so "Windows 10" reads "windows.jardir". Names matching
		// none of the three prefixes are used verbatim.
		if(osName.startsWith("Windows")) {
			osName = "windows";
		} else if(osName.startsWith("Linux")) {
			osName = "linux";
		} else if(osName.startsWith("Unix")) {
			osName = "unix";
		}
		
		// 2 装载classloader
		loader = new MyClassLoader();

		String jarDirs = props.getProperty("jardir");
		String osJarDirs = props.getProperty(osName + ".jardir");
		// Generic entries go in before OS-specific ones, and jar folders, jar files and class
		// folders go in that order. This sets the URL search order.
		add(loader, "addJarDir", jarDirs);
		add(loader, "addJarDir", osJarDirs);

		String jarFiles = props.getProperty("jarfile");
		String osJarFiles = props.getProperty(osName + ".jarfile");
		add(loader, "addJarFile", jarFiles);
		add(loader, "addJarFile", osJarFiles);

		String classDirs = props.getProperty("classdir");
		String osClassDirs = props.getProperty(osName + ".classdir");
		add(loader, "addClassDir", classDirs);
		add(loader, "addClassDir", osClassDirs);

		mainClass = props.getProperty("main");

		// 3 窗口输出重定向
		String stdout = props.getProperty("stdout");
		if (stdout != null) {
			File stdoutF = new File(stdout);
			File stdoutFP = stdoutF.getParentFile();
			if (stdoutFP != null && !stdoutFP.exists()) {
				stdoutFP.mkdirs();
			}
			// FileOutputStream truncates any existing log file on each launch.
			System.setOut(new PrintStream(new FileOutputStream(stdoutF)));
		}
		String stderr = props.getProperty("stderr");
		if (stderr != null) {
			File stderrF = new File(stderr);
			File stderrFP = stderrF.getParentFile();
			if (stderrFP != null && !stderrFP.exists()) {
				stderrFP.mkdirs();
			}
			System.setErr(new PrintStream(new FileOutputStream(stderrF)));
		}
	}
	
	private void add(MyClassLoader loader, String methodName, String value) {
		try {
			if (value == null || value.length() == 0) {
				return;
			}
			// A value such as "lib;ext" gives two paths. Paths that do not exist are skipped
			// silently.
			String[] values = value.split(";");
			if (values.length == 0) {
				return;
			}
			// The method is looked up by name; a wrong name, like any other failure here, is only
			// printed.
			Method method = MyClassLoader.class.getDeclaredMethod(methodName, File.class);
			for (String v : values) {
				File f = new File(v);
				if (f.exists()) {
					method.invoke(loader, f);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() throws Exception {
		// Code in the launched application that uses the context class loader sees the same jars.
		Thread.currentThread().setContextClassLoader(loader);
		Class<?> clazz = loader.loadClass(this.mainClass);
		// main is static, so the receiver is null. args is wrapped in Object[] so the String array
		// is passed as one parameter rather than spread as varargs.
		clazz.getMethod("main", String[].class).invoke(null, new Object[] { this.args });
		// loader and launch args are useless from now on
		loader = null;
		mainClass = null;
		args = null;
	}
	public static void main(String[] args) {
		try {
			new RunApp(args).run();
		} catch (Exception e) {
			// 设置swing属性，不用设置也一样可以完成功能
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e1) {
			}
			// Exceptions from the constructor or from run reach here. Those thrown by the
			// application's main arrive wrapped in InvocationTargetException.
			ErrorDialog.showDialog(e, "Start Error");
		}
	}
}
