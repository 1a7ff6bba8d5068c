/*
 * A URLClassLoader that starts with no URLs and lets callers append jars, folders of jars and
 * class folders through its protected addURL. The no-argument constructor takes the system class
 * loader as parent.
 */
package org.wv.classloader;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class MyClassLoader extends URLClassLoader {

	public MyClassLoader() {
		super(new URL[0]);
	}
	
	public MyClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}
	public void addJarFile(File file) {
		try {
			addURL(file.toURI().toURL());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	public void addJarDir(File dir) {
		// Not recursive: only direct children whose names end in ".jar" are added, and the result
		// array is unused.
		dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				boolean isJar = pathname.getName().endsWith(".jar");
				if(isJar) {
					addJarFile(pathname);
				}
				return isJar;
			}
		});
	}
	public void addClassDir(File dir) {
		try {
			addURL(dir.toURI().toURL());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
}
