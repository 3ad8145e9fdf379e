package me.norbevel.config.example;

import me.norbevel.config.loader.ConfigLoader;
import me.norbevel.config.log.LogSetter;

import java.util.logging.Logger;

/**
 * Loads config/application.yml with the active profile laid over it, picks the logback file of
 * that profile, and logs the bound values once through java.util.logging.
 */
public class Example
{
	/**
	 * The values bound from the configuration.
	 */
	public static class AppConfig
	{
		public String name;

		public String url;
	}

	public static void main(String[] args)
	{
		// The listener hears the active profile before logback starts, so logback reads that
		// profile's file.
		AppConfig config = ConfigLoader.parseConfig(args, AppConfig.class, profile -> LogSetter.setLogback("logback", profile));
		LogSetter.resetLogger();
		Logger.getLogger(Example.class.getName()).info("name=" + config.name + ", url=" + config.url);
	}
}
