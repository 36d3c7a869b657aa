/*
 * Static reflection helpers covering modifier checks, class lookup, and collecting fields and
 * methods across a class hierarchy. They also find no-argument @PostConstruct or @PreDestroy
 * methods, create instances through a no-argument constructor, and read or write field values.
 * Hierarchy walks recurse to the root first, so subclass entries overwrite superclass ones in
 * insertion-ordered maps. Every helper that catches a reflective exception rethrows it wrapped in
 * RuntimeException.
 */
package v.common.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/** java反射工具类 */
public final class ReflectUtil {
	
	/** 判断字段是否为静态 */
	public static final boolean isStatis(Field field) {
		return Modifier.isStatic(field.getModifiers());
	}

	/** 判断方法是否为静态方法 */
	public static final boolean isStatis(Method method) {
		return Modifier.isStatic(method.getModifiers());
	}

	/** 判断字段是否为final */
	public static final boolean isFinal(Field field) {
		return Modifier.isFinal(field.getModifiers());
	}

	/** 判断方法是否为final */
	public static final boolean isFinal(Method method) {
		return Modifier.isFinal(method.getModifiers());
	}

	/** 判断类是否为final */
	public static final boolean isFinal(Class<?> clazz) {
		return Modifier.isFinal(clazz.getModifiers());
	}

	/** 判断类是否为抽象类 */
	public static final boolean isAbstract(Class<?> clazz) {
		return Modifier.isAbstract(clazz.getModifiers());
	}

	/** 按完整类名获取类 */
	public static final Class<?> getClassByName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** 获取类型及其父类声明的所有字段,同名字段以子类为准 */
	public static final List<Field> getAllFields(Class<?> clazz) {
		// A LinkedHashMap keeps the position where a name first appeared; a later put replaces the
		// value but not the position. If A declares x and y, and B extends A with y and z, the
		// result is x, B's y, z.
		Map<String, Field> fieldmap = new LinkedHashMap<String, Field>();
		getAllFields(clazz, fieldmap);
		return new ArrayList<Field>(fieldmap.values());
	}

	/** 获取类型的所有字段 */
	private static final void getAllFields(Class<?> clazz, Map<String, Field> fieldmap) {
		// Superclasses fill the map first, so the subclass's declared fields overwrite same-named
		// entries; interfaces are not visited.
		if (clazz.getSuperclass() != null) {
			getAllFields(clazz.getSuperclass(), fieldmap);
		}
		for (Field field : clazz.getDeclaredFields()) {
			// Fields are keyed by simple name only, so a superclass field hidden by a same-named
			// subclass field is dropped even when its type differs.
			fieldmap.put(field.getName(), field);
		}
	}

	/** 获取类型及其父类声明的所有方法,签名相同的以子类为准 */
	public static final List<Method> getAllMethods(Class<?> clazz) {
		Map<String, Method> methodmap = new LinkedHashMap<String, Method>();
		getAllMethods(clazz, methodmap);
		return new ArrayList<Method>(methodmap.values());
	}

	/** 获取类型的所有方法 */
	private static final void getAllMethods(Class<?> clazz, Map<String, Method> methodmap) {
		// The recursion reaches Object itself, so Object's declared methods are in the result too.
		if (clazz.getSuperclass() != null) {
			getAllMethods(clazz.getSuperclass(), methodmap);
		}
		for (Method method : clazz.getDeclaredMethods()) {
			// The key is the name plus parameter types, ignoring return type, so an override
			// replaces the superclass method with the same parameters.
			methodmap.put(getMethodStr(method), method);
		}
	}

	/** 获取方法的特征表示 */
	private static final String getMethodStr(Method method) {
		StringBuilder methodStr = new StringBuilder(128);
		methodStr.append(method.getName());
		methodStr.append('(');
		Class<?>[] paramclazzs = method.getParameterTypes();
		for (int i = 0, l = paramclazzs.length; i < l; i++) {
			if (i > 0) {
				methodStr.append(',');
			}
			// Class.getName gives JVM names for arrays: foo(int, String[]) becomes
			// "foo(int,[Ljava.lang.String;)".
			methodStr.append(paramclazzs[i].getName());
		}
		methodStr.append(')');
		return methodStr.toString();
	}

	/** 获取类的实例化后的需要执行的方法 */
	public static final Method getInitMethod(Class<?> clazz) {
		// The walk goes from the class upward and stops before Object, so a subclass's annotated
		// method is found before a superclass's. Only the first match is returned, and
		// getDeclaredMethods has no defined order within one class.
		for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Method method : clazz.getDeclaredMethods()) {
				// Only no-argument methods qualify; an annotated method with parameters is
				// skipped.
				if (method.getParameterTypes().length == 0 && method.getAnnotation(PostConstruct.class) != null) {
					// Making the method accessible lets callers invoke private or protected
					// lifecycle methods directly.
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	/** 获取类的销毁时执行的方法 */
	public static final Method getDestoryMethod(Class<?> clazz) {
		// Same search as getInitMethod, matching @PreDestroy instead.
		for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getParameterTypes().length == 0 && method.getAnnotation(PreDestroy.class) != null) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	/** 构造一个对象实例 */
	public static final <T> T newObj(Class<T> clazz) {
		try {
			// Needs a no-argument constructor of any visibility; if none exists,
			// NoSuchMethodException is wrapped and rethrown. An exception thrown inside the
			// constructor arrives as an InvocationTargetException inside the RuntimeException.
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 字段值获取
	public static final Object get(Field field, Object obj) {
		try {
			// For a static field obj is ignored and may be null. No setAccessible is done here, so
			// a field the caller cannot access fails with a wrapped IllegalAccessException.
			return field.get(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The typed getters follow Field's widening rules: getLong on an int field works, but getInt
	 * on a long field throws IllegalArgumentException, which is rethrown.
	 */
	public static final boolean getBoolean(Field field, Object obj) {
		try {
			return field.getBoolean(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final byte getByte(Field field, Object obj) {
		try {
			return field.getByte(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final short getShort(Field field, Object obj) {
		try {
			return field.getShort(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final char getChar(Field field, Object obj) {
		try {
			return field.getChar(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final int getInt(Field field, Object obj) {
		try {
			return field.getInt(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final long getLong(Field field, Object obj) {
		try {
			return field.getLong(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final float getFloat(Field field, Object obj) {
		try {
			return field.getFloat(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final double getDouble(Field field, Object obj) {
		try {
			return field.getDouble(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 字段值设置
	public static final void set(Field field, Object obj, Object value) {
		try {
			// For a primitive field the value is unboxed and widened; null or a type that cannot
			// convert throws IllegalArgumentException, rethrown here.
			field.set(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The typed setters take the primitive directly without boxing and use the same widening
	 * rules, so setInt works on a long field but not on a short one.
	 */
	public static final void setBoolean(Field field, Object obj, boolean value) {
		try {
			field.setBoolean(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setByte(Field field, Object obj, byte value) {
		try {
			field.setByte(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setShort(Field field, Object obj, short value) {
		try {
			field.setShort(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setChar(Field field, Object obj, char value) {
		try {
			field.setChar(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setInt(Field field, Object obj, int value) {
		try {
			field.setInt(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setLong(Field field, Object obj, long value) {
		try {
			field.setLong(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setFloat(Field field, Object obj, float value) {
		try {
			field.setFloat(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setDouble(Field field, Object obj, double value) {
		try {
			field.setDouble(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
