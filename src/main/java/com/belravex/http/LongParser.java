package com.belravex.http;

public final class LongParser
{
    /** Parses a long, returning 0 when the text is not a valid number. */
    public static final long parseLong(String s)
    {
        long result;
        // Null, blank, malformed or out-of-range text all land in the catch and become 0.
        try {
            result = Long.parseLong(s);
        } catch (Exception e) {
            HttpLog.log(e);
            result = 0L;
        }
        return result;
    }
}
