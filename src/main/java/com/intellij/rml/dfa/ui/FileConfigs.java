/*
 * IConfigs backed by a properties file. Every get reloads the file, and every set or newly
 * defaulted value rewrites the whole file. A missing or empty value is filled from the default, or
 * in the three-argument getValue from the UI's input prompt when the default is empty, and is then
 * stored so later reads find it. Without a path it works as an in-memory map, and I/O errors are
 * reported through the UI callback instead of being thrown.
 */
package com.intellij.rml.dfa.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class FileConfigs implements IConfigs {
    private final UICallback uiCallback;
    private final Properties properties;
    private final String configsPath;

    public FileConfigs(String configPath, UICallback callback) {
        this.configsPath = configPath;
        properties = new Properties();
        uiCallback = callback;
    }

    public String getValue(String key, String defaultValue) {
        read();
        // An empty stored value counts as missing, so it is replaced by the default and written
        // back.
        if (properties.containsKey(key) && properties.getProperty(key).length() > 0) {
            return properties.getProperty(key);
        }
        if (defaultValue == null) defaultValue = "";
        properties.setProperty(key, defaultValue);
        write();
        return defaultValue;
    }

    public String getValue(String key, String inputMessage, String defaultValue) {
        read();
        if (properties.containsKey(key) && properties.getProperty(key).length() > 0) {
            return properties.getProperty(key);
        }
        // The user is asked only when the default is empty, and a non-empty default is taken
        // silently; unlike the two-argument form, defaultValue must not be null.
        if (defaultValue.length() == 0) defaultValue = uiCallback.input(inputMessage, defaultValue);
        // No reply, as from a silent UI or at the end of console input, is stored as "".
        if (defaultValue == null) defaultValue = "";
        properties.setProperty(key, defaultValue);
        write();
        return defaultValue;
    }

    public int getIntValue(String key, int defaultValue) {
        // A missing key stores the default as text, for example 10 as "10"; a stored value that is
        // not an int throws NumberFormatException.
        return Integer.parseInt(getValue(key, Integer.toString(defaultValue)));
    }

    public boolean getBooleanValue(String key, boolean defaultValue){
        // Any text other than "true", in any letter case, reads as false.
        return Boolean.valueOf(getValue(key, Boolean.toString(defaultValue))).booleanValue();
    }

    public void setValue(String key, String value) {
        properties.setProperty(key, value);
        write();
    }

    public void setIntValue(String key, int value) {
        properties.setProperty(key, Integer.toString(value));
        write();
    }

    public void setBooleanValue(String key, boolean value) {
        properties.setProperty(key, Boolean.toString(value));
        write();
    }

    /**
     * A missing file keeps the current in-memory values; an existing file replaces all of them,
     * dropping values set only in memory.
     */
    private void read(){
        if (configsPath == null) return;
        try {
            final File configsFile = new File(configsPath);
            if (configsFile.exists()) {
                try (FileInputStream in = new FileInputStream(configsFile)) {
                    // Cleared first so that keys removed from the file disappear from memory.
                    properties.clear();
                    properties.load(in);
                }
            }
        }
        catch (IOException ex) {
            uiCallback.showError(Messages.getString(FileConfigs.class.getName() + "-0") + configsPath + '\"', ex, false);
        }
    }

    private void write(){
        // Without a path, the values are kept in memory only.
        if (configsPath == null) return;
        // Overwrites the file with every current property.
        try (FileOutputStream out = new FileOutputStream(configsPath)) {
            properties.store(out, null);
            out.flush();
        }
        catch (IOException ex){
            uiCallback.showError(Messages.getString(FileConfigs.class.getName() + "-1") + configsPath + '\"', ex, false);
        }
    }
}
