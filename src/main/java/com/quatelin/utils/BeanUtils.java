package com.quatelin.utils;

import com.quatelin.JSON.JSONObject;
import com.quatelin.mobile.debug.Debug;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

public class BeanUtils {
	/**
	 * Copies each value of the JSON into the bean's field of the same name (its own or inherited,
	 * of any visibility), converting it to the field's type. Keys without a field are skipped, and
	 * a value that does not convert leaves its field as it was.
	 */
	public static void jsonToBean(JSONObject json, Object bean) {
		Iterator<String> keys = json.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			Field field = findField(bean.getClass(), key);
			if (field == null)
				continue;

			try {
				field.setAccessible(true);
				field.set(bean, convert(json.get(key), field.getType()));
			}
			catch (Exception x) {
				Debug.log("Problem setting field " + key, x);
			}
		}
	}

	private static Field findField(Class<?> type, String name) {
		for (; type != null && type != Object.class; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers))
					return field;
			}
			catch (NoSuchFieldException x) {
			}
		}

		return null;
	}

	private static Object convert(Object value, Class<?> type) {
		if (value == null || value == JSONObject.NULL)
			return null;

		if (type == String.class)
			return value.toString();
		if (type == int.class || type == Integer.class)
			return (value instanceof Number) ? ((Number) value).intValue() : Integer.parseInt(value.toString());
		if (type == long.class || type == Long.class)
			return (value instanceof Number) ? ((Number) value).longValue() : Long.parseLong(value.toString());
		if (type == float.class || type == Float.class)
			return (value instanceof Number) ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
		if (type == double.class || type == Double.class)
			return (value instanceof Number) ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
		if (type == boolean.class || type == Boolean.class)
			return (value instanceof Boolean) ? value : Boolean.parseBoolean(value.toString());

		return value;
	}
}
