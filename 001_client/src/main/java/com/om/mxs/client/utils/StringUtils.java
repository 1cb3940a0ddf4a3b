package com.om.mxs.client.utils;

/**
 * Text helpers for the tools.
 */
public class StringUtils
{
    private StringUtils() {
    }

    /**
     * A duration in milliseconds as h:mm:ss.SSS, e.g. 3723004 gives "1:02:03.004".
     */
    public static String formatMs(long ms)
    {
        return String.format("%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
