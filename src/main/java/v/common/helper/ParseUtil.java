/*
 * Converts a string to a value of a requested wrapper type, or returns a default for null, empty
 * or unparsable input. parse dispatches on the class object, sends Boolean through a lenient
 * private parser, and swallows exceptions from the numeric, char and class conversions.
 */
package v.common.helper;

/** 字符串转换成对应数据类型值的工具类 */
public final class ParseUtil {
	
	/**
	 * 解析成布尔值,"1"-true,"0"-false,忽略大小写"true"-true,忽略大小写"false"-false;null或无法解析则返回默认值
	 */
	private static final Boolean parseBoolean(String str, Boolean defVal) {
		if (str == null) {
			return defVal;
		} else if (str.equalsIgnoreCase("true")) {
			return true;
		} else if (str.equalsIgnoreCase("false")) {
			return false;
		} else if (str.equals("1")) {
			return true;
		} else if (str.equals("0")) {
			return false;
		} else {
			// Any other text, such as "yes" or "2", gives defVal.
			return defVal;
		}
	}

	/**
	 * 转换成对应类型的值;null、空串或无法解析则返回null
	 */
	public static final <T> T parse(String str, Class<T> clazz) {
		return parse(str, clazz, null);
	}

	/**
	 * 转换成对应类型的值;null、空串(String类型除外)或无法解析则返回默认值
	 */
	@SuppressWarnings(value = "unchecked")
	public static final <T> T parse(String str, Class<T> clazz, T defVal) {
		if (str == null) {
			return defVal;
		}
		if (clazz == String.class) {
			return (T) str;
		}
		// String returns before this check, so an empty string stays "" instead of becoming the
		// default.
		if (str.isEmpty()) {
			return defVal;
		}
		if (clazz == Boolean.class) {
			return (T) parseBoolean(str, (Boolean) defVal);
		}
		try {
			if (clazz == Integer.class) {
				return (T) new Integer(str);
			} else if (clazz == Long.class) {
				return (T) new Long(str);
			} else if (clazz == Double.class) {
				return (T) new Double(str);
			} else if (clazz == Byte.class) {
				return (T) new Byte(str);
			} else if (clazz == Float.class) {
				return (T) new Float(str);
			} else if (clazz == Short.class) {
				return (T) new Short(str);
			} else if (clazz == Character.class) {
				// Only the first character is kept: "abc" gives 'a'.
				return (T) new Character(str.charAt(0));
			} else if (clazz == Class.class) {
				return (T) Class.forName(str);
			} else {
				// Classes not listed, including primitive ones such as int.class, get the default,
				// since only wrapper classes are compared.
				return defVal;
			}
		} catch (Exception ignore) {
		}
		return defVal;
	}
	
}
