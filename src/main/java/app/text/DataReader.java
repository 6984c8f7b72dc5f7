/*
 * Parses whitespace-separated text from a stream one token at a time. Every reader pulls bytes one
 * by one, so the byte that ends a token, even a newline, is already gone when the reader returns.
 */
package app.text;

import java.io.InputStream;

/**
 * Reads words and numbers from text data. Each read consumes the character that ends what it
 * read.
 */
public final class DataReader {

    private DataReader() {
    }

    /** The next run of characters that are not white space. */
    public static String readString(InputStream in) {
        StringBuffer sb = new StringBuffer();
        // Leading spaces, tabs and line breaks are skipped. The token ends at the first byte at or
        // below space, and an immediate end of stream gives an empty string.
        int c = skip(in, " \t\r\n");
        while (c != -1 && c > ' ') {
            sb.append((char) c);
            c = read(in);
        }
        return sb.toString();
    }

    /** The rest of the line, white space left out. */
    public static String readWord(InputStream in) {
        StringBuffer sb = new StringBuffer();
        // Starts at the current position, so the previous token's terminator must already be
        // consumed. Every byte at or below space is dropped anywhere in the line, not only at its
        // ends.
        for (int c = read(in); c != -1 && c != '\n'; c = read(in)) {
            if (c > ' ') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** A decimal number as 16.16 fixed point. */
    public static int readFixed(InputStream in) {
        // Rounds to the nearest value, so "1.5" gives 98304. An empty or non-numeric token makes
        // parseDouble throw NumberFormatException.
        return (int) Math.floor(Double.parseDouble(readString(in)) * 65536.0 + 0.5);
    }

    /** A whole number; white space and '/' before it are skipped. */
    public static int readInt(InputStream in) {
        // Skipping '/' lets consecutive calls walk OBJ items such as "3/7": the first call returns
        // 3 and consumes the slash, and the next returns 7.
        int c = skip(in, " \t\r\n/");
        boolean negative = c == '-';
        if (negative) {
            c = read(in);
        }
        int value = 0;
        // When no digits follow, the result is 0, and the non-digit byte is still consumed.
        while (c >= '0' && c <= '9') {
            value = value * 10 + c - '0';
            c = read(in);
        }
        return negative ? -value : value;
    }

    public static boolean readBool(InputStream in) {
        String word = readString(in);
        return word.equalsIgnoreCase("true") || word.equals("1");
    }

    /** count (2 or 3) decimal numbers as the first parts of a vector. */
    public static Vec3 readVector(InputStream in, int count) {
        // Java evaluates arguments left to right, so the first number read becomes x.
        Vec3 v = new Vec3(readFixed(in), readFixed(in), 0);
        if (count > 2) {
            v.z = readFixed(in);
        }
        return v;
    }

    private static int skip(InputStream in, String skipped) {
        int c = read(in);
        while (c != -1 && skipped.indexOf(c) >= 0) {
            c = read(in);
        }
        return c;
    }

    private static int read(InputStream in) {
        try {
            return in.read();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
