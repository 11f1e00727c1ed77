package com.belravex.http;

import android.util.Log;

/**
 * Every level prefixes the tag: "Conn" logs under "MHTTP_Conn".
 */
public class HttpLog
{
    public static void info(String s, String s1)
    {
        Log.i("MHTTP_" + s, s1);
    }
    
    public static void warn(String s, String s1)
    {
        Log.w("MHTTP_" + s, s1);
    }
    
    public static void error(String s, String s1)
    {
        Log.e("MHTTP_" + s, s1);
    }
    
    public static void log(Exception e)
    {
        warn("Error", e.toString());
    }
}
