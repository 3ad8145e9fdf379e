package me.norbevel.config.loader;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配置加载类，寻找优先级<br/>
 * ${file root}&[. json . properties . yml .
 * yaml]<br/>
 * 如果${file root}&[. json . properties . yml . yaml] 存在时:<code>
 *     COMMAND_LINE_ARGS &gt; ${file root}&[. json . properties . yml . yaml]
 * </code>否则:
 * <code>COMMAND_LINE_ARGS &gt; classpath:**&[. json . properties . yml . yaml]</code>
 *
 *
 * <h3>${}:使用注意</h3>
 *
 * <pre>
 *     1.禁止尝试配置任何 java bean 默认属性
 *     例如：
 *     {@code public class Java_version<br/>
 *     {<br/>
 *         private String x;<br/>
 *         private String y;<br/>
 *         <br/>
 *         public String getX()<br/>
 *         {<br/>
 *             return x;<br/>
 *         }<br/>
 *         <br/>
 *         public void setX(String x)<br/>
 *         {<br/>
 *             this.x = x;<br/>
 *         }<br/>
 *         <br/>
 *         public String getY()<br/>
 *         {<br/>
 *             return y;<br/>
 *         }<br/>
 *         <br/>
 *         public void setY(String y)<br/>
 *         {<br/>
 *             this.y = y;<br/>
 *         }<br/>
 *     }
 *     }
 *
 *
 *     其中${x:1}只合法;${y:${x}.1.2}不合法;合法与不合法对应的操作均不做任何处理。
 *
 *     2.禁止多层获取属性，层级1,2,3;其中表达式位于2,取值配置位于1
 *     例如:
 *     {@code j{<br/>
 *         &nbsp;&nbsp;&nbsp;&nbsp;java{<br/>
 *             &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;a1:a<br/>
 *             &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;a2:${java.a:b}<br/>
 *             &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;a3:${java.a1:c}<br/>
 *         &nbsp;&nbsp;&nbsp;&nbsp;<br/>
 *         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}<br/>
 *     }
 *     }
 *
 *     其中${java.a:b}只合法，不合法用例${java.a1:c}
 *
 * </pre>
 *
 * 使用方式：
 *
 * <pre>
 *     1.建议第一种，不推荐使用case。
 *
 *
 *     case 1:
 *
 *
 *       public static void main(String[] args)
 *     {
 *         Yaml yml = ConfigLoader.parseConfig(args,Yaml.class,
 * configListener);
 *         System.out.println(FileUtil.stringEachByObj(yml));
 *     }
 *
 *
 *     case 2:
 *
 *
 *     public static void main(String[] args)
 *     {
 *         Yaml yml = ConfigLoader.parseConfig(Yaml.class);
 *         System.out.println(FileUtil.stringEachByObj(yml));
 *     }
 *
 *     case 3:
 *
 *
 *     public static void main(String[] args)
 *     {
 *         Map map = ConfigLoader.loaderConfig();
 *         System.out.println(FileUtil.stringEachByObj(map));
 *     }
 *
 *
 * </pre>
 *
 * {@link ConfigLoader#ACTIVE_PROFILE}:激活的配置文件属性key值</p>
 * {@link ConfigLoader#DEFAULT_FILE_CONFIG_FOLDER}:文件配置文件夹的默认位置</p>
 *
 */
public class ConfigLoader
{
	private static final String PROFILE = "profile";

	private static final String ACTIVE = "active";

	/**
	 * 驱动的配置文件属性key值
	 */
	public static final String ACTIVE_PROFILE = PROFILE + "." + ACTIVE;

	/**
	 * 文件配置文件夹的默认位置
	 */
	public static String DEFAULT_FILE_CONFIG_FOLDER = "config";

	/**
	 * 默认配置文件名称
	 */
	private static String DEFAULT_APPLICATION = "application";

	/**
	 * 表达式开始占位
	 */
	private static String START_PLACEHOLDER = "${";

	/**
	 * 表达式结束占位
	 */
	private static String END_PLACEHOLDER = "}";

	/**
	 * 配置监听器
	 */
	public interface ConfigListener
	{
		/**
		 * 获取激活配置
		 * @param profileActive 配置
		 */
		void activeProfile(String profileActive);
	}

	/**
	 * 解析工厂
	 */
	private enum MapperFactoryEnum
	{
		/**
		 * 解析工厂
		 */
		YML("yml", "com.fasterxml.jackson.dataformat.yaml.YAMLFactory"),
		/**
		 * yaml 解析工厂
		 */
		YAML("yaml", "com.fasterxml.jackson.dataformat.yaml.YAMLFactory"),
		/**
		 * properties 解析工厂
		 */
		PROPERTIES("properties", "com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper"),
		
		/**
		 * json 解析工厂
		 */
		JSON("json", ObjectMapper.class.getCanonicalName())
		
		;
		
		private String name;

		private Class<?> factory;

		MapperFactoryEnum(String name, String className)
		{
			this.name = name;
			// Null when the Jackson dataformat module is not on the classpath. Such formats are
			// skipped in selectConfigPosition.
			this.factory = findClass(className);
		}

		/**
		 * 获取className的class，如果不存在则null。
		 *
		 * @param classname
		 * 类路径
		 * @return
		 * 返回class或者null
		 */
		private static Class<?> findClass(String classname)
		{
			try
			{
				return Class.forName(classname);
			}
			catch (ClassNotFoundException e)
			{
				return null;
			}
		}

		public String getName()
		{
			return name;
		}

		public Class<?> getFactory()
		{
			return factory;
		}

		public ObjectMapper getObjectMapper()
		{
			ObjectMapper objectMapper;

			if (factory == null)
			{
				return null;
			}
			try
			{
				Object instance = factory.newInstance();
				if (this == YML || this == YAML)
				{
					// YAMLFactory is only a JsonFactory and needs wrapping. The properties and
					// json entries are already ObjectMappers.
					objectMapper = new ObjectMapper((JsonFactory) instance);
				}
				else
				{
					objectMapper = (ObjectMapper) instance;
				}

				// Unknown properties are ignored, so config keys without a matching bean field do
				// not fail conversion.
				objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
				objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				return objectMapper;
			}
			catch (InstantiationException | IllegalAccessException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * 获取配置文件的流
	 *
	 * @param path
	 * 路径
	 * @return
	 * 返回流
	 */
	private static InputStream getConfigFileAsStream(String path)
	{
		try
		{
			//先找外部文件，否则读取jar内部
			File file = new File(DEFAULT_FILE_CONFIG_FOLDER + File.separator + path);
			// Relative to the working directory, e.g. config/application.yml. The external file
			// takes priority over the classpath copy of the same name.
			if (file.exists())
			{
				return new FileInputStream(file);
			}
		}
		catch (FileNotFoundException ignored)
		{
		}

		// Returns null when neither the file nor the classpath resource exists.
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
	}

	/**
	 * 加载配置到Javabean中，但一定要注意配置配置过程中避免任何java bean 默认属性之间的转化
	 * {@code
	 * public class Java_version\
	 * {
	 *     private String x;
	 *     private String y;
	 *
	 *     public String getX()
	 *     {
	 *         return x;
	 *     }
	 *
	 *     public void setX(String x)
	 *     {
	 *         this.x = x;
	 *     }
	 *
	 *     public String getY()
	 *     {
	 *         return y;
	 *     }
	 *
	 *     public void setY(String y)
	 *     {
	 *         this.y = y;
	 *     }
	 * }
	 * }
	 *
	 *
	 *
	 * @param args
	 * 添加命令行参数
	 * @param clazz
	 * 返回javabaen
	 * @param configListener
	 * 监听激活的配置信息
	 * @param <T>
	 * 范型
	 * @return
	 * 返回javabean实例
	 */
	public static <T> T parseConfig(String[] args,Class<T> clazz, ConfigListener configListener)
	{
		Map<String, Object> map = loaderConfig(args, configListener);

		// Converts the merged map to the bean through Jackson, so field names must match config
		// keys.
		return getObjectMapper().convertValue(map,clazz);
	}

	/**
	 * @see ConfigLoader#parseConfig(String[], Class, ConfigListener)
	 */
	public static <T> T parseConfig(Class<T> clazz)
	{
		return parseConfig(null,clazz,null);
	}

	/**
	 * 加载配置到 TypeReference&lt;T&gt;的子类中，但一定要注意配置过程中避免任何java bean 默认属性之间的转化
	 * {@code
	 * public class Java_version\
	 * {
	 *     private String x;
	 *     private String y;
	 *
	 *     public String getX()
	 *     {
	 *         return x;
	 *     }
	 *
	 *     public void setX(String x)
	 *     {
	 *         this.x = x;
	 *     }
	 *
	 *     public String getY()
	 *     {
	 *         return y;
	 *     }
	 *
	 *     public void setY(String y)
	 *     {
	 *         this.y = y;
	 *     }
	 * }
	 * }
	 *
	 *
	 *
	 * @param clazz
	 * {@link TypeReference}子类
	 * @param args
	 * 添加命令行参数
	 * @param configListener
	 * 监听激活的配置信息
	 * @param <T>
	 * {@link  TypeReference}泛型
	 * @return
	 * 返回
	 */
	public static <T> T parseConfig(String[] args,TypeReference<T> clazz, ConfigListener configListener)
	{
		Map<String, Object> map = loaderConfig(args, configListener);

		return getObjectMapper().convertValue(map,clazz);
	}

	/**
	 * @see #parseConfig(String[], TypeReference, ConfigListener) 
	 */
	public static <T> T parseConfig(TypeReference<T> clazz)
	{
		return parseConfig(null,clazz,null);
	}
	
	/**
	 * 调用说明
	 * @return
	 * 返回调用的对象
	 */
	private static ObjectMapper getObjectMapper()
	{
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// Same settings as the per-format mappers, so keys the target bean lacks are ignored when
		// converting.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return objectMapper;
		
	}

	/**
	 * 该方法不建议直接使用，</p> 推荐使用{@link ConfigLoader#parseConfig(String[], Class, ConfigListener)}
	 *
	 * @see ConfigLoader#loaderConfig(String[], ConfigListener)
	 */
	public static Map loaderConfig()
	{
		return loaderConfig(null, null);
	}

	/**
	 * 配置优先级及实现<br/>
	 * ${file root}&[. json . properties . yml . yaml]<br/>
	 * 如果文件存在时:<code>
	 *     COMMAND_LINE_ARGS &gt; ${file root}&[. json . properties . yml . yaml]
	 * </code>否则:
	 * <code>COMMAND_LINE_ARGS &gt; classpath:**&[. json . properties . yml . yaml]</code>
	 *
     *
     * <h3>${}:使用注意</h3>
     *
     * <pre>
     *     1.禁止尝试配置任何 java bean 默认属性
     *     例如：
     *     {@code public class Java_version<br/>
     *     {<br/>
     *         private String x;<br/>
     *         private String y;<br/>
     *         <br/>
     *         public String getX()<br/>
     *         {<br/>
     *             return x;<br/>
     *         }<br/>
     *         <br/>
     *         public void setX(String x)<br/>
     *         {<br/>
     *             this.x = x;<br/>
     *         }<br/>
     *         <br/>
     *         public String getY()<br/>
     *         {<br/>
     *             return y;<br/>
     *         }<br/>
     *         <br/>
     *         public void setY(String y)<br/>
     *         {<br/>
     *             this.y = y;<br/>
     *         }<br/>
     *     }
     *     }
     *
     *
     *     其中${x:1}只合法;${y:${x}.1.2}不合法;合法与不合法对应的操作均不做任何处理。
     *
     *     2.禁止多层获取属性，层级1,2,3;其中表达式位于2,取值配置位于1
     *     例如:
     *     {@code j{<br/>
     *         &nbsp;&nbsp;&nbsp;&nbsp;java{<br/>
     *             &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;a1:a<br/>
     *             &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;a2:${java.a:b}<br/>
     *             &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;a3:${java.a1:c}<br/>
     *         &nbsp;&nbsp;&nbsp;&nbsp;<br/>
     *         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}<br/>
     *     }
     *     }
     *
     *     其中${java.a:b}只合法，不合法用例${java.a1:c}
     *
     * </pre>
	 * @param args
	 * 添加命令行
	 * @param configListener
	 * 监听激活的配置信息
	 * @return
	 * 返回配置的key，val
	 */
	@SuppressWarnings({ "JavaDoc", "unchecked" })
	public static Map loaderConfig(String[] args, ConfigListener configListener)
	{
		Map mainConfigMap = selectConfigPosition(DEFAULT_APPLICATION);

		// Without any application.* file the whole load yields null.
		if (mainConfigMap == null)
		{
			return null;
		}
		// A command-line profile overrides profile.active from the main file. An empty value like
		// "--profile.active=" falls back to the file.
		String profileActive = getProfileByArgs(args);
		if (profileActive == null || profileActive.length() == 0)
		{
			profileActive = getActiveProfile(mainConfigMap);
		}

		if (configListener != null)
		{
			configListener.activeProfile(profileActive);
		}
		// If no profile is known, the name becomes "application-null".
		Map profileMap = selectConfigPosition(DEFAULT_APPLICATION + "-" + profileActive);

		if (profileMap != null)
		{
			// Drops profile.active from the profile file so the merge cannot carry a second active
			// value into the result.
			removeActiveProfile(profileMap);
			// The merge is deep. Main db: {url, user} merged with profile db: {url} keeps user and
			// takes url from the profile file.
			mergeProperties(mainConfigMap, profileMap);
		}

		// Placeholders resolve after the merge, so they can refer to values that only the profile
		// file supplies.
		return propertiesHandler(mainConfigMap);
	}

	/**
	 * 尝试找到对应的配置项文件
	 *
	 * @param baseFilename
	 * 没有拓展名字的文件路径
	 * @return
	 * 返回配置map
	 */
	private static Map selectConfigPosition(String baseFilename)
	{
		InputStream inputStream = null;
		MapperFactoryEnum use = null;
		// Enum order sets the lookup order: yml, yaml, properties, json. The first format whose
		// file is found wins, and later formats are never read.
		for (MapperFactoryEnum value : MapperFactoryEnum.values())
		{
			if (value.getFactory() != null)
			{
				inputStream = getConfigFileAsStream(baseFilename + "." + value.getName());

				if (inputStream != null)
				{
					use = value;
					break;
				}
			}
		}
		if (use == null)
		{
			return null;
		}

		ObjectMapper objectMapper = use.getObjectMapper();

		if (objectMapper == null)
		{
			return null;
		}
		try
		{
			return objectMapper.readValue(inputStream, LinkedHashMap.class);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		finally
		{
			try
			{
				// The stream is non-null here because use is only set together with a found
				// stream.
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 把profile配置逐层合并到主配置
	 *
	 * @param map
	 * 主配置map
	 * @param overlay
	 * profile配置map
	 */
	@SuppressWarnings("unchecked")
	private static void mergeProperties(Map map, Map<Object, Object> overlay)
	{
		for (Map.Entry<Object, Object> entry : overlay.entrySet())
		{
			Object value = map.get(entry.getKey());

			if (value instanceof Map && entry.getValue() instanceof Map)
			{
				mergeProperties((Map) value, (Map<Object, Object>) entry.getValue());
			}
			else
			{
				map.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * 获取激活配置
	 *
	 * @param fileMap
	 * 配置map
	 * @return
	 * 返回激活的配置
	 */
	@SuppressWarnings("unchecked")
	private static String getActiveProfile(Map fileMap)
	{
		Object profile = fileMap.get(PROFILE);

		if (profile instanceof Map)
		{
			Object active;

			if ((active = ((Map<String, Object>) profile).get(ACTIVE)) != null)
			{
				// The active value must be a String, or this cast throws.
				return (String) active;
			}
		}
		return null;
	}

	/**
	 * 移除激活key值
	 *
	 * @param mainConfigMap
	 * 对应的map
	 */
	@SuppressWarnings("unchecked")
	private static void removeActiveProfile(Map mainConfigMap)
	{
		Object profile = mainConfigMap.get(PROFILE);

		if (profile instanceof Map)
		{
			((Map<String, Object>) profile).remove(ACTIVE);
		}
	}

	/**
	 * 对处理map，进行占位符填代替或者默认值解析
	 * <pre>
	 *     {@code
	 *
	 *         <br> 例如a:a<br/>
	 *         b:${a}<br/>
	 *         c:${d:e}<br/>
	 *
	 *         <br> map中的数据由b与c的map相互交换<br/>
	 *         <br> b:a <br/>
	 *         <br> c:e <br/>
	 *
	 *    }
	 *
	 * </pre>
	 *
	 * @param map
	 * 需要处理的map
	 * @return
	 * 返回处理后的map
	 */
	private static Map propertiesHandler(Map map)
	{
		Map<Object, String> preResolveProperties = new LinkedHashMap<>();

		// Resolution reads the map before any value is written back, so a placeholder that points
		// at another placeholder gets that one's raw text. With a: x, b: ${a}, c: ${b}, c becomes
		// "${a}", not "x".
		findPreResolveProperties(map, preResolveProperties, null);

		Map<Object, Object> resolveProperties = resolveProperties(map, preResolveProperties);

		replaceProperties(map, resolveProperties);

		return map;
	}

	/**
	 * 获取属性值或者属性map
	 *
	 * @param map
	 * 需要处理的map
	 * @param key
	 * 多层级属性key
	 * @return
	 * 返回获取的属性值
	 */
	@SuppressWarnings("unchecked")
	private static Object getProperties(Map map, String key)
	{
		Object object;
		int index;
		// Splits at the first dot only. If a path segment is not a nested map, the path does not
		// exist and null is returned. With a: "x", the path "a.b" yields null.
		if ((index = key.indexOf(".")) == -1)
		{
			return map.get(key);
		}

		String firstKey = key.substring(0, index);
		if ((object = map.get(firstKey)) instanceof Map)
		{
			return getProperties((Map<String, Object>) object, key.substring(index + 1));
		}
		else
		{
			return null;
		}
	}

	/**
	 * 填充对应的属性值
	 *
	 * @param map
	 * 原始map
	 * @param key
	 * key
	 * @param value
	 * value
	 */
	@SuppressWarnings({ "JavaDoc", "unchecked" })
	private static void setProperties(Map map, String key, Object value)
	{
		if (map == null)
		{
			return;
		}

		Object object;
		int index;

		if ((index = key.indexOf(".")) == -1)
		{
			map.put(key, value);
			return;
		}
		String firstKey = key.substring(0, index);
		if ((object = map.get(firstKey)) instanceof Map)
		{
			setProperties((Map<String, Object>) object, key.substring(index + 1), value);
		}
		else
		{
			// When the parent segment is not a map, the remaining dotted key is stored flat in the
			// current map instead of creating nested maps.
			map.put(key, value);
		}
	}

	/**
	 * 替换原始map的值
	 *
	 * @param map
	 * 原始map
	 * @param value
	 * 替代值map
	 */
	public static void replaceProperties(Map map, Map<Object, ?> value)
	{
		for (Object key : value.keySet())
		{
			setProperties(map, key.toString(), value.get(key));
		}
	}

	/**
	 * 对处理好的key与value数据进行数据替换
	 *
	 * @param map
	 * 原始map
	 * @param preResolveProperties
	 * 处理好的key与value
	 * @return
	 * 需要处理的map
	 */
	public static Map<Object, Object> resolveProperties(Map map, Map<Object, ?> preResolveProperties)
	{
		Map<Object, Object> resolved = new LinkedHashMap<>(preResolveProperties.size());

		for (Object key : preResolveProperties.keySet())
		{
			Object value = preResolveProperties.get(key);
			if (value instanceof String)
			{
				String valueStr = ((String) value).trim();

				// Strips the leading "${" and trailing "}", so "${db.url:local}" becomes
				// "db.url:local". Splitting at the first ":" only keeps all that follows it as the
				// default.
				valueStr = valueStr.substring(START_PLACEHOLDER.length(), valueStr.length() - END_PLACEHOLDER.length());

				String[] keyAndDefault = valueStr.split(":", 2);

				Object properties = getProperties(map, keyAndDefault[0]);

				if (properties == null)
				{
					if (keyAndDefault.length > 1)
					{
						properties = keyAndDefault[1];
					}
					else
					{
						// With no value found and no default, the placeholder text stays
						// unchanged, so "${missing}" survives into the result.
						properties = value;
					}
				}

				resolved.put(key, properties);
			}
		}

		return resolved;
	}

	/**
	 * @see #propertiesHandler(Map)
	 * @param map
	 * 待处理的索引map
	 * @param result
	 * 返回的结果
	 * @param key
	 * 多层级key
	 */
	@SuppressWarnings("unchecked")
	public static void findPreResolveProperties(Map map, Map<Object, String> result, String key)
	{
		for (Object keyObj : map.keySet())
		{
			Object value = map.get(keyObj);

			if (value instanceof Map)
			{
				// Nested keys are joined with dots. A key that itself contains a dot becomes
				// indistinguishable from a deeper path.
				findPreResolveProperties((Map<String, Object>) value, result, key == null ? keyObj.toString() : key + "." + keyObj.toString());
			}
			else if (value instanceof String)
			{
				String valueStr = ((String) value).trim();

				// Only a value that is wholly one placeholder counts. "x${a}" or "${a}y" is left
				// untouched.
				if (valueStr.startsWith(START_PLACEHOLDER) && valueStr.endsWith(END_PLACEHOLDER))
				{
					if (key == null)
					{
						result.put(keyObj.toString(), valueStr);

					}
					else
					{
						result.put(key + "." + keyObj.toString(), valueStr);
					}
				}
			}
		}
	}

	/**
	 * 通过命令行参数判断激活的配置
	 *
	 * @param args
	 * 命令行参数
	 * @return
	 * 返回key
	 */
	private static String getProfileByArgs(String[] args)
	{
		if (args != null && args.length > 0)
		{
			for (String arg : args)
			{
				arg = arg.trim();

				// Only the exact form "--profile.active=name" is recognised, after trimming. The
				// first match wins.
				if (arg.startsWith("--" + ACTIVE_PROFILE + "="))
				{
					return arg.substring(("--" + ACTIVE_PROFILE + "=").length());
				}
			}
		}
		return null;
	}
}
