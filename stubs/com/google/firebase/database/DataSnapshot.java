// Stand-in for the Firebase Realtime Database SDK: a copy of the data at a path.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    // Null when nothing is stored; a map becomes the bean through its public setters.
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        Object v = convert(value, valueType);
        if (valueType.isInstance(v)) return (T) v;
        try {
            T bean = valueType.getConstructor().newInstance();
            Map<?, ?> map = (Map<?, ?>) value;
            for (Method m : valueType.getMethods()) {
                String n = m.getName();
                // Only setters are used here, and keys without one are skipped silently;
                // Firebase's mapper also fills public fields and logs keys it cannot match.
                if (n.startsWith("set") && n.length() > 3 && m.getParameterTypes().length == 1) {
                    Object p = map.get(Character.toLowerCase(n.charAt(3)) + n.substring(4));
                    if (p != null) m.invoke(bean, convert(p, m.getParameterTypes()[0]));
                }
            }
            return bean;
        } catch (Exception e) {
            throw new RuntimeException("Can't convert to " + valueType.getName(), e);
        }
    }

    private static Object convert(Object v, Class<?> type) {
        if (!(v instanceof Number)) return v;
        Number n = (Number) v;
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        return v;
    }
}
