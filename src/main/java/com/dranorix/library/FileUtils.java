/*
 * Small helpers for the library updater: fetch a URL's text, take a file name from a URL, compare
 * a file's MD5 and delete a directory tree.
 */
package com.dranorix.library;

import com.belravex.dynamic.Md5Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils
{
    /**
     * Returns null on any exception, so callers cannot tell a network failure from a read failure.
     * Each line gets "\r\n" appended, so a body "a\nb" comes back as "a\r\nb\r\n".
     */
    public static String fetchText(String urlstr)
    {
        HttpURLConnection urlConn = null;
        BufferedReader reader = null;
        try
        {
            URL url = new URL(urlstr);
            if (url == null) return null;

            urlConn = (HttpURLConnection) url.openConnection();
            if (urlConn == null) return null;
            InputStream in = urlConn.getInputStream();

            reader = new BufferedReader(new InputStreamReader(in));
            if (reader == null) return null;

            StringBuffer buffer = new StringBuffer();
            if (buffer == null) return null;

            String line = reader.readLine();
            while (line != null)
            {
                buffer.append(line).append("\r\n");
                line = reader.readLine();
            }
            return buffer.toString();
        } catch (Exception e){
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
            }
            if (urlConn != null) urlConn.disconnect();
        }
        
        return null; 
    }
    
    public static String getFileName(String url)
    {
        String filename = null;

        int index = url.lastIndexOf('/');
        if (index > 0)
        {
            filename = url.substring(index + 1);
        }

        return filename;
    }
    
    /**
     * Compares ignoring case; a read failure is logged and reported as a mismatch.
     */
    public static boolean verifyMd5(String md5, String filePath)
    {
        boolean result = false;

        String curmd5;
        try {
            curmd5 = Md5Util.md5OfFile(new File(filePath));
            
            if (md5.equalsIgnoreCase(curmd5)) {
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Deletes children depth-first and stops at the first failure, leaving whatever was not yet
     * removed; on a plain file it just deletes that file.
     */
    public static boolean deleteRecursively(File dir)
    {
        if (dir.isDirectory())
        {
            String[] children = dir.list();

            for (int i = 0; i < children.length; i++)
            {
                boolean success = FileUtils.deleteRecursively(new File(dir, children[i]));
                if (!success)
                    return false;
            }
        }
        return dir.delete();
    }

}
