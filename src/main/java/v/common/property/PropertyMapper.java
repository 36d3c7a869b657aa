/*
 * Builds objects and collections by reflection from a flat map of string keys to string values.
 * Each class gets one PropertyParser kept in parserMap: primitives, their wrappers, String and
 * their arrays are pre-registered, and any other class gets a parser on first use, built from its
 * one-argument setX methods and non-final fields as filtered by the optional handler.
 * Parameterized Collection and Map types and generic arrays are resolved per member into wrapping
 * parsers around their element parser. Keys use PropertyParseUtil's naming: name[i] for indexed
 * items and name.key for map entries.
 */
package v.common.property;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import v.common.helper.ReflectUtil;
import v.common.property.annotation.PropertiesPackage;
import v.common.property.param.FieldParseSetter;
import v.common.property.param.MethodParseSetter;
import v.common.property.parser.BasePropertyParser;
import v.common.property.parser.CollectionPropertyParser;
import v.common.property.parser.MapPropertyParser;
import v.common.property.parser.ObjArrayPropertyParser;
import v.common.property.parser.ObjPropertyParser;

public class PropertyMapper {

	/**
	 * Holds parsers only for plain Class keys; the wrapping parsers made for generic member types
	 * aren't stored.
	 */
	protected final Map<Class<?>, PropertyParser> parserMap;
	/**
	 * May be null, in which case every qualifying field and setter is bound.
	 */
	protected final PropertyObjParserHandler handler;

	public PropertyMapper() {
		this(null);
	}

	public PropertyMapper(PropertyObjParserHandler handler) {
		this.handler = handler;
		this.parserMap = new ConcurrentHashMap<Class<?>, PropertyParser>();
		init();
	}

	/**
	 * Each primitive and its wrapper share one parser instance.
	 */
	private void init() {
		parserMap.put(boolean.class, BasePropertyParser.BOOL);
		parserMap.put(byte.class, BasePropertyParser.BYTE);
		parserMap.put(short.class, BasePropertyParser.SHORT);
		parserMap.put(char.class, BasePropertyParser.CHAR);
		parserMap.put(int.class, BasePropertyParser.INT);
		parserMap.put(long.class, BasePropertyParser.LONG);
		parserMap.put(float.class, BasePropertyParser.FLOAT);
		parserMap.put(double.class, BasePropertyParser.DOUBLE);
		parserMap.put(Class.class, BasePropertyParser.CLASS);

		parserMap.put(Boolean.class, BasePropertyParser.BOOL);
		parserMap.put(Byte.class, BasePropertyParser.BYTE);
		parserMap.put(Short.class, BasePropertyParser.SHORT);
		parserMap.put(Character.class, BasePropertyParser.CHAR);
		parserMap.put(Integer.class, BasePropertyParser.INT);
		parserMap.put(Long.class, BasePropertyParser.LONG);
		parserMap.put(Float.class, BasePropertyParser.FLOAT);
		parserMap.put(Double.class, BasePropertyParser.DOUBLE);
		parserMap.put(String.class, BasePropertyParser.STR);

		parserMap.put(boolean[].class, BasePropertyParser.BOOLS);
		parserMap.put(byte[].class, BasePropertyParser.BYTES);
		parserMap.put(short[].class, BasePropertyParser.SHORTS);
		parserMap.put(char[].class, BasePropertyParser.CHARS);
		parserMap.put(int[].class, BasePropertyParser.INTS);
		parserMap.put(long[].class, BasePropertyParser.LONGS);
		parserMap.put(float[].class, BasePropertyParser.FLOATS);
		parserMap.put(double[].class, BasePropertyParser.DOUBLES);
		parserMap.put(String[].class, BasePropertyParser.STRS);
	}

	@Override
	protected void finalize() throws Throwable {
		parserMap.clear();
	}

	/**
	 * Instantiates clz through ReflectUtil and fills it from the prefixes named by
	 * PropertiesPackage annotations.
	 */
	public <T> T parse(Map<String, String> properties, Class<T> clz) {
		T obj = ReflectUtil.newObj(clz);
		setProperties(obj, properties);
		return obj;
	}

	/**
	 * Same, but reads only the entries under the single prefix name.
	 */
	public <T> T parse(Map<String, String> properties, String name, Class<T> clz) {
		T obj = ReflectUtil.newObj(clz);
		setProperties(obj, properties, name);
		return obj;
	}

	/**
	 * Does nothing when obj's class resolves to a non-object parser, such as for a String or an
	 * array; a hierarchy without any PropertiesPackage annotation also sets nothing.
	 */
	public void setProperties(Object obj, Map<String, String> properties) {
		Class<?> clz = obj.getClass();
		PropertyParser parser = getParser(clz);
		if (!(parser instanceof ObjPropertyParser)) {
			return;
		}
		ObjPropertyParser objParser = (ObjPropertyParser) parser;
		LinkedList<String> names = new LinkedList<String>();
		// Walks from obj's class up to but excluding Object, collecting one prefix per annotated
		// class, subclass first.
		while (clz != Object.class) {
			PropertiesPackage packAnn = clz.getAnnotation(PropertiesPackage.class);
			if (packAnn != null) {
				names.add(packAnn.value());
			}
			clz = clz.getSuperclass();
		}
		// superclass prefixes are applied first
		Iterator<String> itor = names.descendingIterator();
		while (itor.hasNext()) {
			objParser.setProperties(obj, properties, itor.next());
		}
	}

	/**
	 * Fills obj from the entries under prefix; non-object parsers are skipped without error.
	 */
	public void setProperties(Object obj, Map<String, String> properties, String prefix) {
		PropertyParser parser = getParser(obj.getClass());
		if (parser instanceof ObjPropertyParser) {
			((ObjPropertyParser) parser).setProperties(obj, properties, prefix);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> parseList(Map<String, String> properties, String name, Class<T> componentType) {
		PropertyParser parser = getParser(componentType);
		List<T> list = new ArrayList<T>(16);
		T single = (T) parser.parse(properties, name);
		if (single != null) {
			list.add(single);
		}
		int index = 0;
		do {
			T e = (T) parser.parse(properties, PropertyParseUtil.getArrayName(name, index++));
			if (e == null) {
				break;
			} else {
				list.add(e);
			}
		} while (true);
		return list;
	}

	@SuppressWarnings("unchecked")
	public <T> Set<T> parseSet(Map<String, String> properties, String name, Class<T> componentType) {
		PropertyParser parser = getParser(componentType);
		Set<T> set = new HashSet<T>();
		T single = (T) parser.parse(properties, name);
		if (single != null) {
			set.add(single);
		}
		int index = 0;
		do {
			T e = (T) parser.parse(properties, PropertyParseUtil.getArrayName(name, index++));
			if (e == null) {
				break;
			} else {
				set.add(e);
			}
		} while (true);
		return set;
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, T> parseMap(Map<String, String> properties, String name, Class<T> valueType) {
		PropertyParser parser = getParser(valueType);
		Map<String, T> map = new HashMap<String, T>();
		int offset = name.length() + 2;
		for (Object k : properties.keySet()) {
			String key = k.toString();
			// Keys shorter than offset can't hold a map key after the name.
			if (key.length() < offset) {
				continue;
			}
			String mapKey = PropertyParseUtil.getName(key, offset);
			if (mapKey == null) {
				continue;
			}
			T single = (T) parser.parse(properties, PropertyParseUtil.buildName(name, mapKey));
			if (single != null) {
				map.put(mapKey, single);
			}
		}
		return map;
	}

	/**
	 * Double-checked lookup: the lock on this ensures one parser per class, and since it is
	 * reentrant, the nested getParser calls made while building a parser don't block.
	 */
	private final PropertyParser getParser(Class<?> clz) {
		PropertyParser parser = parserMap.get(clz);
		if (parser != null) {
			return parser;
		}
		synchronized (this) {
			parser = parserMap.get(clz);
			if (parser != null) {
				return parser;
			}
			return createPutParser(clz);
		}
	}

	private final PropertyParser createPutParser(Class<?> clz) {
		PropertyParser parser;
		// Raw Collection and Map classes carry no element type, so they are accepted only through
		// generic member types in getParser0.
		if (Collection.class.isAssignableFrom(clz)) {
			throw new RuntimeException("unsupport collection type:" + clz.getName());
		} else if (Map.class.isAssignableFrom(clz)) {
			throw new RuntimeException("unsupport map type:" + clz.getName());
		} else if (clz.isArray()) {
			// The element parser is resolved first, so for Foo[][] the parsers of Foo and Foo[]
			// are cached before the outer one.
			Class<?> comClz = clz.getComponentType();
			parser = new ObjArrayPropertyParser(getParser(comClz), comClz);
			parserMap.put(clz, parser);
		} else {
			ObjPropertyParser objParser = new ObjPropertyParser(clz);
			parser = objParser;
			// registered before init so self-referencing types resolve
			parserMap.put(clz, parser);
			initObjParser(objParser);
		}
		return parser;

	}

	private final void initObjParser(ObjPropertyParser objParser) {
		List<Method> methods = ReflectUtil.getAllMethods(objParser.getClz());
		// Keeps setters in method order, then fields; a later setter with the same derived name,
		// such as an overload, replaces the earlier one.
		Map<String, PropertyParamParseSetter> setters = new LinkedHashMap<String, PropertyParamParseSetter>();
		for (Method method : methods) {
			String methodName = method.getName();
			// A method qualifies with a name of at least four chars starting with "set" and
			// exactly one parameter, so "setFoo" binds as "foo".
			if (methodName.length() >= 4 && methodName.startsWith("set")
					&& method.getParameterTypes().length == 1 && (handler == null || handler.allowMethod(method))) {
				method.setAccessible(true);
				PropertyParser parser = getParser0(method.getGenericParameterTypes()[0]);
				String name = PropertyParseUtil.getParamName(methodName);
				PropertyParamParseSetter setter = new MethodParseSetter(name, method, parser);
				setters.put(name, setter);
			}
		}
		// setter methods take precedence over fields of the same name
		for (Field field : ReflectUtil.getAllFields(objParser.getClz())) {
			// Final fields are never bound.
			if (Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			// Boolean fields named like isX bind under x, so a setter setX takes precedence over a
			// field isX.
			String name = PropertyParseUtil.getParamName(field);
			if (!setters.containsKey(name) && (handler == null || handler.allowField(field))) {
				field.setAccessible(true);
				PropertyParser parser = getParser0(field.getGenericType());
				PropertyParamParseSetter setter = new FieldParseSetter(name, field, parser);
				setters.put(name, setter);
			}
		}
		objParser.addParser(setters.values());
	}

	/**
	 * Maps a member's declared type to a parser: List<Foo> becomes a collection parser over Foo's
	 * parser, Map<String, Foo> a map parser, other parameterized types use their raw class, and
	 * type variables or wildcards reach the exception.
	 */
	private final PropertyParser getParser0(Type type) {
		if (type instanceof ParameterizedType) {
			ParameterizedType pType = (ParameterizedType) type;
			Type[] actualTypes = pType.getActualTypeArguments();
			Class<?> rawType = (Class<?>) pType.getRawType();
			// A fresh wrapper is made on each call; only the element parser ends up cached.
			if (Collection.class.isAssignableFrom(rawType)) {
				return getCollectionParser(actualTypes[0], rawType);
			} else if (Map.class.isAssignableFrom(rawType)) {
				return getMapParser(actualTypes[0], actualTypes[1], rawType);
			}
			return getParser(rawType);
		} else if (type instanceof GenericArrayType) {
			return getGArrayParser((GenericArrayType) type);
		} else if (type instanceof Class) {
			return getParser((Class<?>) type);
		}
		throw new RuntimeException("unknown field type:" + type);
	}

	private final PropertyParser getCollectionParser(Type componentType, Class<?> rawType) {
		// Interfaces are replaced by a concrete class, for example List by ArrayList.
		rawType = PropertyParseUtil.checkCollectionType(rawType);
		PropertyParser parser = getParser0(componentType);
		return new CollectionPropertyParser(parser, rawType);
	}

	private final PropertyParser getMapParser(Type keyType, Type valueType, Class<?> rawType) {
		rawType = PropertyParseUtil.checkMapType(rawType);
		// Only a key type of exactly String is accepted, so Map<Object, Foo> or a type-variable
		// key throws.
		if (keyType != String.class) {
			throw new RuntimeException("field map key is not String:" + keyType);
		}
		PropertyParser parser = getParser0(valueType);
		return new MapPropertyParser(parser, rawType);
	}

	private final PropertyParser getGArrayParser(GenericArrayType type) {
		// For List<String>[] the element parser is built from List<String>, while the array's
		// runtime component class is the raw List.
		Type comType = type.getGenericComponentType();
		Class<?> rawComType = PropertyParseUtil.getGArrayRawComType(type);
		PropertyParser parser = getParser0(comType);
		return new ObjArrayPropertyParser(parser, rawComType);
	}

}
