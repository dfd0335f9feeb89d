/*
 * Prints debug messages to standard output, prefixed with the given class's simple name and a
 * separator.
 */
package com.pelvebex.utils;

public class LLog {

    public static final String TAG = " ： ";

    public static void d(Class<?> clz, String msg) {
        System.out.println(clz.getSimpleName() + TAG + msg);
    }

}
