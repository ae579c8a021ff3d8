package nl.garlerio.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

/**
 * Test helper: changes this JVM's view of the process environment, which System.getenv reads
 * (needs --add-opens java.base/java.util, set in surefire's argLine).
 */
final class Environment
{
    @SuppressWarnings("unchecked")
    static void set(String name, String value) throws ReflectiveOperationException
    {
        Map<String, String> environment = System.getenv();
        Field map = environment.getClass().getDeclaredField("m");
        map.setAccessible(true);
        Map<String, String> writable = (Map<String, String>) map.get(environment);
        if (value == null) writable.remove(name); else writable.put(name, value);
    }

    /**
     * Loads a class afresh, with its own copy of the library, so that its static settings are read
     * from the environment as it is now.
     */
    static Class<?> load(String className) throws Exception
    {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) urls[i] = new File(entries[i]).toURI().toURL();
        return new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()).loadClass(className);
    }
}
