/*
 * ConvertUtil.lensParamsHex returns null for null, empty, one digit short, non-hex and plus-signed
 * input.
 */
package com.sydalix.sdk.util;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConvertUtilTest {

    @Test
    public void rejectsWhatIsNotLensHex() {
        assertNull(ConvertUtil.lensParamsHex(null));
        assertNull(ConvertUtil.lensParamsHex(""));
        assertNull(ConvertUtil.lensParamsHex("3FF000000000000"));
        assertNull(ConvertUtil.lensParamsHex("3FF000000000000G"));
        assertNull(ConvertUtil.lensParamsHex("+FF0000000000000"));
    }
}
