/*
 * Key-value configuration with typed getters that take a fallback, plus setters. The nested stub
 * keeps nothing and returns every fallback, for callers that need configs without storage.
 */
package com.intellij.rml.dfa.ui;

public interface IConfigs {
    public String getValue(String key, String defValue);
    // Call input if there is no config property
    public String getValue(String key, String inputMessage, String defValue);
    public void setValue(String key, String value);
    public void setIntValue(String key, int value);
    public void setBooleanValue(String key, boolean value);

    public int getIntValue(String key, int defValue);
    public boolean getBooleanValue(String key, boolean defValue);

    /**
     * Setters discard their values, so nothing that is set is ever read back.
     */
    public static class ConfigsStub implements IConfigs {
        public String getValue(String key, String defValue){
            return defValue;
        }

        /**
         * Returns the default without prompting, unlike FileConfigs.
         */
        public String getValue(String key, String inputMessage, String defValue){
            return defValue;
        }

        public void setValue(String key, String value){
        }

        public void setIntValue(String key, int value){

        }

        public void setBooleanValue(String key, boolean value){

        }

        @Override
        public int getIntValue(String key, int defValue) {
            return defValue;
        }

        @Override
        public boolean getBooleanValue(String key, boolean defValue) {
            return defValue;
        }
    }
}
