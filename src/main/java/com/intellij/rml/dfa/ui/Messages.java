/*
 * Static lookup of localized strings from a properties resource that init loads.
 */
package com.intellij.rml.dfa.ui;

import com.intellij.rml.dfa.summaries.DFAInternalException;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class Messages {
    private static Properties properties;

    /**
     * The table is replaced before loading, so after a failed load lookups use the new, possibly
     * partial table; a null URL or a load failure throws DFAInternalException.
     */
    public static void init(final URL url) {
        properties = new Properties();
        if (url != null){
            try (InputStream in = url.openStream()) {
                properties.load(in);
            }
            catch (Throwable ex) {
                throw new DFAInternalException("Failed to load messages file", ex);
            }
        }
        else{
            throw new DFAInternalException("Failed to load messages file");
        }
    }

    public static String getString(final String key) {
        // Never returns null: before init, or for an unknown key, the key comes back wrapped in
        // exclamation marks, for example "x" gives "!x!".
        if (properties == null) return "!" + key + '!';
        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        }
        return "!" + key + '!';
    }

}
