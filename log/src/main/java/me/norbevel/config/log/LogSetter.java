package me.norbevel.config.log;

import java.io.File;

import org.slf4j.bridge.SLF4JBridgeHandler;

public class LogSetter {

    public static String DEFAULT_FILE_CONFIG_FOLDER = "config";

    // Routes java.util.logging output through SLF4J
    public static void resetLogger() {
        // Removing root handlers first stops records also printing through the default console
        // handler.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }

    // Prefers the profile-specific logback file and falls back to the base one
    public static void setLogback(String basename, String profile) {
        // A null profile goes straight to the base file.
        // Relative to the working directory, e.g. "logback", "dev" gives config/logback-dev.xml.
        File file = new File(DEFAULT_FILE_CONFIG_FOLDER + File.separator + basename + "-" + profile + ".xml");
        if (profile != null && file.exists()) System.setProperty("logback.configurationFile", file.getAbsolutePath());
        else {
            file = new File(DEFAULT_FILE_CONFIG_FOLDER + File.separator + basename + ".xml");
            if (file.exists()) System.setProperty("logback.configurationFile", file.getAbsolutePath());
        }
    }
}
