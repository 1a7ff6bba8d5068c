/*
 * Adds jars, folders of jars and class folders to an existing class loader by calling the
 * protected URLClassLoader.addURL on it through reflection. The constructor finds and opens addURL
 * once. Each add method turns a File into a URL and passes it to addURL. The target loader must be
 * a URLClassLoader at run time, or the reflective call fails and is rethrown as a
 * RuntimeException.
 */
package org.wv.classloader;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoaderAppender {
    private ClassLoader loader;
    private Method methodAddURL;
    public ClassLoaderAppender(ClassLoader loader) {
        this.loader = loader;
        /*
         * Method#setAccessible(boolean flag)
         * 该flag决定是否屏蔽反射的Java语言的访问权限检查(boolean check) 
         * 
         * 默认为false,这种情况下只能用该Method对象来访问用public修饰的方法
         * 将flag设置为true可以让反射同时访问protected和private修饰的方法,这样访问权限就放大了(但是如果实际的classloader对象所处的类是在不另外设置运行时权限的情况下是不能被放大访问权限的)
         */
        try {
            methodAddURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            // Without this the protected addURL cannot be invoked from outside URLClassLoader.
            methodAddURL.setAccessible(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public void addJarFile(File file) {
        try {
            // A bad URL is only printed and the file is skipped, so callers get no signal.
            addURL(file.toURI().toURL());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
    public void addJarDir(File dir) {
        // listFiles is used only for its filter's side effect and the returned array is dropped.
        // Only direct children ending in ".jar" are added. If dir is not a directory, nothing is
        // added.
        dir.listFiles(new FileFilter(){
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
    
    protected void addURL(URL url) {
        try {
            methodAddURL.invoke(loader, url);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
