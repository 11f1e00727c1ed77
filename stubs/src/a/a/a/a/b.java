/*
 * Stand-in for the obfuscated zip-file class a.a.a.a.b that LibraryDownloader unpacks library zips with.
 * Only the members the app calls; the work is handed on to zip4j (net.lingala.zip4j.ZipFile).
 */
package a.a.a.a;

import java.io.IOException;

import net.lingala.zip4j.ZipFile;

public class b {
	private final ZipFile zip;

	public b(String path) {
		zip = new ZipFile(path);
	}

	/** True when the file is a readable zip. */
	public boolean a() {
		return zip.isValidZipFile();
	}

	/** Extracts every entry into the folder dir. */
	public void a(String dir) throws IOException {
		zip.extractAll(dir);
	}
}
