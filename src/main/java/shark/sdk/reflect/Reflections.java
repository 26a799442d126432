package shark.sdk.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class Reflections {

    /**
     * Declared fields of the class and its superclasses, below Object, that pass the filter.
     */
    public static List<Field> getFields(Class<?> clazz, Predicate<Field> filter) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> type = clazz; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (filter.test(field)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
