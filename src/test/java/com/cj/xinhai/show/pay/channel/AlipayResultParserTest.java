/*
 * Tests that AlipayResultParser.getResultCode reads the code after resultStatus=, with or without
 * braces, from the static rawResult. It returns -1 for codes outside the tested set and for
 * missing, empty or null input.
 */
package com.cj.xinhai.show.pay.channel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlipayResultParserTest {

    /**
     * rawResult is static, so each call overwrites the previous input.
     */
    private static int code(String raw) {
        AlipayResultParser.rawResult = raw;
        return AlipayResultParser.getResultCode();
    }

    @Test
    public void readsTheKnownStatusBetweenResultStatusAndMemo() {
        assertEquals(9000, code("resultStatus={9000};memo={};result={partner=\"x\"}"));
        assertEquals(6001, code("resultStatus={6001};memo={用户中途取消};result={}"));
        assertEquals(4000, code("resultStatus=4000;memo="));
    }

    @Test
    public void unknownMissingOrMalformedStatusIsMinusOne() {
        assertEquals(-1, code("resultStatus={1234};memo={};result={}"));
        assertEquals(-1, code("result={9000}"));
        assertEquals(-1, code(""));
        assertEquals(-1, code(null));
    }
}
