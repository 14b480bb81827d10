/*
 * Builds integer-keyed value sets on an Android SparseArray and reads them back with type-checked
 * getters. Put methods box each value into the shared array. toValueSet() wraps that same array
 * without copying it, so later puts on the builder still show through the returned ValueSet.
 * from() copies another ValueSet into a new builder. The class also holds a shared empty ValueSet
 * and a Bridge that answers every call with a zero-like default.
 */
package com.bykv.result;

import android.util.SparseArray;

import com.bykv.vk.openvk.api.proto.Bridge;
import com.bykv.vk.openvk.api.proto.ValueSet;

import java.util.HashSet;
import java.util.Set;

public class ValueSetBuilder {

    /**
     * Typed getters look up the key and unwrap a stored ValueGetter by calling get(). They return
     * the value only if its boxed type matches exactly, and otherwise return the default.
     */
    private static final class SparseValueSet implements ValueSet {
        private final SparseArray<Object> entries;

        @Override
        public <T> T[] arrayValue(int key, Class<T> elementClass) {
            Object arr = entries.get(key);
            if (arr == null)
                return null;
            Class<?> cls = arr.getClass();
            // The array is returned only if its component type can be assigned to elementClass.
            // For example, a stored String[] read with CharSequence.class succeeds, while an
            // Integer[] read with String.class gives null. A ValueGetter is not unwrapped here.
            if (!cls.isArray() || !elementClass.isAssignableFrom(cls.getComponentType()))
                return null;
            return (T[]) arr;
        }

        @Override
        public boolean booleanValue(int key) {
            return booleanValue(key, false);
        }

        @Override
        public boolean containsKey(int key) {
            // This uses indexOfKey rather than get(), so a key mapped to null still counts as
            // present.
            return entries.indexOfKey(key) >= 0;
        }

        @Override
        public double doubleValue(int key) {
            Object value = entries.get(key);
            if (value instanceof ValueGetter) {
                value = ((ValueGetter) value).get();
            }
            // There is no default-taking overload for double, so a missing key or a key of another
            // type yields 0.
            if (value instanceof Double) {
                return (double) value;
            }
            return 0;
        }

        @Override
        public float floatValue(int key) {
            return floatValue(key, 0F);
        }

        @Override
        public int intValue(int key) {
            return intValue(key, 0);
        }

        @Override
        public boolean isEmpty() {
            // isEmpty goes through size(), so it also covers a null backing array.
            return size() <= 0;
        }

        @Override
        public Set<Integer> keys() {
            // Builds a new HashSet on each call, so callers can change it without touching the
            // entries.
            final int size = entries.size();
            HashSet<Integer> hashSet = new HashSet<>();
            for (int i = 0; i < size; i++) {
                hashSet.add(entries.keyAt(i));
            }
            return hashSet;
        }

        @Override
        public long longValue(int key) {
            return longValue(key, 0);
        }

        @Override
        public <T> T objectValue(int key, Class<T> cls) {
            Object value = entries.get(key);
            if (value instanceof ValueGetter) {
                value = ((ValueGetter) value).get();
            }

            // isInstance accepts subclasses, so objectValue(k, Object.class) returns any non-null
            // entry after unwrapping. from() relies on this to copy foreign value sets.
            if (cls.isInstance(value)) {
                return (T) value;
            }
            return null;
        }

        @Override
        public int size() {
            if (entries == null) {
                return 0;
            }
            return entries.size();
        }

        @Override
        public String stringValue(int key) {
            return stringValue(key, null);
        }

        private SparseValueSet(SparseArray<Object> entries) {
            this.entries = entries;
        }

        @Override
        public boolean booleanValue(int key, boolean defaultValue) {
            Object value = entries.get(key);
            if (value instanceof ValueGetter) {
                value = ((ValueGetter) value).get();
            }
            if (value instanceof Boolean) {
                return (boolean) value;
            }
            return defaultValue;
        }

        @Override
        public float floatValue(int key, float defaultValue) {
            Object value = entries.get(key);
            if (value instanceof ValueGetter) {
                value = ((ValueGetter) value).get();
            }
            if (value instanceof Float) {
                return (float) value;
            }
            return defaultValue;
        }

        @Override
        public int intValue(int key, int defaultValue) {
            Object value = entries.get(key);
            if (value instanceof ValueGetter) {
                value = ((ValueGetter) value).get();
            }
            // The match is exact by boxed type. For example, after putLong(5, 7L), intValue(5, -1)
            // returns -1, because a Long is not an Integer.
            if (value instanceof Integer) {
                return (int) value;
            }
            return defaultValue;
        }

        @Override
        public long longValue(int key, long defaultValue) {
            Object value = entries.get(key);
            if (value instanceof ValueGetter) {
                value = ((ValueGetter) value).get();
            }
            if (value instanceof Long) {
                return (long) value;
            }
            return defaultValue;
        }

        @Override
        public String stringValue(int key, String defaultValue) {
            Object value = entries.get(key);
            if (value instanceof ValueGetter) {
                value = ((ValueGetter) value).get();
            }
            // Only a real String matches. Other objects are not turned into text with toString.
            if (value instanceof String) {
                return value.toString();
            }
            return defaultValue;
        }
    }

    /**
     * Shared by reference with every SparseValueSet made by toValueSet().
     */
    private final SparseArray<Object> entries;

    /**
     * Built from a zero-capacity builder whose array no one else holds, so it stays empty.
     */
    public static final ValueSet emptyValues = withCapacity(0).toValueSet();

    /**
     * Stands in when there is no real Bridge. Its values() returns emptyValues.
     */
    public final static Bridge emptyBridge = new Bridge() {
        @Override
        public <T> T call(int method, ValueSet values, Class<T> tClass) {
            // Boolean.class gets false. Integer, Long, Double and Float, boxed or primitive, get
            // zero of that type. Any other class gets null.
            if (tClass == Boolean.class) {
                return (T) (Boolean) false;
            }

            if (tClass == Integer.class || tClass == int.class) {
                return (T) (Integer) 0;
            }

            if (tClass == Long.class || tClass == long.class) {
                return (T) (Long) 0L;
            }

            if (tClass == Double.class || tClass == double.class) {
                return (T) (Double) 0.0;
            }

            if (tClass == Float.class || tClass == float.class) {
                return (T) (Float) 0.0f;
            }

            return null;
        }

        @Override
        public ValueSet values() {
            return emptyValues;
        }
    };


    private ValueSetBuilder(SparseArray<Object> entries) {
        this.entries = entries;
    }

    public static final ValueSetBuilder empty() {
        return new ValueSetBuilder(new SparseArray<Object>());
    }

    public ValueSet toValueSet() {
        return new SparseValueSet(entries);
    }

    public static final ValueSetBuilder withCapacity(int capacity) {
        return new ValueSetBuilder(new SparseArray<Object>(capacity));
    }

    public static final ValueSetBuilder from(ValueSet values) {
        // Null or empty input gives a fresh empty builder, not a shared one.
        if (values == null || values.isEmpty()) {
            return new ValueSetBuilder(new SparseArray<Object>());
        }

        SparseArray<Object> entries = new SparseArray<>(values.size());
        Set<Integer> keys = values.keys();
        for (Integer k : keys) {
            // For a SparseValueSet the raw entry is copied, so a ValueGetter stays unresolved.
            // Other ValueSet types go through objectValue, which for SparseValueSet would resolve
            // the ValueGetter. The copy is shallow, so stored objects are shared.
            if (values instanceof SparseValueSet) {
                // Do not do anything for ValueGetter here.
                entries.put(k, ((SparseValueSet) values).entries.get(k));
            } else {
                entries.put(k, values.objectValue(k, Object.class));
            }
        }
        return new ValueSetBuilder(entries);
    }

    /**
     * Putting an existing key overwrites its entry, and putting null stores null under that key.
     */
    public ValueSetBuilder putObject(int key, Object value) {
        entries.put(key, value);
        return this;
    }

    public ValueSetBuilder putString(int key, String value) {
        entries.put(key, value);
        return this;
    }

    /**
     * The value is stored boxed as an Integer, so it can be read back only through intValue or
     * objectValue.
     */
    public ValueSetBuilder putInt(int key, int value) {
        entries.put(key, value);
        return this;
    }

    public ValueSetBuilder putDouble(int key, double value) {
        entries.put(key, value);
        return this;
    }

    public ValueSetBuilder putBoolean(int key, boolean value) {
        entries.put(key, value);
        return this;
    }

    public ValueSetBuilder putLong(int key, long value) {
        entries.put(key, value);
        return this;
    }

    public ValueSetBuilder putFloat(int key, float value) {
        entries.put(key, value);
        return this;
    }

}
