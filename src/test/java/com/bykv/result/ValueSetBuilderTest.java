/*
 * Checks ValueSetBuilder through the ValueSet it exposes: typed puts read back by key, and typed
 * reads that give a default instead of converting between types. It also covers ValueGetter
 * entries that are resolved on each typed read, copies made with from(), and the component-type
 * check in arrayValue. The last test covers the static emptyBridge. Each test writes only through
 * the builder and reads only through the ValueSet interface.
 */
package com.bykv.result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bykv.vk.openvk.api.proto.ValueSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ValueSetBuilderTest {

    @Test
    public void putsReadBackThroughTheValueSet() {
        // withCapacity(2) is smaller than the seven entries put, so the set has to grow past its
        // starting size; size() and keys() confirm no entry was lost.
        ValueSet values = ValueSetBuilder.withCapacity(2)
                .putInt(1, 7).putLong(2, 8L).putString(3, "s").putBoolean(4, true)
                .putDouble(5, 1.5).putFloat(6, 2.5f).putObject(7, "o")
                .toValueSet();

        assertEquals(7, values.intValue(1));
        assertEquals(8L, values.longValue(2));
        assertEquals("s", values.stringValue(3));
        assertTrue(values.booleanValue(4));
        assertEquals(1.5, values.doubleValue(5), 0);
        assertEquals(2.5f, values.floatValue(6), 0);
        assertEquals("o", values.objectValue(7, String.class));
        assertEquals(7, values.size());
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)), values.keys());
        assertTrue(ValueSetBuilder.emptyValues.isEmpty());
    }

    @Test
    public void typedReadsAreStrictAndGiveDefaults() {
        ValueSet values = ValueSetBuilder.empty().putInt(1, 7).putFloat(2, 1f).putObject(3, null).toValueSet();

        // Key 1 holds an int, yet longValue does not widen it and falls back to the given -1;
        // doubleValue on the float at key 2 likewise gives 0 instead of 1.0.
        assertEquals(-1L, values.longValue(1, -1L));
        assertEquals(0, values.doubleValue(2), 0);
        assertNull(values.stringValue(1));
        assertEquals("d", values.stringValue(9, "d"));
        assertFalse(values.booleanValue(1));
        // Key 1 holds an Integer, so asking for a String gives null instead of a cast failure.
        assertNull(values.objectValue(1, String.class));
        // A stored null keeps its key while reads give the defaults.
        assertTrue(values.containsKey(3));
        assertEquals(5, values.intValue(3, 5));
        assertFalse(values.containsKey(4));
    }

    @Test
    public void valueGetterIsResolvedOnEachTypedReadButNotByArrayValue() {
        AtomicInteger calls = new AtomicInteger();
        ValueGetter<Integer> getter = calls::incrementAndGet;
        ValueSet values = ValueSetBuilder.empty().putObject(1, getter).toValueSet();

        // The getter counts its calls. The int read makes the count 1 and objectValue makes it 2.
        // arrayValue at 118 returns null without calling the getter, so the count stays at 2.
        assertEquals(1, values.intValue(1));
        assertEquals(Integer.valueOf(2), values.objectValue(1, Integer.class));
        assertNull(values.arrayValue(1, Object.class));
        assertEquals(2, calls.get());
    }

    @Test
    public void fromCopiesRawEntriesAndLeavesTheSourceUnchanged() {
        AtomicInteger calls = new AtomicInteger();
        ValueGetter<String> getter = () -> "v" + calls.incrementAndGet();
        ValueSet source = ValueSetBuilder.empty().putObject(1, getter).toValueSet();

        // from() copies the source's raw entries, so the getter itself is copied, not its value.
        // It is not called during the copy (count 0 at 130), and each later read of the copy calls
        // it again, giving "v1" and then "v2".
        ValueSet copy = ValueSetBuilder.from(source).putInt(2, 3).toValueSet();

        assertEquals(0, calls.get());
        assertEquals("v1", copy.stringValue(1));
        assertEquals("v2", copy.stringValue(1));
        // The put on the copy does not reach the source, which keeps its single entry.
        assertFalse(source.containsKey(2));
        assertEquals(1, source.size());
        // from(null) is accepted and starts from an empty builder.
        assertTrue(ValueSetBuilder.from(null).toValueSet().isEmpty());
    }

    @Test
    public void arrayValueChecksTheComponentType() {
        String[] strings = {"a", "b"};
        ValueSet values = ValueSetBuilder.empty().putObject(1, strings).putObject(2, "a").toValueSet();

        // A String[] is accepted for CharSequence, a supertype of its component type. Integer is
        // not accepted, a plain String is not an array, and an absent key also gives null.
        assertArrayEquals(strings, values.arrayValue(1, CharSequence.class));
        assertNull(values.arrayValue(1, Integer.class));
        assertNull(values.arrayValue(2, String.class));
        assertNull(values.arrayValue(3, String.class));
    }

    @Test
    public void emptyBridgeAnswersZeroFalseOrNull() {
        // Boxed types get FALSE or zero, and int.class also gets an Integer 0. boolean.class gets
        // null, and a String gets null.
        assertEquals(Boolean.FALSE, ValueSetBuilder.emptyBridge.call(0, null, Boolean.class));
        assertNull(ValueSetBuilder.emptyBridge.call(0, null, boolean.class));
        assertEquals(Integer.valueOf(0), ValueSetBuilder.emptyBridge.call(0, null, int.class));
        assertEquals(Long.valueOf(0), ValueSetBuilder.emptyBridge.call(0, null, Long.class));
        assertNull(ValueSetBuilder.emptyBridge.call(0, null, String.class));
        assertTrue(ValueSetBuilder.emptyBridge.values().isEmpty());
    }
}
