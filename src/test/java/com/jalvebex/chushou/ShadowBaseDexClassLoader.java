package com.jalvebex.chushou;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's dex loading under Robolectric (registered in robolectric.properties): a
 * DexClassLoader finds its classes in the jars its dex path names, through a URLClassLoader with
 * the loader's own parent, as the device would from the dex in them.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    @RealObject
    private BaseDexClassLoader realLoader;
    private ClassLoader jarLoader;

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (jarLoader == null) {
            Object pathList = ReflectionHelpers.getField(realLoader, "pathList");
            List<String> paths = ReflectionHelpers.callInstanceMethod(pathList, "getDexPaths");
            URL[] urls = new URL[paths.size()];
            try {
                for (int i = 0; i < urls.length; i++) {
                    urls[i] = new File(paths.get(i)).toURI().toURL();
                }
            } catch (MalformedURLException e) {
                throw new ClassNotFoundException(name, e);
            }
            jarLoader = new URLClassLoader(urls, realLoader.getParent());
        }
        return jarLoader.loadClass(name);
    }
}
