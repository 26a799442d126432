/*
 * Converts generic tree values (MapValue maps, ListValue lists and ObjectValue wrappers) into
 * typed Java objects. convert dispatches on the target class: String goes through toString, an
 * ObjectValue is unwrapped and retried, non-simple classes go to convertBean, and anything else is
 * returned unwrapped. MapToBeanConverter implements convertBean. It creates the bean through
 * factory, then for each writable property looks up the map entry by property name and builds an
 * array, list, map, nested bean, string or raw value before setting it. convertMap and convert
 * call each other to handle map values and nested elements.
 */
package shark.sdk.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ObjectMapper {
    /**
     * Public so callers can replace how beans are instantiated; the default calls the no-argument
     * constructor.
     */
    public Factory factory = new DefaultFactory() {
    };
    private Marker marker = new Marker() {
	};

	public static interface Factory {
        Object create(Class<?> type);
    }

    public static interface Value {
        Object unwrap();
    }

    public static abstract class Marker {
	}

	public static abstract class ObjectValue implements Value {
        public abstract Object getValue();
    }

    public static abstract class DefaultFactory implements Factory {
        @Override
        public final Object create(Class<?> classInstanceClass) {
            try {
                // When construction fails this returns null; every later property set in
                // convertBean then throws and is swallowed, so convertBean returns null.
                return classInstanceClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static abstract class MapValue extends AbstractMap<String, Object> implements Value {
    }

    public static abstract class ListValue extends AbstractList<Object> implements Value {
    }

    public abstract Object convertBean(MapValue mapValue, Class<?> type);

    /**
     * The String test comes first, so an ObjectValue headed for String is unwrapped once and
     * turned into text. convert(Integer.class, an ObjectValue holding 5) recurses with 5 and
     * returns it unchanged, because Integer is simple. For a bean class the unwrapped value must
     * be a MapValue, or the cast throws.
     */
    final <T> Object convert(Class<T> clazz, Object object) {
        return clazz.equals(String.class) ? unwrap(object).toString() :
                object instanceof ObjectValue ? convert(clazz, ((ObjectValue)object).getValue()) :
                        !BeanProperties.isSimpleType(clazz) ? this.convertBean((MapValue) unwrap(object), clazz) : unwrap(object);
    }

    /**
     * Strips only one level of ObjectValue; the unchecked cast lets callers assign the result to
     * any type.
     */
    static <T> T unwrap(Object object) {
        return (T)(object instanceof ObjectValue ? ((ObjectValue) object).getValue() : object);
    }

    public static final class MapToBeanConverter extends ObjectMapper {
        @Override
        public final Object convertBean(MapValue mapValue, Class<?> classInstanceClass) {
            BeanProperties beanProperties = BeanProperties.forClass(classInstanceClass);
            Object bean = this.factory.create(classInstanceClass);

            for (BeanProperties.Property beanProperty : beanProperties.properties.values()) {
                if (beanProperty.isWritable()) {
                    try {
                        Object value = null;
                        String name = beanProperty.getName();
                        Class propertyType = beanProperty.type;
                        // In the array branch, index packs the non-null elements to the front: [a,
                        // null, b] gives a three-slot array holding a and b, with the last slot
                        // left at its default.
                        int index = 0;
                        if (propertyType.isArray()) {
                            ListValue arrayProperty = (ListValue)unwrap(mapValue.get(name));
                            if (arrayProperty != null) {
                                Class componentType = propertyType.getComponentType();
                                value = Array.newInstance(componentType, arrayProperty.size());

                                for (Object arrayPropertyValue : arrayProperty) {
                                    if (arrayPropertyValue != null) {
                                        Array.set(value, index++, super.convert(componentType, arrayPropertyValue));
                                    }
                                }
                            }
                        } else if (BeanProperties.isAssignable(propertyType, List.class)) {
                            ListValue listProperty = (ListValue)unwrap(mapValue.get(name));
                            if (listProperty != null) {
                                // If getTypeArguments gives null or an empty array, the exception
                                // here is swallowed by the outer catch and the property stays
                                // unset.
                                Class listComponentType = beanProperty.getTypeArguments()[0];
                                List list = new ArrayList();
                                value = list;

                                for (Object listPropertyValue : listProperty) {
                                    if (listPropertyValue != null) {
                                        list.add(super.convert(listComponentType, listPropertyValue));
                                        ++index;
                                    }
                                }
                            }
                        } else if (BeanProperties.isAssignable(beanProperty.type, Map.class)) {
                            MapValue mapProperty = (MapValue)unwrap(mapValue.get(name));
                            if (mapProperty != null) {
                                // Index 1 is the map's value type; the keys stay as the source
                                // strings.
                                value = this.convertMap(mapProperty, name, beanProperty.getTypeArguments()[1]);
                            }
                        } else if (!BeanProperties.isSimpleType(propertyType)) {
                            MapValue belongProperty = (MapValue)unwrap(mapValue.get(name));
                            if (belongProperty != null) {
                                value = this.convertBean(belongProperty, propertyType);
                            }
                        } else if (propertyType.equals(String.class)) {
                            value = unwrap(mapValue.get(name));
                            if (value != null) {
                                // String.valueOf turns a number or other scalar into its text
                                // form.
                                value = String.valueOf(value);
                            }
                        } else {
                            value = unwrap(mapValue.get(name));
                            if (value instanceof ObjectValue) {
                                // Handles a value that was wrapped twice, since unwrap removes
                                // only one layer.
                                value = ((ObjectValue)value).getValue();
                            }
                        }

                        // Reflective failures are printed. Any other exception in this property,
                        // such as a cast failure when the entry has an unexpected shape, is
                        // swallowed, and the property keeps whatever value the constructor gave
                        // it.
                        try {
                            beanProperty.set(bean, value);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            return bean;
        }
    }

    /**
     * Copies every non-null entry, converted to clazz, into a new HashMap, so null values are
     * dropped. key is only checked for null, to decide whether mapValue is unwrapped first.
     */
    protected final <T> Map<String, T> convertMap(MapValue mapValue, String key, Class<?> clazz) {
        Map hashMap = new HashMap();
        if (key == null) {
            mapValue = (MapValue) unwrap(mapValue);
        }

        for (String mapKey : mapValue.keySet()) {
            Object mapEntryValue = mapValue.get(mapKey);
            if (mapEntryValue != null) {
                hashMap.put(mapKey, this.convert(clazz, mapEntryValue));
            }
        }

        return hashMap;
    }
}
