/*
 * Checks that ResultBuilder carries success, code, message and values into a Result, and what a
 * builder with nothing set gives: false, -1, a null message and an empty, non-null value set.
 */
package com.bykv.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bykv.vk.openvk.api.proto.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultBuilderTest {

    @Test
    public void buildsWhatWasSet() {
        ValueSetBuilder values = ValueSetBuilder.empty();
        Result result = ResultBuilder.create().setSuccess(true).setCode(200).setMessage("ok")
                .setValues(values.toValueSet()).build();
        values.putInt(1, 2);

        assertTrue(result.isSuccess());
        assertEquals(200, result.code());
        assertEquals("ok", result.message());
        assertEquals(2, result.values().intValue(1));
    }

    @Test
    public void unsetFieldsGiveTheDefaultsAndValuesAreNeverNull() {
        Result result = ResultBuilder.create().setValues(null).build();

        assertFalse(result.isSuccess());
        assertEquals(-1, result.code());
        assertNull(result.message());
        assertNotNull(result.values());
        assertTrue(result.values().isEmpty());
    }
}
