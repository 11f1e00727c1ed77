/*
 * Static helpers for the dynamic component: unzipping an archive into a directory, deleting or
 * emptying directory trees, reading a UTF-8 text file, and fetching a URL as text or into a file
 * over HttpURLConnection. Failures are mostly logged and reported through the return value (false,
 * null or partial text) rather than thrown, so callers must check results. The methods share no
 * state and can be called in any order.
 */
package com.belravex.dynamic;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    
    /**
     * Extracts the entries of zipFile under destDir, creating destDir first if needed, and returns
     * true only when the whole archive was read without an exception; an entry that fails the
     * containment check stops extraction, and entries already written stay on disk.
     */
    public static boolean unzip(String zipFile, String destDir) {
        boolean flag = false;
        try {
            ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            File bf = new File(destDir);
            if (!bf.exists()) {
                bf.mkdirs();
            }
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    String name = zipEntry.getName();
                    // Directory entry names end with a slash, which is dropped before building the
                    // folder path, e.g. "lib/" becomes "lib".
                    name = name.substring(0, name.length() - 1);
                    File fol = new File(destDir + File.separator + name);
                    // Canonicalizing resolves ".." and links, so an entry such as "../x" whose
                    // path would land outside destDir is refused; appending the separator keeps a
                    // sibling folder such as destDir2 from passing the prefix test.
                    if (!fol.getCanonicalPath().startsWith(bf.getCanonicalPath() + File.separator)) {
                        throw new IOException("entry outside " + destDir + ": " + zipEntry.getName());
                    }
                    fol.mkdirs();
                } else {
                    File file = new File(destDir + File.separator + zipEntry.getName());
                    if (!file.getCanonicalPath().startsWith(bf.getCanonicalPath() + File.separator)) {
                        throw new IOException("entry outside " + destDir + ": " + zipEntry.getName());
                    }
                    // Parent folders are made here because an archive may list a file before its
                    // directory entry, or without one.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    byte[] buffer = new byte[10240];
                    int len;
                    // Reading from the ZipInputStream stops at the end of the current entry, so
                    // this loop copies only this file's bytes.
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                    }

                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            }

            zipInputStream.close();

            flag = true;
        } catch (Exception e) {
            Log.e("DynamicManager", " error's occured in extractFiles() ");
            e.printStackTrace();
        }
        return flag;
    }
    
    /**
     * Deletes depth-first, because a directory can only be removed once it is empty; returns true
     * whenever the path existed, even if a single delete failed, and false with a log message when
     * it did not.
     */
    public static boolean deleteRecursively(File file) {
        boolean flag = false;
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
                file.delete();
            }
            flag = true;
        } else {
            Log.i("DynamicManager", file.getName() + " does not exist.");
        }
        return flag;
    }

    /**
     * Empties a directory but keeps the directory itself; for an existing plain file nothing is
     * deleted, yet true is still returned.
     */
    public static boolean clearDirectory(File dir) {
        boolean flag = false;
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File files[] = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
            
            flag = true;
        } else {
            Log.i("DynamicManager", dir.getName() + " does not exist.");
        }
        return flag;
    }
    
    /**
     * Joins the lines with their line breaks removed, so "a\nb" reads as "ab"; on a missing file
     * or read error the text gathered so far, possibly "", is returned.
     */
    public static String readFile(String fileName) {
        String fileContent = "";
        try {
            File f = new File(fileName);
            InputStreamReader read = new InputStreamReader(new FileInputStream(f), "UTF-8");
            BufferedReader reader = new BufferedReader(read);
            String line;
            while ((line = reader.readLine()) != null) {
                fileContent += line;
            }
            
            read.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileContent;
    }
    
    /**
     * Issues a GET and returns the body with line breaks stripped, or null if connecting or
     * reading throws, which includes an error status, because getInputStream throws for one.
     */
    public static String httpGet(String url) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        String respond = null;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.connect();
            inputStream = connection.getInputStream();
            // No charset is given, so the body is decoded with the platform default.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            respond = sb.toString();
            reader.close();
            inputStream.close();
            connection.disconnect();
        } catch (Exception e) {
            Log.e("DynamicManager", " error's occured in getHttpData() " + url);
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
        }finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e2) {}
        }
        return respond;
    }
    
    /**
     * Streams the response body into fileName, creating or overwriting it; returns false only when
     * an IOException is thrown, otherwise true.
     */
    public static boolean downloadFile(String url, String fileName) {
        HttpURLConnection connection = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.connect();
            bis = new BufferedInputStream(connection.getInputStream());
            fos = new FileOutputStream(fileName);
            Log.i("DynamicManager", "downloading file: " + url);
            byte bytes[] = new byte[1024];
            int len;
            while ((len = bis.read(bytes)) != -1) {
                fos.write(bytes, 0, len);
            }
            fos.close();
            bis.close();
            connection.disconnect();
        } catch (IOException e) {
            Log.e("DynamicManager", " error's occured in downHttpFile() ");
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e2) {}
        }
        
        return true;
    }
}
