/*
 * Checks a server for a newer app build, downloads it and offers to install it, sharing one
 * instance. init must run first: it stores the context and preferences, then checkUpdate queues a
 * Volley request whose listener saves the UpdateInfo and signals checkHandler. That handler
 * compares versions and either reuses a downloaded package whose version matches the one saved in
 * preferences or starts ApkDownloader. A successful download saves the version and calls
 * showUpdateDialog. The dialog's install button starts the system installer on the downloaded
 * file.
 */
package com.veltavel.e;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.hema.live.R;
import com.veltavel.c.ApiUrls;
import com.veltavel.c.RequestManager;
import com.veltavel.util.Logger;

import java.io.File;

public class UpdateManager {
	
	private static UpdateManager  instance = null;
	SharedPreferences prefs;
	Context context;
	UpdateInfo updateInfo;
	/**
	 * The last progress percent that DownloadHandler logged, so each multiple of 5 is logged once.
	 */
	int lastPercent = 0;

	/**
	 * Both handlers are created with the instance and are bound to the looper of the thread that
	 * first calls getInstance.
	 */
	Handler checkHandler = new UpdateHandler(this);
	Handler downloadHandler = new DownloadHandler(this);

	private UpdateManager() {
	}
	
	synchronized public static UpdateManager getInstance(){
		if(instance == null){
			instance = new UpdateManager();
		}
		return instance;
	}
	
	
	/**
	 * Must run before any other method here, since they read context, prefs and updateInfo.
	 */
	public void init(Context context, RequestQueue mQueue) {
		this.context = context;
		this.prefs = context.getSharedPreferences("LiveUpdate", Context.MODE_PRIVATE);
		checkUpdate(context);
	}
	
	/**
	 * Asynchronous: it returns once the request is queued, and the result arrives later through
	 * UpdateDataListener or UpdateErrorListener.
	 */
	public void checkUpdate(Context context) {
	    RequestQueue mQueue = RequestManager.getInstance().getRequestQueue();
        String url = ApiUrls.getUpgradeUrl(context);
        Logger.info("UpdateManager", "checkUpdate use " + url);
		mQueue.add(new StringRequest(url,
				new UpdateDataListener(this), new UpdateErrorListener(this)));
	}
	
	/**
	 * 判断是否有新版本。没有新版本时删除已下载的安装包。
	 * @return 有新版本时返回 true
	 */
	final boolean isNewerVersion(){
		try{
			String curName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(curName, 0);
			// A non-numeric version is caught and treated as no new version, which also deletes
			// the downloaded package. Example: server version "42" against installed versionCode
			// 41 returns true.
			int versionCode = Integer.valueOf(updateInfo.getVersion());
			
			if(versionCode > info.versionCode){
				Logger.info("UpdateManager", "There is new version. VersionCode : " + versionCode);
                return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		Logger.info("UpdateManager", "There is no new version.");
		
		deleteApk();

        return false;
	}
	
	final void showUpdateDialog(){
		Logger.info("UpdateManager", "show update dialog.");
		// A new Dialog is built on each call and kept in the field so that the click listeners can
		// dismiss it.
		dialog = new Dialog(context);
		
		dialog.setContentView(R.layout.update_dialog);
		
		TextView title = (TextView)dialog.findViewById(R.id.tv_title);
		TextView comment = (TextView)dialog.findViewById(R.id.tv_comment);
		// version_title is formatted with the server's version string.
		title.setText(context.getString(R.string.version_title, updateInfo.getVersion()));
		comment.setText(updateInfo.getComment());
		
		Button bt_download = (Button)dialog.findViewById(R.id.bt_update);
		Button bt_cancel = (Button)dialog.findViewById(R.id.bt_cancel);
		
		bt_download.setOnClickListener(new InstallClickListener());
		bt_cancel.setOnClickListener(new DismissClickListener());
		
		dialog.show();
	}
	
	private Dialog dialog;

    /**
     * A package counts as downloaded only if the .apk exists and the version saved with it equals
     * the server version, so a file left from another release is not reused.
     */
    final boolean isApkDownloaded() {
        String apkFileUrl = context.getFilesDir() + File.separator + updateInfo.getName() + ".apk";
        File f = new File(apkFileUrl);
        boolean flag;
        if(f.exists() && this.isDownloadVersionMatch()){
            Logger.info("UpdateManager", this.updateInfo.getName() + ".apk has download already.");
            flag = true;
        } else {
            Logger.info("UpdateManager", this.updateInfo.getName() + ".apk has not download before.");
            flag = false;
        }

        return flag;
    }
	
	/**
	 * Deletes the package file when it exists and returns whether the delete worked. When the file
	 * is already gone, it clears the saved download version and returns false.
	 */
	private boolean deleteApk(){
		String apkFileUrl = context.getFilesDir() + File.separator + updateInfo.getName() + ".apk";
		File f = new File(apkFileUrl);
		boolean flag;
		if(f.exists()){
			Logger.info("UpdateManager", this.updateInfo.getName() + ".apk has download already. delete it now...");
			flag = f.delete();
		} else {
			Logger.info("UpdateManager", this.updateInfo.getName() + ".apk has deleted already.");
			this.clearDownloadVersion();
			flag = false;
		}
		
		return flag;
	}

    private boolean isDownloadVersionMatch() {
        // Compares the version saved after the last successful download with the server's version.
        String ver = prefs.getString("DownLoadVersion", "");
        return ver.equals(updateInfo.getVersion());
    }

    private void clearDownloadVersion() {
        prefs.edit().putString("DownLoadVersion", "").apply();
    }

    /**
     * Called by DownloadHandler after a successful download, pairing the stored file with its
     * version for isApkDownloaded.
     */
    final void saveDownloadVersion() {
        prefs.edit().putString("DownLoadVersion", updateInfo.getVersion()).apply();
    }
	
	private class DismissClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}
	
	private class InstallClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			installApk();
			dialog.dismiss();
		}
	}
	
	/**
	 * Hands the file to the package installer through an ACTION_VIEW intent with the
	 * package-archive type. NEW_TASK is needed because the stored context need not be an Activity.
	 */
	private void installApk() {
		String apkFileUrl = context.getFilesDir() + File.separator + updateInfo.getName() + ".apk";
		File f = new File(apkFileUrl);
		if(!f.exists()){
			Logger.info("UpdateManager", "Apk file is not existed.");
			return;
		} else {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
			
			context.startActivity(intent);
			
			Logger.info("UpdateManager", "start install the new verison apk.");
			return;
		}
	}
}
