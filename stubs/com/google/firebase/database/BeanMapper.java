// Part of the Firebase Realtime Database stand-in: turns beans, maps and lists into the stored tree and back.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bean's properties come from its public getters (getX, or isX returning a boolean), setters (setX)
 * and public fields, named with the first letter lower-cased. A property whose getter, setter or field
 * (also a private backing field, as Kotlin makes) carries {@link Exclude} is neither written nor read.
 * Null values and empty maps are not stored.
 */
final class BeanMapper {
    /** Keys that are whole numbers first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static final Map<Class<?>, Map<String, Prop>> PROPS = new ConcurrentHashMap<>();

    private BeanMapper() {
    }

    private static Long asIndex(String key) {
        // Firebase puts a key first when it parses as a 32-bit integer, which includes negative
        // keys such as "-5" and excludes values above the int range; here only unsigned digit
        // strings of up to 10 characters count, so "-5" sorts as a string and "4000000000" as a
        // number.
        if (key.isEmpty() || key.length() > 10 || (key.length() > 1 && key.charAt(0) == '0')) return null;
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) return null;
        }
        return Long.parseLong(key);
    }

    static TreeMap<String, Object> node() {
        return new TreeMap<>(KEY_ORDER);
    }

    private static final class Prop {
        Method getter;
        Method setter;
        Field field;
        boolean excluded;
    }

    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            if (!(value instanceof Double || value instanceof Float)) return ((Number) value).longValue();
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        // This stub stores a Character as a one-letter string, while Firebase refuses to serialize
        // Characters and asks for Strings.
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        TreeMap<String, Object> out = node();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) putPlain(out, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) putPlain(out, String.valueOf(i++), item);
        } else {
            for (Map.Entry<String, Prop> e : props(value.getClass()).entrySet()) {
                Prop p = e.getValue();
                if (p.excluded || (p.getter == null && p.field == null)) continue;
                try {
                    putPlain(out, e.getKey(), p.getter != null ? p.getter.invoke(value) : p.field.get(value));
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException("Could not read " + e.getKey() + " of " + value.getClass().getName(), ex);
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void putPlain(Map<String, Object> out, String key, Object value) {
        Object plain = toPlain(value);
        if (plain != null) out.put(key, plain);
    }

    static Object toJava(Object plain) {
        // A map is always returned as a HashMap, even when its keys are "0", "1", "2", where
        // Firebase's untyped getValue() would give back a List.
        if (!(plain instanceof Map)) return plain;
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) plain).entrySet()) out.put((String) e.getKey(), toJava(e.getValue()));
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromPlain(Object data, Type type) {
        Class<?> raw = rawClass(type);
        if (data == null) return null;
        if (raw == Object.class) return toJava(data);
        if (raw == String.class) {
            if (data instanceof Map) throw cannot(data, raw);
            // Any number or boolean becomes its text here, so a stored 5 reads as "5"; Firebase
            // throws when a non-String value is read into a String.
            return String.valueOf(data);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (!(data instanceof Boolean)) throw cannot(data, raw);
            return data;
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(data instanceof Number)) throw cannot(data, raw);
            Number n = (Number) data;
            if (raw == Long.class || raw == long.class) return n.longValue();
            // intValue() wraps silently, so 4294967297 reads as 1 in this stub; Firebase throws
            // when a stored number is outside int range.
            if (raw == Integer.class || raw == int.class) return n.intValue();
            if (raw == Double.class || raw == double.class) return n.doubleValue();
            if (raw == Float.class || raw == float.class) return n.floatValue();
            if (raw == Short.class || raw == short.class) return n.shortValue();
            if (raw == Byte.class || raw == byte.class) return n.byteValue();
            return n;
        }
        if (raw.isEnum()) return Enum.valueOf((Class<Enum>) raw, String.valueOf(data));
        if (Map.class.isAssignableFrom(raw)) {
            if (!(data instanceof Map)) throw cannot(data, raw);
            Map out = isAbstract(raw) ? new HashMap() : (Map) create(raw);
            Type valueType = typeArgument(type, 1);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) out.put(e.getKey(), fromPlain(e.getValue(), valueType));
            return out;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            if (!(data instanceof Map)) throw cannot(data, raw);
            Collection out = !isAbstract(raw) ? (Collection) create(raw)
                    : Set.class.isAssignableFrom(raw) ? new LinkedHashSet() : new ArrayList();
            Type itemType = typeArgument(type, 0);
            for (Object item : ((Map<?, ?>) data).values()) out.add(fromPlain(item, itemType));
            return out;
        }
        if (!(data instanceof Map)) throw cannot(data, raw);
        Object bean = create(raw);
        Map<String, Prop> props = props(raw);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
            Prop p = props.get((String) e.getKey());
            if (p == null || p.excluded) continue;
            try {
                if (p.setter != null) {
                    p.setter.invoke(bean, fromPlain(e.getValue(), p.setter.getGenericParameterTypes()[0]));
                } else if (p.field != null && !Modifier.isFinal(p.field.getModifiers())) {
                    p.field.set(bean, fromPlain(e.getValue(), p.field.getGenericType()));
                }
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException("Could not set " + e.getKey() + " of " + raw.getName(), ex);
            }
        }
        return bean;
    }

    private static RuntimeException cannot(Object data, Class<?> raw) {
        return new RuntimeException("Failed to convert a value of type " + data.getClass().getName() + " to " + raw.getName());
    }

    private static boolean isAbstract(Class<?> c) {
        return c.isInterface() || Modifier.isAbstract(c.getModifiers());
    }

    private static Object create(Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Class " + c.getName() + " does not define a no-argument constructor", e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (!(type instanceof ParameterizedType)) return Object.class;
        Type[] args = ((ParameterizedType) type).getActualTypeArguments();
        return index < args.length ? args[index] : Object.class;
    }

    private static Map<String, Prop> props(Class<?> c) {
        return PROPS.computeIfAbsent(c, BeanMapper::scan);
    }

    private static Map<String, Prop> scan(Class<?> c) {
        Map<String, Prop> props = new HashMap<>();
        for (Method m : c.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class || m.isBridge()) continue;
            String name = m.getName();
            Class<?> returns = m.getReturnType();
            int argc = m.getParameterCount();
            if (argc == 0 && returns != void.class && name.startsWith("get") && name.length() > 3) {
                prop(props, name.substring(3)).getter = m;
            } else if (argc == 0 && (returns == boolean.class || returns == Boolean.class) && name.startsWith("is") && name.length() > 2) {
                prop(props, name.substring(2)).getter = m;
            } else if (argc == 1 && name.startsWith("set") && name.length() > 3) {
                prop(props, name.substring(3)).setter = m;
            }
        }
        for (Field f : c.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                props.computeIfAbsent(f.getName(), k -> new Prop()).field = f;
            }
        }
        for (Map.Entry<String, Prop> e : props.entrySet()) {
            Prop p = e.getValue();
            String name = e.getKey();
            p.excluded = excluded(p.getter) || excluded(p.setter) || excluded(p.field)
                    || excludedField(c, name) || excludedField(c, "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
        }
        return props;
    }

    private static Prop prop(Map<String, Prop> props, String capitalised) {
        return props.computeIfAbsent(Character.toLowerCase(capitalised.charAt(0)) + capitalised.substring(1), k -> new Prop());
    }

    private static boolean excluded(java.lang.reflect.AnnotatedElement element) {
        return element != null && element.isAnnotationPresent(Exclude.class);
    }

    private static boolean excludedField(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return excluded(c.getDeclaredField(name));
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return false;
    }
}
