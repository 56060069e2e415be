// Stand-in for the settings store of the desktop application framework org.dranovex.asaf, the
// host program of WebServicePortAction (not part of this project). Only the members called are
// declared.
package org.dranovex.asaf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the settings in the properties file ".asaf/settings.properties" under the user's home
 * directory. The file is read on every call, so changes made by another process are seen.
 */
public class ASAFConfig {

    private static final File SETTINGS_FILE = new File(System.getProperty("user.home"), ".asaf" + File.separator + "settings.properties");

    private ASAFConfig() {
    }

    /**
     * Returns the stored value, or defaultValue when the key is not stored or the file cannot be
     * read.
     */
    public static synchronized String getSetting(String key, String defaultValue) {
        return load().getProperty(key, defaultValue);
    }

    /**
     * Stores the value and writes the file at once; a failure to write is only printed. A null
     * value removes the key.
     */
    public static synchronized void setSetting(String key, String value) {
        Properties settings = load();
        if (value == null) {
            settings.remove(key);
        } else {
            settings.setProperty(key, value);
        }
        SETTINGS_FILE.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(SETTINGS_FILE)) {
            settings.store(out, "ASAF settings");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Properties load() {
        Properties settings = new Properties();
        if (SETTINGS_FILE.isFile()) {
            try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
                settings.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return settings;
    }
}
