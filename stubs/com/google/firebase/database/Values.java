// Stand-in for the Firebase Realtime Database client (data kept in memory in this process):
// the data tree and its rules. A node is null (no data), a String, Long, Double or Boolean leaf,
// or a non-empty TreeMap of child nodes in key order; lists are kept as maps keyed "0", "1", ...
// Trees are never changed in place, so snapshots keep the data they were made with.

package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class Values {

    /** Key order: keys that are 32-bit integers first, numerically, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null || ib != null) return ia != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static final Map<Class<?>, Map<String, Member>> sSetters = new ConcurrentHashMap<>();

    private Values() {
    }

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    /** Path segments; leading, trailing and double slashes are dropped. */
    static String[] split(String path) {
        // Segments are not checked here, whereas Firebase throws a DatabaseException for a path
        // containing '.', '#', '$', '[' or ']'.
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts.toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    static Object get(Object node, String[] path) {
        for (String key : path) node = children(node).get(key);
        return node;
    }

    /** A copy of node with value at path (null removes it, and parents left empty go too). */
    static Object with(Object node, String[] path, int index, Object value) {
        if (index == path.length) return value;
        Map<String, Object> copy = new TreeMap<>(KEYS);
        copy.putAll(children(node));
        Object child = with(copy.get(path[index]), path, index + 1, value);
        if (child == null) copy.remove(path[index]);
        else copy.put(path[index], child);
        return copy.isEmpty() ? null : copy;
    }

    /** Writes a Java value as a node: whole numbers as Long, enums by name, beans by getters. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        Map<String, Object> map = new TreeMap<>(KEYS);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A map whose keys are not Strings fails here with a ClassCastException, whereas
                // Firebase throws a DatabaseException saying such maps are not supported.
                put(map, (String) entry.getKey(), normalize(entry.getValue()));
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) put(map, String.valueOf(i++), normalize(item));
        } else {
            try {
                // Annotations such as @Exclude and @PropertyName are not looked at here, unlike
                // Firebase's mapper, so every public getter and public field is written under its
                // plain property name.
                for (Method method : value.getClass().getMethods()) {
                    String property = getterProperty(method);
                    if (property == null) continue;
                    method.setAccessible(true);
                    put(map, property, normalize(method.invoke(value)));
                }
                for (Field field : value.getClass().getFields()) {
                    if (isStaticOrTransient(field)) continue;
                    field.setAccessible(true);
                    put(map, field.getName(), normalize(field.get(value)));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to serialize " + value.getClass().getName(), e);
            }
        }
        // A bean with no readable properties becomes null here, so nothing is stored, whereas
        // Firebase throws a DatabaseException saying the class has no properties to serialize.
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object node) {
        if (node != null) map.put(key, node);
    }

    /** The property a public getX()/isX() getter reads, or null. */
    private static String getterProperty(Method m) {
        String name = m.getName();
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                || m.getReturnType() == void.class || m.isBridge() || name.equals("getClass")) return null;
        if (name.startsWith("get") && name.length() > 3) return property(name.substring(3));
        boolean bool = m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class;
        return bool && name.startsWith("is") && name.length() > 2 ? property(name.substring(2)) : null;
    }

    /** "DisplayQR" gives "displayQR", "URL" gives "url": the leading capitals are lowered. */
    private static String property(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static boolean isStaticOrTransient(Field field) {
        return (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0;
    }

    /** Keys 0..max with values for more than half of them read as a list, as Firebase does. */
    private static int arrayMax(Map<String, Object> map) {
        int max = -1;
        for (String key : map.keySet()) {
            Integer i = intKey(key);
            if (i == null || i < 0) return -1;
            max = Math.max(max, i);
        }
        return max < 2 * map.size() ? max : -1;
    }

    /** The value DataSnapshot.getValue() gives: HashMap, ArrayList or the leaf. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = children(node);
        int max = arrayMax(map);
        if (max >= 0) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> e : map.entrySet()) list.set(intKey(e.getKey()), plain(e.getValue()));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    /** Reads a node as the given type: leaves, numbers converted, enums, lists, maps and beans. */
    static Object convert(Object node, Type type) {
        if (node == null) return null;
        Class<?> c = type instanceof Class ? (Class<?>) type : type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (c == Object.class) return plain(node);
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            if (c == String.class ? node instanceof String : node instanceof Boolean) return node;
            throw failed(node, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(node instanceof Number)) throw failed(node, c);
            Number n = (Number) node;
            // An int target takes intValue here, so a Long outside the 32-bit range wraps
            // silently, whereas Firebase throws for a value out of the 32-bit integer range.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == byte.class || c == Byte.class) return n.byteValue();
            return n;
        }
        if (c.isEnum()) {
            if (!(node instanceof String)) throw failed(node, c);
            return enumValue(c, (String) node);
        }
        if (!(node instanceof Map)) throw failed(node, c);
        Map<String, Object> map = children(node);
        if (c.isAssignableFrom(ArrayList.class)) {
            // A list: its items by index (gaps as null), or a map's values in key order.
            int max = arrayMax(map);
            List<Object> list = new ArrayList<>(Collections.nCopies(Math.max(max + 1, 0), null));
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Object item = convert(e.getValue(), typeArgument(type, 0));
                if (max >= 0) list.set(intKey(e.getKey()), item);
                else list.add(item);
            }
            return list;
        }
        if (c.isAssignableFrom(HashMap.class)) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), convert(e.getValue(), typeArgument(type, 1)));
            return out;
        }
        return toBean(map, c);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class c, String name) {
        return Enum.valueOf(c, name);
    }

    private static DatabaseException failed(Object node, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + c.getName());
    }

    /** A bean made with its no-argument constructor (any visibility); unknown keys are ignored. */
    private static Object toBean(Map<String, Object> map, Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Member> setters = sSetters.computeIfAbsent(c, Values::setters);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Member member = setters.get(e.getKey());
                if (member instanceof Method) {
                    Method setter = (Method) member;
                    Object value = convert(e.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(bean, value);
                } else if (member instanceof Field) {
                    Field field = (Field) member;
                    Object value = convert(e.getValue(), field.getGenericType());
                    if (value != null || !field.getType().isPrimitive()) field.set(bean, value);
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to deserialize " + c.getName(), e);
        }
    }

    /** Per property: its public setX(..), else its field if public or read by a public getter. */
    private static Map<String, Member> setters(Class<?> c) {
        Map<String, Member> setters = new HashMap<>();
        List<String> getters = new ArrayList<>();
        for (Method m : c.getMethods()) {
            String name = m.getName();
            if (!Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 1
                    && name.startsWith("set") && name.length() > 3 && !m.isBridge()) {
                m.setAccessible(true);
                setters.putIfAbsent(property(name.substring(3)), m);
            }
            if (getterProperty(m) != null) getters.add(getterProperty(m));
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field field : k.getDeclaredFields()) {
                if (isStaticOrTransient(field) || !(Modifier.isPublic(field.getModifiers())
                        || getters.contains(field.getName()))) continue;
                field.setAccessible(true);
                setters.putIfAbsent(field.getName(), field);
            }
        }
        return setters;
    }

    /** Value order: null, false, true, numbers, strings, then maps (equal to each other). */
    static int compare(Object a, Object b) {
        int rank = rank(a) - rank(b);
        if (rank != 0) return rank;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    static String join(String[] path) {
        return String.join("/", Arrays.asList(path));
    }
}
