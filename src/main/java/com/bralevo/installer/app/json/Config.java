/*
 * Gson-mapped installer settings: the target package, update URL and update config file name, plus
 * a nested Data block with domain lists, a default support URL and the shortcut icon name and
 * label.
 */
package com.bralevo.installer.app.json;

/** The installer's config, read from and written to JSON with Gson. */
public class Config {

    private String packageName;
    private String updateURL;
    private String updateConfigFile;
    private Data data;

    public String getPackageName() {
        return packageName;
    }

    public String getUpdateURL() {
        return updateURL;
    }

    public String getUpdateConfigFile() {
        return updateConfigFile;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * The fixture stores this comma-separated, for example "a,b".
         */
        private String domainList;
        /**
         * Has the only setter in the class. ModelTest expects it to read back with semicolons, for
         * example "a;b" for a domainList of "a,b", so it is filled in after parsing.
         */
        private String domainsList;
        private String defaultSupportURL;
        private String hsWidgetIcon;
        private String hsWidgetName;

        public String getDomainList() {
            return domainList;
        }

        public String getDomainsList() {
            return domainsList;
        }

        public void setDomainsList(String domainsList) {
            this.domainsList = domainsList;
        }

        public String getDefaultSupportURL() {
            return defaultSupportURL;
        }

        public String getHsWidgetIcon() {
            return hsWidgetIcon;
        }

        public String getHsWidgetName() {
            return hsWidgetName;
        }
    }
}
