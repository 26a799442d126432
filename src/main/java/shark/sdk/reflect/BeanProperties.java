/*
 * Builds, once per class, a map from property name to a Property that can write a value into an
 * instance through a field or a setter. forClass is the cached entry point and always uses the
 * method mode. In that mode collectProperties walks getAllMethods and sends no-argument methods to
 * addGetter and one-argument methods to addSetter. Both derive the name through propertyName and
 * merge a getter and a setter into one MethodProperty. Alias renames a property, Ignore excludes
 * it, and ObjectMapper uses isSimpleType and isAssignable to choose a conversion.
 */
package shark.sdk.reflect;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Inspects a class and collects its properties, either from its fields or from its
// getter and setter methods, so that values can be written into its instances.
public final class BeanProperties {
	/**
	 * Package-private so ObjectMapper can iterate the values directly. In the method mode the keys
	 * are the alias-resolved names; in the field mode they are the raw field names.
	 */
	Map<String, Property> properties;

	/**
	 * Created lazily by getInstanceCache and keyed by class name, not by Class object.
	 */
	private static Map<String, BeanProperties> instanceCache;

	/**
	 * Both this map and primitiveToWrapper serve only as membership sets for isSimpleType.
	 */
	private static Map<Class<?>, Class<?>> wrapperToPrimitive = new HashMap<Class<?>, Class<?>>() {
		{
			this.put(
					Integer.class, int.class);
			this.put(
					Byte.class, byte.class);
			this.put(
					Short.class, short.class);
			this.put(
					Long.class, long.class);
			this.put(
					Boolean.class, boolean.class);
			this.put(
					Character.class, char.class);
			this.put(
					Float.class, float.class);
			this.put(
					Double.class, double.class);
		}
	};

	private static Map<Class<?>, Class<?>> primitiveToWrapper = new HashMap<Class<?>, Class<?>>() {
		{
			this.put(
					int.class, Integer.class);
			this.put(
					byte.class, Byte.class);
			this.put(
					short.class, Short.class);
			this.put(
					long.class, Long.class);
			this.put(
					boolean.class, Boolean.class);
			this.put(
					char.class, Character.class);
			this.put(
					float.class, Float.class);
			this.put(
					double.class, Double.class);
		}
	};

	/**
	 * Names propertyName refuses, so Object.getClass never becomes a property called "class".
	 */
	private static final Set<String> ignoredMethodNames = new HashSet<String>() {
		{
			this.add(
					"getClass");
		}
	};

	/**
	 * Any string other than "Field" selects the getter/setter mode.
	 */
	private BeanProperties(Class<?> clazz, String propertyType) {
		if (propertyType.equals(
				"Field")) {
			this.properties = collectFields(clazz);
		} else {
			this.properties = collectProperties(clazz);
		}

	}

	private static Map<String, BeanProperties> getInstanceCache() {
		if (instanceCache == null) {
			instanceCache = new HashMap<>();
		}

		return instanceCache;
	}

	/**
	 * Reduces a generic type to a raw class: List<String> gives List, and "? extends Number" gives
	 * its first upper bound, Number.
	 */
	private static Class<?> toClass(Type type) {
		if (type instanceof ParameterizedType) {
			return toClass(((ParameterizedType) type).getRawType());
		}
		if (type instanceof WildcardType) {
			return toClass(((WildcardType) type).getUpperBounds()[0]);
		}
		return (Class<?>) type;
	}

	/**
	 * The argument order is the reverse of Class.isAssignableFrom: isAssignable(ArrayList.class,
	 * List.class) is true.
	 */
	public static boolean isAssignable(Class<?> from, Class<?> to) {
		return to.isAssignableFrom(from);
	}

	/**
	 * Getters are names starting with "is" or "get". A getter's or setter's alias only replaces the
	 * stored one when present.
	 */
	private static void addGetter(Map<String, Property> properties, Method method) {
		String name = propertyName(
				method, "is", "get");
		Alias alias = method.getAnnotation(
				Alias.class);
		if (name != null && !"".equals(name)) {
			Class<?> type = method.getReturnType();
			if (type != null) {
				BeanProperties.MethodProperty property;
				// If addSetter saw this name first, the getter joins the same property, which
				// keeps the setter's parameter type as its type.
				if (properties.containsKey(name)) {
					property = (BeanProperties.MethodProperty) properties.get(
							name);
					property.getter = method;
				} else {
					property = new BeanProperties.MethodProperty(
							name, type);
					property.getter = method;
					properties.put(
							name, property);
				}

				if (alias != null) {
					property.alias = alias;
				}
				// Annotations are stored by annotation type, so a getter's annotation replaces a
				// setter's annotation of the same type, and the reverse.
				Annotation[] annotations = method.getAnnotations();
				int count = annotations.length;

				for (int index = 0; index < count; ++index) {
					Annotation annotation = annotations[index];
					property.addAnnotation(
							annotation);
				}
			}

		}
	}

	/**
	 * Field mode: the fields come from Reflections.getFields, filtered by isPersistentField. The
	 * map key stays the Java field name even when an Alias changes what getName returns.
	 */
	private static Map<String, Property> collectFields(Class<?> clazz) {
		Map<String, Property> fieldMap = new HashMap<>();

		for (Field field : Reflections.getFields(clazz, (f) -> isPersistentField(
				f))) {
			Class<?> fieldType1 = field.getType();
			BeanProperties.FieldProperty property = new BeanProperties.FieldProperty(
					field.getName(),
					fieldType1);
			property.field = field;
			Annotation[] annotations = field.getAnnotations();
			int count = annotations.length;

			for (int index = 0; index < count; ++index) {
				Annotation annotation = annotations[index];
				property.addAnnotation(
						annotation);
			}

			property.alias = field.getAnnotation(
					Alias.class);
			fieldMap.put(
					field.getName(), property);
		}

		return fieldMap;
	}

	private static Map<String, Property> collectProperties(Class<?> clazz) {
		Map<String, Property> propertyMap = new HashMap<>();
		Iterator<Method> methodIterator = getAllMethods(
				clazz).iterator();

		// The outer loop body runs only once, because it ends in a return.
		while (true) {
			while (methodIterator.hasNext()) {
				Method method = methodIterator.next();
				if (method.getAnnotation(
						Ignore.class) == null) {
					if (method.getParameterTypes().length == 0) {
						addGetter(
								propertyMap, method);
					} else if (method.getParameterTypes().length == 1) {
						addSetter(
								propertyMap, method);
					}
				}
			}

			// Rekeys by getName so an Alias value replaces the derived name. If two properties
			// resolve to the same name, the later one in HashMap iteration order wins.
			Map<String, Property> result = new HashMap<>();
			Iterator<Map.Entry<String, Property>> entryIterator = propertyMap.entrySet()
					.iterator();

			while (entryIterator.hasNext()) {
				Map.Entry<String, Property> entry = entryIterator.next();
				result.put(
						entry.getValue().getName(), entry.getValue());
			}

			return result;
		}
	}

	/**
	 * getMethods already includes inherited public methods, so a public method can be added once
	 * for each level of the hierarchy. addGetter and addSetter then just reassign the same
	 * property entry.
	 */
	private static Iterable<Method> getAllMethods(Class<?> clazz) {
		List<Method> methods = new ArrayList<>();
		Class result = clazz;

		while (result != null) {
			Method[] classMethods = result.getMethods();
			int count = classMethods.length;

			for (int index = 0; index < count; ++index) {
				Method method = classMethods[index];
				method.setAccessible(
						true);
				methods.add(
						method);
			}

			result = result.getSuperclass();
		}

		return methods;
	}

	/**
	 * Skips static fields, fields whose names start with "this$" (an inner class's outer-instance
	 * reference), fields marked with Ignore, and transient fields.
	 */
	private static boolean isPersistentField(Field field) {
		return !Modifier.isStatic(
				field.getModifiers()) && !field.getName()
				.startsWith(
						"this$") && field.getAnnotation(
						Ignore.class) == null
				&& !Modifier.isTransient(
				field.getModifiers());
	}

	/**
	 * The property's type is taken from the setter's single parameter when the setter creates the
	 * entry.
	 */
	private static void addSetter(Map<String, Property> properties, Method method) {
		String name = propertyName(
				method, "set");
		if (name != null && !"".equals(
				name)) {
			BeanProperties.Alias alias =
					method.getAnnotation(
							Alias.class);
			Class<?>[] parameterTypes = method.getParameterTypes();
			if (parameterTypes.length != 1) {
				return;
			}

			BeanProperties.MethodProperty property;
			if (properties.containsKey(
					name)) {
				property = (BeanProperties.MethodProperty) properties.get(
						name);
				property.setter = method;
			} else {
				property = new BeanProperties.MethodProperty(
						name, parameterTypes[0]);
				property.setter = method;
				properties.put(
						name, property);
			}

			if (alias != null) {
				property.alias = alias;
			}

			Annotation[] annotations = method.getAnnotations();
			int count = annotations.length;

			for (int index = 0; index < count; ++index) {
				Annotation annotation = annotations[index];
				property.addAnnotation(
						annotation);
			}

		}
	}

	/**
	 * The first call for a class builds and stores its properties; later calls with a class of the
	 * same name return that same instance.
	 */
	public static BeanProperties forClass(Class<?> clazz) {
		String className = clazz.getName();
		if (getInstanceCache().containsKey(
				className)) {
			return (BeanProperties) getInstanceCache().get(
					className);
		} else {
			BeanProperties prop = new BeanProperties(clazz, "Method");
			getInstanceCache().put(
					className, prop);
			return (BeanProperties) getInstanceCache().get(
					className);
		}
	}

	@Target({ElementType.METHOD, ElementType.TYPE, ElementType.FIELD})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Alias {
		// A present Alias without a value makes getName return "".
		String value() default "";
	}

	@Target({ElementType.METHOD, ElementType.FIELD})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Ignore {
	}

	/**
	 * type is what ObjectMapper checks to choose array, list, map, bean, String or raw handling;
	 * alias and type stay package-private for the builders in this class.
	 */
	public abstract static class Property {
		Alias alias;
		Class<?> type;
		private String name;
		private Map<Class<?>, Annotation> annotations;

		public Property(String name, Class<?> type) {
			this.type = type;
			this.name = name;
			this.annotations = new HashMap<>();
		}

		public abstract void set(Object target, Object value) throws IllegalAccessException, InvocationTargetException;

		public abstract boolean isWritable();

		public abstract Class<?>[] getTypeArguments();

		final void addAnnotation(Annotation annotation) {
			this.annotations.put(
					annotation.annotationType(), annotation);
		}

		public final String getName() {
			// An Alias annotation, when present, takes precedence over the derived or field name.
			return this.alias != null ? this.alias.value() : this.name;
		}

		@Override
		public String toString() {
			return "property:" + this.getName();
		}
	}

	private static final class FieldProperty extends BeanProperties.Property {
		Field field;
		private Class<?>[] typeArguments;

		public FieldProperty(String name, Class<?> type) {
			super(name, type);
		}

		@Override
		public final boolean isWritable() {
			// collectFields assigns the field right after construction, so every property built
			// there is writable.
			return this.field != null;
		}

		/**
		 * Casts each actual type argument straight to Class, so List<String> gives [String]. Only
		 * parameterized results are cached; other field types get a new empty array on each call.
		 */
		@Override
		public final Class<?>[] getTypeArguments() {
			if (this.typeArguments != null) {
				return this.typeArguments;
			} else {
				Class[] result;
				if (this.field.getGenericType() instanceof ParameterizedType) {
					Type[] typeArguments = ((ParameterizedType) this.field.getGenericType()).getActualTypeArguments();
					result = new Class[typeArguments.length];

					for (int i = 0; i < typeArguments.length; ++i) {
						result[i] = (Class) typeArguments[i];
					}

					this.typeArguments = result;
					return result;
				} else {
					return new Class[0];
				}
			}
		}

		@Override
		public final void set(Object o, Object value) throws IllegalAccessException {
			// Makes private fields writable before the reflective set.
			this.field.setAccessible(
					true);
			this.field.set(
					o, value);
		}
	}

	private static final class MethodProperty extends BeanProperties.Property {
		private Method setter;
		private Method getter;
		private Class<?>[] typeArguments;

		public MethodProperty(String name, Class<?> type) {
			super(name, type);
		}

		@Override
		public final boolean isWritable() {
			return this.setter != null;
		}

		/**
		 * The setter's parameter is preferred over the getter's return type; a Map<String,
		 * Integer> parameter gives [String, Integer]. A setter whose parameter is not
		 * parameterized returns null. A getter-only property whose return type is not
		 * parameterized returns an empty array.
		 */
		@Override
		public final Class<?>[] getTypeArguments() {
			if (this.typeArguments != null) {
				return this.typeArguments;
			} else {
				Class[] result;
				if (this.setter != null) {
					if (this.setter.getGenericParameterTypes()[0] instanceof ParameterizedType) {
						Type[] typeArguments = ((ParameterizedType) this.setter.getGenericParameterTypes()[0]).getActualTypeArguments();
						result = new Class[typeArguments.length];

						for (int i = 0; i < typeArguments.length; ++i) {
							result[i] = toClass(typeArguments[i]);
						}

						this.typeArguments = result;
						return result;
					} else {
						return null;
					}
				} else {
					if (this.getter != null) {
						if (this.getter.getGenericReturnType() instanceof ParameterizedType) {
							Type[] typeArguments = ((ParameterizedType) this.getter.getGenericReturnType()).getActualTypeArguments();
							result = new Class[typeArguments.length];

							for (int i = 0; i < typeArguments.length; ++i) {
								result[i] = toClass(typeArguments[i]);
							}

							this.typeArguments = result;
							return result;
						}

						return new Class[0];
					}

					return new Class[0];
				}
			}
		}

		@Override
		public final void set(Object o, Object value) throws IllegalAccessException, InvocationTargetException {
			// Only called when isWritable reports a setter, because ObjectMapper checks that
			// first.
			this.setter.invoke(
					o, value);
		}
	}

	/**
	 * Uses the first prefix the name starts with, provided the name is longer than the prefix. It
	 * strips the prefix and lowercases the first remaining letter: "getName" becomes "name" and
	 * "isActive" becomes "active". A name equal to a prefix, such as "get", or matching no prefix,
	 * returns null.
	 */
	private static String propertyName(Method method, String... prefixes) {
		String name = method.getName();
		if (ignoredMethodNames.contains(
				name)) {
			return null;
		} else {
			int count = prefixes.length;

			for (int index = 0; index < count; ++index) {
				String prefix = prefixes[index];
				if (name.startsWith(
						prefix) && !name.equals(
						prefix)) {
					char[] chars = new char[name.length() - prefix.length()];
					char[] nameChars = name.toCharArray();
					// Subtracting 65 and adding 97 shifts the character by 32, which maps 'A'..'Z'
					// to 'a'..'z': 'N' (78) becomes 'n' (110).
					chars[0] = (char) (nameChars[prefix.length()] - 65 + 97);
					System.arraycopy(
							nameChars, prefix.length() + 1, chars, 1, chars.length - 1);
					return new String(
							chars);
				}
			}

			return null;
		}
	}

	/**
	 * True for primitives, their wrappers, String and Date; false for arrays, collections and
	 * other classes, which ObjectMapper then treats as beans.
	 */
	public static boolean isSimpleType(Class<?> type) {
		return !wrapperToPrimitive.containsKey(
				type) && !primitiveToWrapper.containsKey(
				type) ? String.class.equals(
				type) || Date.class.equals(
				type) : true;
	}
}
