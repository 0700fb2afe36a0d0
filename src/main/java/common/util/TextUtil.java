/*
 * Stateless static helpers: builder factories, joining a tail onto a StringBuilder, reading an
 * integer attribute from a DOM Element, storing a value in a map while returning a chosen key, and
 * logging text plus a value at debug or error level. Many methods differ only in name and share
 * one body, so changing one leaves its twins unchanged. The builder-taking methods append into the
 * caller's StringBuilder instead of copying it.
 */
package common.util;

import android.util.Log;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Small static string, XML and log helpers shared by the app (one helper, called under several
 * names). The log helpers write msg + value with android.util.Log under the given tag.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static StringBuilder newBuilder(String text) {
        // Starts empty and appends text, so a null text gives the four characters "null" instead
        // of an exception.
        return new StringBuilder().append(text);
    }

    public static StringBuilder messageBuilder(String text) {
        return newBuilder(text);
    }

    public static StringBuilder builderOf(String text) {
        return newBuilder(text);
    }

    public static String joinPath(StringBuilder base, String separator, String tail) {
        // Appends into base, so the caller's builder keeps the result: a builder holding "a"
        // joined with "/" and "b" returns "a/b" and now holds "a/b".
        return base.append(separator).append(tail).toString();
    }

    public static String joinWithSeparator(StringBuilder base, String separator, String tail) {
        return joinPath(base, separator, tail);
    }

    public static int getIntAttribute(Element element, String name) {
        // Throws NumberFormatException when the attribute text is not a plain decimal integer,
        // such as "12 " or "0x10".
        return Integer.parseInt(element.getAttribute(name));
    }

    /** Puts value into map under putKey and returns ret (the key the caller uses next). */
    public static Integer uniqueKey(Object value, HashMap<Integer, Object> map, int putKey, int ret) {
        // Any value already stored under putKey is replaced, and ret comes back unchanged whatever
        // the map held.
        map.put(putKey, value);
        return ret;
    }

    public static void logInt(String msg, Object value, String tag) {
        // String concatenation turns a null value into "null", so logging never fails on a null
        // value.
        Log.d(tag, msg + value);
    }

    public static void logBoolean(String msg, Object value, String tag) {
        Log.d(tag, msg + value);
    }

    public static void logFlag(String msg, Object value, String tag) {
        Log.d(tag, msg + value);
    }

    public static void logNumber(String msg, Object value, String tag) {
        Log.d(tag, msg + value);
    }

    public static void logValue(String msg, Object value, String tag) {
        Log.d(tag, msg + value);
    }

    public static void logWithValue(String msg, Object value, String tag) {
        Log.d(tag, msg + value);
    }

    public static void logWithFlag(String msg, Object value, String tag) {
        Log.d(tag, msg + value);
    }

    public static void logLabeledInt(String msg, Object value, String tag) {
        Log.d(tag, msg + value);
    }

    public static void logMessageInt(String msg, Object value, String tag) {
        Log.d(tag, msg + value);
    }

    public static void logIntError(String msg, Object value, String tag) {
        // Same text as the debug helpers, but written at error level.
        Log.e(tag, msg + value);
    }

    public static void logErrorValue(String msg, Object value, String tag) {
        Log.e(tag, msg + value);
    }

    public static void logBuilder(StringBuilder sb, Object value, String tag) {
        // The value is appended to the caller's builder, so a builder holding "x=" logs "x=5" for
        // 5 and afterwards holds "x=5"; reusing it keeps adding to it.
        Log.d(tag, sb.append(value).toString());
    }

    public static void logBuilderInt(StringBuilder sb, Object value, String tag) {
        Log.d(tag, sb.append(value).toString());
    }

    public static void logWithCode(StringBuilder sb, Object value, String tag) {
        Log.d(tag, sb.append(value).toString());
    }

    public static void logBuilderIntError(StringBuilder sb, Object value, String tag) {
        Log.e(tag, sb.append(value).toString());
    }
}
