/*
 * Extracts the first decimal number embedded in a string; FileProxy uses it to read #EXTINF
 * durations.
 */
package com.belravex.util;

public class DurationParser {
    
    private static int seedA = 131415926;
    private static int seedB = 262831852;
    private static int seedC = seedA;

    /**
     * Skips leading non-digits, including a '.' before any digit, collects digits and dots, and
     * stops at the first other character after a digit. For example "9.5,x" gives 9.5 and "abc12."
     * gives 12.0, while "1.2.3" fails to parse and, like a string with no digits, returns -1.0.
     */
    public static double parseLeadingNumber(String str) {
        int i = 0;
        int length = str.length();
        StringBuffer sb = new StringBuffer();
        boolean hasNumber = false;
        for (i = 0; i < length; i++) {
            char ch = str.charAt(i);
            if (ch >= '0' && ch <= '9') {
                hasNumber = true;
                sb.append(ch);
                continue;
            } else if (ch == '.') {
                if (!hasNumber) {
                    continue;
                }

                sb.append(ch);
                continue;
            }else {
                if (hasNumber) {
                    break;
                }
                continue;
            }
        }
        
        if (sb.length() > 0) {
            String result = sb.toString();
            try {
                if (result.endsWith(".")) {
                    return Double.parseDouble(result.substring(0, result.length() -1));
                }else {
                    return Double.parseDouble(result);
                }
                
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return -1.0D;
    }
}
