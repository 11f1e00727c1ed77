/*
 * Static wrappers over android.util.Log that prefix each tag with "MHTTP_", so tag "Conn" logs as
 * "MHTTP_Conn"; exceptions go to warn level under "MHTTP_Error".
 */
package com.belravex.http;

import android.util.Log;

public class HttpLog
{
    public static void info(String tag, String msg)
    {
        Log.i("MHTTP_" + tag, msg);
    }
    
    public static void warn(String tag, String msg)
    {
        Log.w("MHTTP_" + tag, msg);
    }
    
    public static void error(String tag, String msg)
    {
        Log.e("MHTTP_" + tag, msg);
    }
    
    public static void log(Exception e)
    {
        warn("Error", e.toString());
    }
}
