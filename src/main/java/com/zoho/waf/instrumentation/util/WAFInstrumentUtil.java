package com.zoho.waf.instrumentation.util;

import java.util.Map;

/**
 * Names of classes, methods and signatures as the instrumentation configuration writes them: a class by its name
 * (primitives and arrays too), a method as name(descriptor), a signature as a JVM descriptor.
 */
public class WAFInstrumentUtil {

	private static final Map<String, Class<?>> PRIMITIVES = Map.of("boolean", boolean.class, "byte", byte.class, "char", char.class,
			"short", short.class, "int", int.class, "long", long.class, "float", float.class, "double", double.class, "void", void.class);

	private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(Boolean.class, boolean.class, Byte.class, byte.class, Character.class, char.class,
			Short.class, short.class, Integer.class, int.class, Long.class, long.class, Float.class, float.class, Double.class, double.class, Void.class, void.class);

	/** The class of this name (a primitive, an array as name[], or a class loaded by the loader) */
	public static Class<?> classForName(String className, ClassLoader classLoader) throws ClassNotFoundException {
		Class<?> primitive = PRIMITIVES.get(className);
		if (primitive != null) {
			return primitive;
		}
		if (className.endsWith("[]")) {
			return classForName(className.substring(0, className.length() - 2), classLoader).arrayType();
		}
		return Class.forName(className, false, classLoader);
	}

	/** The descriptor of a name(descriptor) or of a descriptor */
	public static String getSignature(String methodNameWithSignature) {
		int start = methodNameWithSignature.indexOf('(');
		return start > 0 ? methodNameWithSignature.substring(start) : methodNameWithSignature;
	}

	/** The name of a name(descriptor) */
	public static String getMethodName(String methodNameWithSignature) {
		if (methodNameWithSignature == null) {
			return null;
		}
		int end = methodNameWithSignature.indexOf('(');
		return end >= 0 ? methodNameWithSignature.substring(0, end) : methodNameWithSignature;
	}

	/** The primitive type of a wrapper class, or the class itself */
	public static Class<?> wrapperToPrimitive(Class<?> type) {
		Class<?> primitive = type != null ? WRAPPERS.get(type) : null;
		return primitive != null ? primitive : type;
	}
}
