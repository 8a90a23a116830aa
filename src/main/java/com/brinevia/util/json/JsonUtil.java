/*
 * Maps org.json data onto plain objects by reflection. Each parserJson overload turns a string, a
 * stream or a JSONObject into a JSONObject and passes it to invokeObject. invokeObject creates the
 * target, walks its declared fields, picks the JSON key for each one and calls the matching public
 * setter. It recurses for nested objects and uses invokeList for List fields. invokeList reads the
 * element class from a ParameterizedType, which is either a field's generic type or a
 * JsonParameterType. Caught exceptions are printed and the call returns null instead of throwing.
 */
package com.brinevia.util.json;

import com.brinevia.util.json.anotation.DateFormat;
import com.brinevia.util.json.anotation.IgnoreValue;
import com.brinevia.util.json.anotation.JsonAlias;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil
{
	/** invokePrimary 按值转换的包装类型 */
	private static final List<Class<?>> WRAPPERS = Arrays.<Class<?>> asList(Integer.class, Long.class, Float.class, Double.class, Boolean.class);

	/**
	 * 通过String格式的json创建对象
	 * 
	 * @param json
	 * @param clz
	 * @return
	 */
	public <T> T parserJson(String json, Class<T> clz)
	{
		// obj stays null when the text is not a JSON object, because the JSONException is only
		// printed.
		T obj = null;

		try
		{
			JSONObject jsonObject = new JSONObject(json);
			obj = invokeObject(clz, jsonObject);
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 通过JSONObject创建对象
	 * 
	 * @param json
	 * @param clz
	 * @return
	 */
	public <T> T parserJson(JSONObject json, Class<T> clz)
	{
		return invokeObject(clz, json);
	}

	/**
	 * 通过JSON数据流创建对象
	 * 
	 * @param json
	 * @param clz
	 * @return
	 */
	public <T> T parserJson(InputStream json, Class<T> clz)
	{
		T o = null;
		try
		{
			// The whole stream is read and closed by inputStreamToString, then decoded with the
			// platform default charset.
			o = parserJson(new String(inputStreamToString(json)), clz);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * 通过json创建对象，并映射对象列表
	 * 
	 * @param json
	 * @param tag
	 * @param templete
	 * @param arguments
	 * @param rawType
	 * @return
	 */
	public <T> T parserJsonFromTemplete(String json, String tag, Class<?> templete, Class<?> arguments, Class<?> rawType)
	{
		try
		{
			// tag must name a field declared on templete, and the list built below is assigned to
			// that field directly.
			Field field = templete.getDeclaredField(tag);
			field.setAccessible(true);
			JsonAlias jsonAlias = field.getAnnotation(JsonAlias.class);
			JSONObject jo = new JSONObject(json);
			// If none of the aliases is present, s stays empty and the array lookup below uses an
			// empty key.
			String s = "";
			// 先取出jsonarray
			if (jsonAlias != null)
			{
				for ( String str : jsonAlias.name() )
				{
					System.out.println(str);
					if (jo.has(str))
					{
						s = str;
						break;
					}
				}
			}
			// The element class comes from arguments. rawType only fills getRawType, which
			// invokeList does not read.
			List<?> list = invokeList(new JsonParameterType(arguments, rawType), new JSONObject(json).getJSONArray(jsonAlias == null ? tag : s));
			// invokeObject also fills the other fields of templete, and field.set then overwrites
			// whatever it put in the list field.
			T o = invokeObject(templete, jo);
			field.set(o, list);
			// 将list加载到对象中
			return o;
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
		catch ( NoSuchFieldException e )
		{
			e.printStackTrace();
		}
		catch ( IllegalArgumentException e )
		{
			e.printStackTrace();
		}
		catch ( IllegalAccessException e )
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 返回泛型支持的列表
	 * 
	 * @param generic
	 * @param jsonArray
	 * @return
	 * @throws JSONException
	 */
	public List<?> invokeList(Type generic, JSONArray jsonArray) throws JSONException
	{
		JSONObject jsonObject;
		ArrayList<Object> list = new ArrayList<Object>();
		Class<?> genericClazz;

		// A raw, non-generic type gives an empty list, and the array is ignored.
		if (!( generic instanceof ParameterizedType ))
		{
			return list;
		}
		ParameterizedType pt = (ParameterizedType) generic; // 获得泛型类型
		// Only the first type argument is read, and it is cast to Class.
		genericClazz = (Class<?>) pt.getActualTypeArguments()[0];
		for ( int i = 0; i < jsonArray.length(); i++ )
		{
			// isAssignableFrom(String.class) is also true for Object and CharSequence, so elements
			// of those types are added exactly as org.json returns them.
			if (genericClazz.isAssignableFrom(String.class) || genericClazz.isPrimitive())
			{
				list.add(jsonArray.get(i));
			}
			else if (WRAPPERS.contains(genericClazz)) // 包装类型按其 valueOf 转换
			{
				try
				{
					// Each element is read as text and converted by the wrapper's static
					// valueOf(String), so "7" becomes Integer 7. Any reflective or parse failure
					// is rethrown as JSONException.
					list.add(genericClazz.getMethod("valueOf", String.class).invoke(null, jsonArray.getString(i)));
				}
				catch ( Exception e )
				{
					throw new JSONException(e.toString());
				}
			}
			else
			{
				jsonObject = jsonArray.getJSONObject(i);
				Object obj = invokeObject(genericClazz, jsonObject);
				list.add(obj);
			}
		}
		return list;
	}

	/**
	 * 通过JSONObject、Class<T>数据源创建对象
	 * 
	 * @param clz
	 * @param jsonObject
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private <T> T invokeObject(Class clz, JSONObject jsonObject)
	{
		Object obj = null;
		try
		{
			// The target class needs an accessible no-argument constructor.
			obj = clz.newInstance();

			Method setMethod = null; // 要set的方法
			Object o = null; // set的值
			// Only fields declared on clz itself are visited. Inherited fields stay unset.
			Field[] fields = clz.getDeclaredFields();
			for ( int i = 0; i < fields.length; i++ )
			{
				Field field = fields[i];
				field.setAccessible(true);
				String name = field.getName();
				JsonAlias jsonAlias = field.getAnnotation(JsonAlias.class);
				// The first alias found in the JSON becomes the key. If no alias matches, the
				// field name is used.
				if (jsonAlias != null)
				{
					for ( String str : jsonAlias.name() )
					{
						System.out.println(str);
						if (jsonObject.has(str))
						{
							name = str;
							System.out.println(name);
							break;
						}
					}
				}

				IgnoreValue ignoreValue = field.getAnnotation(IgnoreValue.class);
				if (ignoreValue != null)// 当忽略字段生效时，执行下一层循环
				{
					continue;
				}
				// A missing key leaves the field at the value the constructor gave it.
				if (!jsonObject.has(name))
				{
					continue;
				}
				Class<?> type = field.getType();

				boolean isDate = Date.class.isAssignableFrom(type);
				DateFormat dateFormat = field.getAnnotation(DateFormat.class);

				boolean isPrimitive = type.isPrimitive() || WRAPPERS.contains(type);
				boolean isString = String.class.isAssignableFrom(type); // 是否是String
				boolean isList = List.class.isAssignableFrom(type); // 是否是列表
				boolean isEnum = type.isEnum();

				String fieldName = field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
				// For a field named count, this gives setCount.
				String methodName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);

				// A primitive boolean named like isActive uses setActive instead of setIsActive.
				// The values 65 to 90 are the ASCII codes for A to Z. Boxed Boolean fields keep
				// the full name.
				if (boolean.class.isAssignableFrom(type)) // 判断是否为boolean类型
				{
					String declaredName = field.getName();
					if (declaredName.length() >= 3)
					{
						int thirdChar = declaredName.charAt(2);
						// 以is加大写字母开头的字段，setter去掉is前缀
						if (declaredName.substring(0, 2).equals("is") && thirdChar >= 65 && thirdChar <= 90)
						{
							methodName = "set" + fieldName.substring(2);
						}
					}
				}
				// The setter must be public and take exactly the field type. It is looked up
				// before the null check, so a missing setter makes the whole call return null even
				// when the value is JSON null.
				setMethod = clz.getMethod(methodName, type);
				if (jsonObject.isNull(name))
				{
					continue; // 当json为空值时，不需要
				}
				// Without a DateFormat, or with time true, the value is read as epoch
				// milliseconds. With time false, the text is parsed with the pattern.
				if (isDate)
				{
					Date date = null;
					if (dateFormat != null)
					{
						if (!dateFormat.time())
						{
							SimpleDateFormat sdf = new SimpleDateFormat(dateFormat.value());
							date = sdf.parse(jsonObject.getString(name));
						}
						else
						{
							date = new Date(jsonObject.getLong(name));
						}
					}
					else
					{
						date = new Date(jsonObject.getLong(name));
					}
					setMethod.invoke(obj, date);
				}
				else if (isList)
				{
					// The field's generic type, for example List<Item>, tells invokeList the
					// element class.
					Type g = field.getGenericType();
					List<?> list = invokeList(g, jsonObject.getJSONArray(name));
					setMethod.invoke(obj, list);
				}
				else if (isEnum)
				{
					// The JSON string must match a constant name exactly. Otherwise valueOf throws
					// IllegalArgumentException, which is caught below and the call returns null.
					setMethod.invoke(obj, Enum.valueOf((Class) type, jsonObject.getString(name)));
				}
				else if (isPrimitive || isString)
				{
					// The value for a String field with DateFormat is parsed from pattern text or
					// epoch milliseconds and then reformatted with the pattern. For example, 0
					// with the default pattern gives 1970-01-01 00:00:00 in a UTC default time
					// zone.
					if (isString && dateFormat != null)
					{
						Date date = null;
						if (!dateFormat.time())
						{
							SimpleDateFormat sdf = new SimpleDateFormat(dateFormat.value());
							date = sdf.parse(jsonObject.getString(name));
						}
						else
						{
							date = new Date(jsonObject.getLong(name));
						}
						setMethod.invoke(obj, new SimpleDateFormat(dateFormat.value()).format(date));
					}
					else
					{
						invokePrimary(obj, setMethod, type, jsonObject.getString(name));
					}
				}
				else
				{
					// Any other type is mapped as a nested object. A null result from that call is
					// still passed to the setter.
					o = invokeObject(type, jsonObject.getJSONObject(name));
					setMethod.invoke(obj, o);
				}
			}
			return (T) obj;
		}
		catch ( NoSuchMethodException e )
		{
			e.printStackTrace();
		}
		catch ( IllegalArgumentException e )
		{
			e.printStackTrace();
		}
		catch ( IllegalAccessException e )
		{
			e.printStackTrace();
		}
		catch ( InvocationTargetException e )
		{
			e.printStackTrace();
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
		catch ( InstantiationException e )
		{
			e.printStackTrace();
		}
		catch ( ParseException e )
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Dispatches on the simple type name. For int, an empty string becomes 0. Parse errors are
	 * NumberFormatException, which invokeObject catches as IllegalArgumentException. parseBoolean
	 * gives false for anything other than "true". Other names, such as short, leave the field
	 * unset.
	 */
	private void invokePrimary(Object object, Method method, Class<?> type, String value) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException
	{
		String typeName = type.getSimpleName();
		if ("String".equals(typeName))
		{
			method.invoke(object, value);
		}
		else if ("int".equals(typeName) || "Integer".equals(typeName))
		{
			if (value.equals("") || value == null)
			{
				method.invoke(object, 0);
			}
			else
			{
				method.invoke(object, Integer.parseInt(value));
			}
		}
		else if ("float".equals(typeName) || "Float".equals(typeName))
		{
			method.invoke(object, Float.parseFloat(value));
		}
		else if ("double".equals(typeName) || "Double".equals(typeName))
		{
			method.invoke(object, Double.parseDouble(value));
		}
		else if ("boolean".equals(typeName) || "Boolean".equals(typeName))
		{
			method.invoke(object, Boolean.parseBoolean(value));
		}
		else if ("long".equals(typeName) || "Long".equals(typeName))
		{
			method.invoke(object, Long.parseLong(value));
		}
	}

	/**
	 * Reads the stream in 1024-byte chunks and closes it even when a read fails. It returns raw
	 * bytes, not text.
	 */
	public byte[] inputStreamToString(InputStream inputStream) throws Exception
	{
		ByteArrayOutputStream arrayBuffer = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		try
		{
			while ( true )
			{
				int len = inputStream.read(b);
				if (len == -1)
					break;
				arrayBuffer.write(b, 0, len);
			}
		}
		finally
		{
			inputStream.close();
		}
		byte[] bytes = arrayBuffer.toByteArray();
		arrayBuffer.close();
		return bytes;
	}
}
