/*
 * Debounces clicks app-wide: filter returns false and records the time only when over 500 ms
 * passed since the last accepted click.
 */
package com.galravio.tools;

public class ClickFilter {

    public static final long INTERVAL = 500;
    private static long lastClickTime = 0;

    public static boolean filter() {
        boolean result = true;
        long curClickTime = System.currentTimeMillis();
        if (curClickTime - lastClickTime > INTERVAL) {
            lastClickTime = curClickTime;
            result = false;
        }
        return result;
    }
}
