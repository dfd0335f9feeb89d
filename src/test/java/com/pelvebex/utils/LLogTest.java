/*
 * Captures System.out around one LLog.d call and checks for the class's simple name, a full-width
 * colon and the message, all on one line.
 */
package com.pelvebex.utils;

import static org.junit.Assert.assertEquals;

import com.pelvebex.ug.UGDevice;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class LLogTest {

    @Test
    public void printsSimpleNameTagAndMessage() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            LLog.d(UGDevice.class, "hello");
        } finally {
            // Restored in finally, so a failing call still leaves System.out working for later
            // tests.
            System.setOut(out);
        }
        assertEquals("UGDevice ： hello" + System.lineSeparator(), printed.toString(StandardCharsets.UTF_8));
    }
}
