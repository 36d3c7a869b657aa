/*
 * Naming and type helpers for PropertyMapper: builds indexed and dotted keys, pulls a map key out
 * of a longer property key, turns setter and field names into property names, and picks concrete
 * classes for collection and map interfaces and for generic array components.
 */
package v.common.property;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import v.common.helper.StrUtil;

public class PropertyParseUtil {

	/**
	 * For "a" and 2 this gives "a[2]".
	 */
	public static final String getArrayName(String name, int index) {
		return new StringBuilder(name).append('[').append(index).append(']').toString();
	}

	/**
	 * Joins with '.', so "m" and "k" give "m.k"; the builder is sized exactly so sbToString finds
	 * it full and may share its array.
	 */
	public static final String buildName(String prefix, String name) {
		return StrUtil.sbToString(new StringBuilder(prefix.length() + 1 + name.length()).append(prefix).append('.').append(name));
	}

	/**
	 * Returns key from offset-1 up to the first '.' at or after offset, or null when there is
	 * none; for "m.ab.x" and offset 3 this is "ab".
	 */
	public static final String getName(String key, int offset) {
		int keyEnd = key.indexOf('.', offset);
		if (keyEnd == -1) {
			return null;
		}
		return key.substring(offset - 1, keyEnd);
	}

	/**
	 * Needs a name of at least four chars, as its caller checks; the exact capacity lets
	 * sbToString share the builder's array.
	 */
	static final String getParamName(String methodName) {
		// strips the "set" prefix and lower-cases the first letter
		StringBuilder sb = new StringBuilder(methodName.length() - 3).append(methodName,
				3, methodName.length());
		sb.setCharAt(0, Character.toLowerCase(methodName.charAt(3)));
		return StrUtil.sbToString(sb);
	}

	static final String getParamName(Field field) {
		String name = field.getName();
		Class<?> fieldType = field.getType();
		// Only boolean or Boolean fields named "is" plus an upper-case letter are renamed:
		// "isActive" gives "active", while "island" and "is" stay as they are.
		if ((fieldType == boolean.class || fieldType == Boolean.class) && name.startsWith("is") && name.length() > 2
				&& Character.isUpperCase(name.charAt(2))) {
			return Character.toLowerCase(name.charAt(2)) + name.substring(3);
		}
		return name;
	}

	static final Class<?> checkCollectionType(Class<?> clz) {
		// Interfaces other than the five listed, and all classes, pass through unchanged.
		if (clz.isInterface()) {
			if (clz == Collection.class) {
				return ArrayList.class;
			} else if (clz == Set.class) {
				return HashSet.class;
			} else if (clz == List.class) {
				return ArrayList.class;
			} else if (clz == Queue.class) {
				return LinkedList.class;
			} else if (clz == Deque.class) {
				return LinkedList.class;
			}
		}
		return clz;
	}

	static final Class<?> checkMapType(Class<?> clz) {
		// Only Map itself is replaced; other map types pass through.
		if (clz == Map.class) {
			return HashMap.class;
		}
		return clz;
	}

	static final Class<?> getGArrayRawComType(GenericArrayType gArrayType) {
		Type comType = gArrayType.getGenericComponentType();
		// For List<String>[] this returns List; for List<String>[][] the recursion yields List and
		// the result is List[]; a type-variable component throws.
		if (comType instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) comType).getRawType();
		} else if (comType instanceof GenericArrayType) {
			return Array.newInstance(getGArrayRawComType((GenericArrayType) comType), 0).getClass();
		} else {
			throw new RuntimeException("unknown generic array component Type:" + comType);
		}
	}

}
