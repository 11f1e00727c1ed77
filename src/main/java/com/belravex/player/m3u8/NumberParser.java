/*
 * Extracts the first run of digits in a string as an int, long or double, returning -1 when there
 * are no digits or the digits cannot be parsed.
 */
package com.belravex.player.m3u8;

public class NumberParser {
		
	private static int seedA=131415926;
	private static int seedB=262831852;
	private static int seedC=seedA;
	
	public static int parseLeadingInt(String str) {
		boolean hasValue=false;
		int length=str.length();
		StringBuffer valueBuffer=new StringBuffer();
		// Characters before the first digit are skipped and the first non-digit after it ends the
		// scan; a minus sign is ignored, so "-5" gives 5.
		for(int i=0;i<length;i++) {
			char c=str.charAt(i);
			if(c>='0' && c<='9') {
				hasValue=true;
				valueBuffer.append(c);
			}
			else if(hasValue)
				break;
		}
		if(valueBuffer.length()>0) {
			String valueStr=valueBuffer.toString();
			try {
				// Too many digits for an int, such as "3000000000", throw here and the method
				// returns -1.
				return Integer.parseInt(valueStr);
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	public static long parseLeadingLong(String str) {
		boolean hasValue=false;
		int length=str.length();
		StringBuffer valueBuffer=new StringBuffer();
		for(int i=0;i<length;i++) {
			char c=str.charAt(i);
			if(c>='0' && c<='9') {
				hasValue=true;
				valueBuffer.append(c);
			}
			else if(hasValue)
				break;
		}
		if(valueBuffer.length()>0) {
			String valueStr=valueBuffer.toString();
			try {
				return Long.parseLong(valueStr);
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	public static double parseLeadingDouble(String str) {
		boolean hasValue=false;
		int length=str.length();
		StringBuffer valueBuffer=new StringBuffer();
		for(int i=0;i<length;i++) {
			char c=str.charAt(i);
			if(c>='0' && c<='9') {
				hasValue=true;
				valueBuffer.append(c);
			}
			else if(c=='.') {
				if(hasValue)
					valueBuffer.append(c);
			}
			else if(hasValue)
				break;
		}
		if(valueBuffer.length()>0) {
			String valueStr=valueBuffer.toString();
			try {
				// In "9.," the scan keeps "9.", and the trailing dot is cut before parsing, giving
				// 9.0.
				if(valueStr.endsWith("."))
					return Double.parseDouble(valueStr.substring(0, valueStr.length()-1));
				else
					return Double.parseDouble(valueStr);
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
}
