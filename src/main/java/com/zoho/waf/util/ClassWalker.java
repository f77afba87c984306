package com.zoho.waf.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.StringUtils;

/**
 * ClassWalker to trace through package using jar to find the classes inside the packages.
 */
public class ClassWalker implements Iterator<Class>, AutoCloseable {

    private final String whiteListPackage;
    private final JarFile jarFile;
    private final Enumeration<JarEntry> entry;


    /**
     * Constructor
     *
     * @throws IOException Exception if the jar cannot be opened
     */
    public ClassWalker() throws IOException {
        // A null package means every class entry in the jar is returned.
        this(null,ownJarLocation());
    }

    private static String ownJarLocation() throws IOException {
        try {
            // Locates the jar holding this class. If that location is a directory, JarFile fails
            // with IOException.
            return new File(ClassWalker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }


    /**
     * Constructor
     *
     * @param whiteListPkg Java package
     * @param jarFileLoc Jar location
     * @throws IOException Exception if Jar location is wrong
     */
    public ClassWalker(String whiteListPkg,String jarFileLoc) throws IOException {
        // jar entry names always use '/' as separator
        whiteListPackage = StringUtils.replaceChars(whiteListPkg, '.', '/');
        jarFile = new JarFile(jarFileLoc);
        entry = jarFile.entries();
    }

    @Override
    public boolean hasNext() {
        return entry.hasMoreElements();
    }

    @Override
    public Class<?> next() {
        JarEntry je = entry.nextElement();
        final String name = je.getName();
        // This is a plain string prefix, so "com/a" also matches "com/ab/...".
        if ((whiteListPackage != null && !name.startsWith(whiteListPackage)) || !name.endsWith(".class")) {
            return null;
        }

        final String className = getClassName(name);

        try {
            // initialize=false loads the class without running its static initializers.
            return Class.forName(className, false, ClassWalker.class.getClassLoader());
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        }
    }

    @Override
    public void close() {
        IOUtil.closeSilently(jarFile);
    }

    /**
     * Replace file name into package path
     *
     * @param fileName File Name
     * @return Java class name
     */
    public static String getClassName(String fileName) {
        // "com/x/Foo.class" becomes "com.x.Foo". Nested classes keep '$', which forName accepts.
        return StringUtils.replaceEach(fileName, new String[]{".class", "/"}, new String[]{"", "."});
    }


}
