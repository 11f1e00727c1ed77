/*
 * Background worker behind LibraryDownloader.startUpdate. It reports the start and fetches server
 * info, then downloads, unpacks and installs the library, recording the new version only after the
 * files are in place. Each return reports one outcome to the listener: failed, cancelled or
 * success.
 */
package com.dranorix.library;

import android.util.Log;

class UpdateThread extends Thread {
	UpdateThread(LibraryDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void run() {
		downloader.listener.onLibraryUpdateStart();

		LibraryDownloader.LibraryInfo info = LibraryDownloader.fetchLibraryInfo(
				downloader.config, downloader.manager, downloader.libPath,
				downloader.installDir, downloader.cpuFeatures);
		if (info == null) {
			Log.i("LibraryDownloader", "Get libraries Info Error");
			downloader.listener.onLibraryUpdateFailed();
			return;
		} else if (info.size == 0) {
			Log.i("LibraryDownloader", "NO new libraries");
			downloader.listener.onLibraryUpdateSuccess();
			return;
		}

		String filename = FileUtils.getFileName(info.url);
		// With no usable slash in the URL the file name is null, which gives a path ending in
		// "null".
		String localZipPath = downloader.downloadDir + "/" + filename;

		// Staging folder beside libPath, so a failed unpack leaves the installed copy untouched.
		String extractFolder = downloader.libPath + "_extract";
		// 1. delete old zip if its md5 does not match
		if (downloader.deleteIfChecksumMismatch(localZipPath, info)) {
			if (!downloader.extractLibrary(localZipPath, extractFolder)) {
				if (downloader.cancelled)
					downloader.listener.onLibraryUpdateCancelled();
				else
					downloader.listener.onLibraryUpdateFailed();

				return;
			}

			if (!downloader.replaceDirectory(extractFolder, downloader.libPath)) {
				downloader.listener.onLibraryUpdateFailed();
				return;
			}

			downloader.manager.storeVersionString(
					downloader.config.getLibraryTag(), info.versionName);
			downloader.manager.storeVersion(downloader.config.getLibraryTag(),
					info.version);
			downloader.manager.storeCompatible(
					downloader.config.getLibraryTag(), info.compatible);
			Log.i("LibraryDownloader", "Saved compatible version = "
					+ info.compatible);

			downloader.listener.onLibraryUpdateSuccess();

			return;
		} else {
			// 2. download
			if(!downloader.downloadFile(info, localZipPath))
			{
				// downloadFile also returns false on cancel, so the flag decides which outcome to
				// report.
				if (downloader.cancelled)
					downloader.listener.onLibraryUpdateCancelled();
				else
					downloader.listener.onLibraryUpdateFailed();

				return;
			}
			
			// extract
			if(!downloader.extractLibrary(localZipPath, extractFolder))
			{
				if (downloader.cancelled)
					downloader.listener.onLibraryUpdateCancelled();
				else
					downloader.listener.onLibraryUpdateFailed();

				return;
			}
			
			// Version data is stored only after the swap succeeds, so the stored values match the
			// installed files.
			if (!downloader.replaceDirectory(extractFolder, downloader.libPath)) {
				downloader.listener.onLibraryUpdateFailed();
				return;
			}

			// success
			downloader.manager.storeVersionString(
					downloader.config.getLibraryTag(), info.versionName);
			downloader.manager.storeVersion(downloader.config.getLibraryTag(),
					info.version);
			downloader.manager.storeCompatible(
					downloader.config.getLibraryTag(), info.compatible);
			Log.i("LibraryDownloader", "Saved compatible version = "
					+ info.compatible);

			downloader.listener.onLibraryUpdateSuccess();

			return;
		}
	}

	/**
	 * Gives run access to the downloader's package-private fields and cancel flag.
	 */
	final LibraryDownloader downloader;
}
