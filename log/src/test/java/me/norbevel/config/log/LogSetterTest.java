/*
 * Tests LogSetter's two steps. setLogback writes the path of the chosen logback file into the
 * JVM-wide logback.configurationFile property, which is cleared after each test. resetLogger sends
 * java.util.logging records into SLF4J, where a list appender on logback's root logger catches
 * them.
 */
package me.norbevel.config.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class LogSetterTest {

    @AfterEach
    void clearProperty() {
        System.clearProperty("logback.configurationFile");
    }

    @Test
    void setLogbackPrefersProfileFileAndFallsBackToBase(@TempDir Path dir) throws IOException {
        // A static field, so every later setLogback call reads this folder.
        LogSetter.DEFAULT_FILE_CONFIG_FOLDER = dir.toString();
        Path base = Files.createFile(dir.resolve("logback.xml"));
        // Only logback.xml exists, so the dev profile falls back to the base file.
        LogSetter.setLogback("logback", "dev");
        assertEquals(base.toAbsolutePath().toString(), System.getProperty("logback.configurationFile"));

        // Once logback-dev.xml exists, the profile file wins.
        Path dev = Files.createFile(dir.resolve("logback-dev.xml"));
        LogSetter.setLogback("logback", "dev");
        assertEquals(dev.toAbsolutePath().toString(), System.getProperty("logback.configurationFile"));

        // A null profile selects the base file even though a profile file exists.
        LogSetter.setLogback("logback", null);
        assertEquals(base.toAbsolutePath().toString(), System.getProperty("logback.configurationFile"));
    }

    @Test
    void resetLoggerRoutesJulThroughSlf4j() {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).addAppender(appender);

        LogSetter.resetLogger();
        java.util.logging.Logger.getLogger("jul").info("through slf4j");

        // The JUL record arrived through SLF4J with its message unchanged.
        assertEquals("through slf4j", appender.list.get(0).getFormattedMessage());
        // After the reset, the JUL root logger keeps no ConsoleHandler.
        for (Handler handler : java.util.logging.Logger.getLogger("").getHandlers()) {
            assertFalse(handler instanceof ConsoleHandler);
        }
    }
}
