/*
 * Computes MD5 digests of strings, byte arrays and files and returns them as 32 lowercase hex
 * characters. All entry points feed one static MessageDigest created once at class load. digest()
 * resets it after each hash, so the next call starts clean.
 */
package com.belravex.player.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	protected static char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6',
		'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	protected static MessageDigest digester = null;
	static {
		try {
			digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.err
				.println(new StringBuilder(String.valueOf(Md5Util.class
													  .getName())).append("初始化失败，MessageDigest不支持MD5Util。")
						 .toString());
			e.printStackTrace();
		}
	}

	public static String md5(String s) {
		// Null or empty input returns an empty string instead of a digest.
		if ((s == null) || ("".equals(s))) {
			return "";
		}
		// getBytes uses the platform default charset, so the same text can hash differently where
		// that default differs.
		return md5(s.getBytes());
	}

	public static String md5(File file)
	throws IOException
	{
		InputStream fis = new FileInputStream(file);

		byte buffer[] = new byte[1024];
		int numRead = 0;

		try {
			// The file is read in 1024-byte chunks, and each chunk is fed to the digest as it
			// arrives.
			while ((numRead = fis.read(buffer)) > 0) {
				digester.update(buffer, 0, numRead);
			}
		} catch (IOException e) {
			// the next hash must not start from this file's part
			digester.reset();
			throw e;
		} finally {
			fis.close();
		}
		return toHexString(digester.digest());
	}

	public static String md5(byte bytes[]) {
		String checkSum = "";
		try {
			digester.update(bytes);
			checkSum = toHexString(digester.digest());
		} catch (Exception e) {
		}
		return checkSum;
	}

	private static String toHexString(byte b[]) {
		return bytesToHex(b, 0, b.length);
	}

	private static String bytesToHex(byte a[], int start, int length) {
		StringBuffer strBuffer = new StringBuffer(2 * length);
		length += start;
		for (int i = start; i < length; i++) {
			appendHex(a[i], strBuffer);
		}
		return strBuffer.toString();
	}

	private static void appendHex(byte b, StringBuffer sb) {
		// Masking before shifting keeps a negative byte's sign bits out of the index: 0xA5 gives
		// (0xA0 >> 4) = 10 → 'a' and 0x5 → '5', producing "a5".
		char c0 = HEX_DIGITS[(b & 0xf0) >> 4];
		char c1 = HEX_DIGITS[b & 0xf];
		sb.append(c0);
		sb.append(c1);
	}

}
