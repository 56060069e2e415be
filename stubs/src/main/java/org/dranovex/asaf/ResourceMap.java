// Stand-in for the resource lookup of the desktop application framework org.dranovex.asaf, the
// host program of WebServicePortAction (not part of this project). Only the members called are
// declared.
package org.dranovex.asaf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads texts from the calling class's own properties resource: the file named after the class,
 * in its package, e.g. org/dranovex/ws/action/WebServicePortAction.properties.
 */
public class ResourceMap {

    private ResourceMap() {
    }

    /**
     * Returns the value of key in the caller's resource, or the key itself when the resource or
     * the key is missing.
     */
    public static String getString(String key) {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        Properties resources = new Properties();
        try (InputStream in = caller.getResourceAsStream(caller.getSimpleName() + ".properties")) {
            if (in != null) {
                resources.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resources.getProperty(key, key);
    }
}
