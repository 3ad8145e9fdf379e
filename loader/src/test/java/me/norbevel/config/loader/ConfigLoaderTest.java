/*
 * Tests the config loader against files written into a JUnit temp directory. Before each test, the
 * loader's static default folder is pointed at a fresh "config" subfolder, and the test then
 * checks the map or bound object that loaderConfig and parseConfig return. Two pieces of state are
 * shared between tests: that static field and the thread's context class loader, which one test
 * replaces and the after-each hook puts back. Profile names handed to the listener are gathered in
 * the profiles list so the tests can check which profiles were announced.
 */
package me.norbevel.config.loader;

import com.fasterxml.jackson.core.type.TypeReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigLoaderTest
{
	@TempDir
	Path dir;

	/**
	 * Captured when the test instance is built, so restoreContextLoader can undo the class loader
	 * that the classpath test installs.
	 */
	private final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

	private final List<String> profiles = new ArrayList<>();

	public static class Bean
	{
		public String name;

		public int port;
	}

	@BeforeEach
	void useConfigFolder() throws IOException
	{
		// The field is static, so it is reset before every test to make each test read only its
		// own empty folder.
		ConfigLoader.DEFAULT_FILE_CONFIG_FOLDER = Files.createDirectory(dir.resolve("config")).toString();
	}

	@AfterEach
	void restoreContextLoader()
	{
		Thread.currentThread().setContextClassLoader(contextLoader);
	}

	private Path write(String name, String content) throws IOException
	{
		return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void readsEachFormatFromConfigFolder() throws IOException
	{
		String[][] files = {
				{ "yml", "name: yml\n" },
				{ "yaml", "name: yaml\n" },
				{ "properties", "name=properties\n" },
				{ "json", "{\"name\": \"json\"}" } };
		// Each file is deleted after its check, so the next extension is the only application file
		// present and each format is proven on its own.
		for (String[] file : files)
		{
			Path path = write("config/application." + file[0], file[1]);
			assertEquals(file[0], ConfigLoader.loaderConfig().get("name"));
			Files.delete(path);
		}
	}

	@Test
	void readsClasspathWhenConfigFolderHasNoneAndConfigFolderWins() throws IOException
	{
		Files.createDirectory(dir.resolve("classes"));
		write("classes/application.yml", "name: classpath\n");
		// The new loader's parent is the original one, so classes/application.yml becomes visible
		// on the classpath without hiding anything else.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.resolve("classes").toUri().toURL() }, contextLoader));
		assertEquals("classpath", ConfigLoader.loaderConfig().get("name"));

		// The same key now exists in both places, and the folder copy must win.
		write("config/application.yml", "name: folder\n");
		assertEquals("folder", ConfigLoader.loaderConfig().get("name"));
	}

	@Test
	void argumentProfileBeatsFileProfileAndProfileFileIsLaidOver() throws IOException
	{
		write("config/application.yml", "profile:\n  active: test\nname: main\nkeep: main\ndb:\n  url: main\n  user: main\n");
		write("config/application-dev.yml", "name: dev\ndb:\n  url: dev\n");
		write("config/application-test.properties", "name=test\n");

		// The argument profile dev beats the file's test. Dev's name and db.url overwrite main's
		// values while keep and db.user survive, so the overlay merges nested maps key by key
		// instead of replacing them.
		Map map = ConfigLoader.loaderConfig(new String[] { "--profile.active=dev" }, profiles::add);
		assertEquals("dev", map.get("name"));
		assertEquals("main", map.get("keep"));
		assertEquals("dev", ((Map) map.get("db")).get("url"));
		assertEquals("main", ((Map) map.get("db")).get("user"));

		// An empty argument value falls back to the file's profile, test, whose properties file
		// supplies the name; the listener has now heard dev, then test.
		map = ConfigLoader.loaderConfig(new String[] { "--profile.active=" }, profiles::add);
		assertEquals("test", map.get("name"));
		assertEquals(Arrays.asList("dev", "test"), profiles);
	}

	@Test
	void placeholdersResolveAgainstMergedMap() throws IOException
	{
		// ref reads a nested key, fromProfile reads a key found only in the profile file, def
		// takes the text after the first colon, and raw has no default, so it stays literal. url's
		// default itself holds colons, so only the first colon splits. server is a plain string,
		// so server.port is missing and port falls back to 8080.
		write("config/application.yml", "profile:\n  active: dev\na:\n  b: x\nref: ${a.b}\nfromProfile: ${only}\n"
				+ "def: ${x:fallback}\nraw: ${missing}\nurl: ${db.url:jdbc:mysql://localhost:3306/app}\n"
				+ "server: localhost\nport: ${server.port:8080}\n");
		write("config/application-dev.yml", "only: dev\n");

		Map map = ConfigLoader.loaderConfig();
		assertEquals("x", map.get("ref"));
		assertEquals("dev", map.get("fromProfile"));
		assertEquals("fallback", map.get("def"));
		assertEquals("${missing}", map.get("raw"));
		assertEquals("jdbc:mysql://localhost:3306/app", map.get("url"));
		assertEquals("8080", map.get("port"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void publicResolveStepsWorkOnCallersMap()
	{
		Map<String, Object> nested = new LinkedHashMap<>();
		nested.put("b", "x");
		nested.put("c", "${nope:y}");
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("a", nested);
		map.put("d", "${a.b}");

		Map<Object, String> found = new LinkedHashMap<>();
		// Collects the two placeholders, d and a.c, keyed by their dotted paths, with the raw text
		// as the value.
		ConfigLoader.findPreResolveProperties(map, found, null);
		assertEquals(2, found.size());
		assertEquals("${nope:y}", found.get("a.c"));

		// The resolved values are written back into the caller's own map, including the nested
		// one.
		ConfigLoader.replaceProperties(map, ConfigLoader.resolveProperties(map, found));
		assertEquals("x", map.get("d"));
		assertEquals("y", ((Map<String, Object>) map.get("a")).get("c"));
	}

	@Test
	void parseConfigBindsBean() throws IOException
	{
		// extra has no field in Bean, and binding still succeeds.
		write("config/application.yml", "profile:\n  active: test\nname: app\nport: 80\nextra: ignored\n");
		write("config/application-dev.json", "{\"port\": 8080}");

		Bean bean = ConfigLoader.parseConfig(new String[] { "--profile.active=dev" }, Bean.class, profiles::add);
		assertEquals("app", bean.name);
		assertEquals(8080, bean.port);
		assertEquals(Collections.singletonList("dev"), profiles);
		// Without arguments, the file's profile test applies; it has no file, so port stays 80.
		assertEquals(80, ConfigLoader.parseConfig(Bean.class).port);
	}

	@Test
	void parseConfigBindsTypeReference() throws IOException
	{
		write("config/application.yml", "a: 1\nb: 2\n");
		write("config/application-dev.yml", "b: 3\n");

		Map<String, Integer> map = ConfigLoader.parseConfig(new String[] { "--profile.active=dev" }, new TypeReference<Map<String, Integer>>()
		{
		}, profiles::add);
		assertEquals(Integer.valueOf(3), map.get("b"));
		// Here no profile applies, so b keeps the main file's 2.
		assertEquals(Integer.valueOf(2), ConfigLoader.parseConfig(new TypeReference<Map<String, Integer>>()
		{
		}).get("b"));
	}

	@Test
	void noApplicationFileGivesNull()
	{
		// With no application file anywhere, all three calls return null and do not throw.
		assertNull(ConfigLoader.loaderConfig());
		assertNull(ConfigLoader.parseConfig(Bean.class));
		assertNull(ConfigLoader.parseConfig(new TypeReference<Map<String, Object>>()
		{
		}));
	}

	@Test
	void brokenProfileFileThrows() throws IOException
	{
		write("config/application.yml", "name: main\n");
		write("config/application-dev.json", "{\"name\": ");
		// The truncated JSON surfaces as an UncheckedIOException, and a null listener is accepted.
		assertThrows(UncheckedIOException.class, () -> ConfigLoader.loaderConfig(new String[] { "--profile.active=dev" }, null));
	}
}
