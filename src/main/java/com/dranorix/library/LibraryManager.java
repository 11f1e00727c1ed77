/*
 * Keeps each library's native files current by choosing the folder it loads from, checking for
 * newer builds, and running one LibraryDownloader per library tag. A library's private copy lives
 * under filesDir plus "/libs_" plus its tag, and nativeLibDir is a second source when
 * allowFallbackPath is set. A tag present in libraries means a download is running, and
 * ListenerRelay removes it when the download succeeds, fails or is cancelled. ListenerRelay also
 * reposts every downloader callback to the main looper through MainThreadHandler. Version and
 * compatibility numbers per tag are kept in a private SharedPreferences file.
 */
package com.dranorix.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 负责升级或者下载库文件，提供版本更新检测功能
 */
public class LibraryManager {
    private static LibraryManager instance = null;
    /**
     * Running downloaders by library tag; isUpdateAvailable and upgradeLibrary check for an entry
     * to detect an update in progress.
     */
    private final Map<String, LibraryDownloader> libraries;
    public final static String LOG_TAG = "LibraryManager";

    private final String downloadDir;
    /**
     * Supplies the ABI string; the value "unknown" disables both update checks and downloads.
     */
    private final CpuInfo.Features cpuFeatures;
    private final SharedPreferences prefs;
    /**
     * When true, nativeLibDir is accepted if the private folder lacks any file, and isLibraryReady
     * then keeps files whose compatibility number differs from the stored one.
     */
    public static boolean allowFallbackPath = false;
    private final String nativeLibDir;
    private final String filesDir;
    private final Handler mainHandler;

    /**
     * The outer null check skips locking once the manager exists, and the inner one stops two
     * threads that both saw null from building two managers. Only the first caller's Context sets
     * the paths; later contexts are ignored.
     */
    public static LibraryManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LibraryManager.class) {
                if (instance == null) {
                    instance = new LibraryManager(context);
                }
            }
        }
        return instance;
    }

    private LibraryManager(Context context) {
        cpuFeatures = CpuInfo.getInstance();

        prefs = context.getSharedPreferences("so_update_prefs", Context.MODE_PRIVATE);

        // API levels above 10 report nativeLibraryDir directly; older releases use the data dir
        // plus "/lib".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        } else {
            nativeLibDir = context.getApplicationInfo().dataDir + "/lib";
        }

        filesDir = context.getFilesDir().getAbsolutePath();
        downloadDir = context.getFilesDir().getAbsolutePath() + "/downloads";
        mainHandler = new MainThreadHandler();
        libraries = new HashMap<>();

        Log.i(LOG_TAG, "Library manager version 1.0.0");

        ensureDownloadDir();
    }

    /**
     * Returns false without checking when a downloader for the tag is registered or the ABI is
     * unknown. Otherwise it runs LibraryDownloader.isUpdateAvailable on a new UpdateCheckThread
     * and waits for that thread's latch.
     */
    public boolean isUpdateAvailable(LibraryConfig library) {
        final String libPath = filesDir + "/libs_" + library.getLibraryTag();
        // 检测如果正在下载，则直接返回失败
        if (libraries.get(library.getLibraryTag()) != null) {
            return false;
        }

        // 如果不支持当前CPU类型ABI,直接返回失败
        if (cpuFeatures.abi.equals("unknown")) {
            return false;
        }

        UpdateCheckThread thread = new UpdateCheckThread(library, libPath);
        thread.start();

        // success starts as false, so a check still running after 1000 ms, or an interrupted wait,
        // normally reports no update.
        try {
            // 等待最长1秒钟
            thread.latch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return thread.success;

    }

    // 启动升级
    public void upgradeLibrary(LibraryConfig library, LibraryUpdateListener listener) {
        String libPath = filesDir + "/libs_" + library.getLibraryTag();
        Log.i(LOG_TAG, "startUpgradeLibrary " + libPath);

        LibraryDownloader worker = libraries.get(library.getLibraryTag());
        //如果没有正在进行的升级任务，则开始安装
        if (null == worker) {
            Log.i(LOG_TAG, "startUpgradeLibrary 11");
            // 检测本地缓存
            if (hasAllLibFiles(library, libPath)) {
                Log.i(LOG_TAG, "startUpgradeLibrary 22");
                library.setLibFolder(libPath);
            } else if (allowFallbackPath &&
                    hasAllLibFiles(library, nativeLibDir)) {
                Log.i(LOG_TAG, "startUpgradeLibrary 33");
                library.setLibFolder(nativeLibDir);
            } else {
                Log.i(LOG_TAG, "startUpgradeLibrary 44");
                library.setLibFolder("");
            }

            //仅在支持当前CPU类型ABI时启动下载
            if (!cpuFeatures.abi.equals("unknown")) {
                Log.i(LOG_TAG, "startUpgradeLibrary thread");
                ListenerRelay listenerRelay = new ListenerRelay(library, listener);

                worker = new LibraryDownloader(library, listenerRelay,
                        libPath,
                        nativeLibDir,
                        downloadDir,
                        cpuFeatures,
                        this);

                // Registered before startUpdate so a callback from the worker finds this entry to
                // remove, and so a second call takes the restart branch.
                libraries.put(library.getLibraryTag(), worker);
                Log.i(LOG_TAG, "Start download library " + library.getLibraryTag());
                worker.startUpdate();
            }
        } else {  // 如果正在安装，则删除已有库文件并重新启动升级
            Log.i(LOG_TAG, "startUpgradeLibrary not first");
            deleteLibFiles(library, libPath);
            worker.startUpdate();
        }

        Log.i(LOG_TAG,"startUpgradeLibrary end "+ cpuFeatures.abi);
    }

    private boolean isCompatible(LibraryConfig library){
        return library.getCompatible() == getStoredCompatible(library.getLibraryTag());
    }

    // 检查当前可用的库
    public boolean isLibraryReady(LibraryConfig library) {
        boolean exist = false;
        String libPath = filesDir + "/libs_" + library.getLibraryTag();

        if (hasAllLibFiles(library, libPath)) {
            exist = true;
        } else if (allowFallbackPath) {
            libPath = nativeLibDir;
            exist = hasAllLibFiles(library, libPath);
        }

        Log.i(LOG_TAG, "Library " + libPath + "/" + library.getLibraryTag() + " exist: " + exist + ", Compatible: " +
                "local = " + getStoredCompatible(library.getLibraryTag()) + ", jar = " + library.getCompatible());

        if (exist && !isCompatible(library) && !allowFallbackPath) {
            deleteLibFiles(library, libPath);
            exist = false;
        }
        if(exist){
            library.setLibFolder(libPath);
        }

        return exist;
    }

    /**
     * True only when every name from getLibNames exists under libPath; an empty name list gives
     * true.
     */
    static boolean hasAllLibFiles(LibraryConfig library, String libPath) {
        for (String libName : library.getLibNames()) {
            if (!new File(libPath + "/" + libName).exists()) {
                return false;
            }
        }
        return true;
    }

    static void deleteLibFiles(LibraryConfig library, String libPath) {
        for (String libName : library.getLibNames()) {
            Log.i(LOG_TAG, "File " + libPath + "/" + libName + " delete " + new File(libPath + "/" + libName).delete());
        }
    }

    // 取消正在进行的升级任务
    public void cancelUpgrade(LibraryConfig library) {
        LibraryDownloader worker = libraries.get(library.getLibraryTag());
        if (worker != null) {
            worker.cancel();
        }
    }

    private boolean ensureDownloadDir() {
        File dir = new File(downloadDir);
        return dir.exists() || dir.mkdir();
    }

    /**
     * Keys are a prefix plus the tag, so tag p2plib uses version_str_p2plib, version_p2plib and
     * compatible_p2plib; commit writes synchronously and the getters return 0 for a key never
     * stored.
     */
    void storeVersionString(String libraryTag, String str) {
        String pref = "version_str_" + libraryTag;
        prefs.edit().putString(pref, str).commit();
    }

    int getStoredVersion(String libraryTag) {
        String pref = "version_" + libraryTag;
        return prefs.getInt(pref, 0);
    }

    void storeVersion(String libraryTag, int version) {
        String pref = "version_" + libraryTag;
        prefs.edit().putInt(pref, version).commit();
    }

    int getStoredCompatible(String libraryTag) {
        String pref = "compatible_" + libraryTag;
        return prefs.getInt(pref, 0);
    }

    void storeCompatible(String libraryTag, int compatible) {
        String pref = "compatible_" + libraryTag;
        prefs.edit().putInt(pref, compatible).commit();
    }

    // 升级过程中发生的消息回调
    public interface LibraryUpdateListener{
        void onLibraryUpdateStart();

        void onLibraryUpdateProgress(int percent);

        void onLibraryUpdateCancelled();

        void onLibraryUpdateFailed();

        void onLibraryUpdateSuccess();
    }


    /**
     * Wraps the caller's listener: each callback becomes a main-looper message carrying that
     * listener, and the three final callbacks also drop the tag so the next upgradeLibrary builds
     * a fresh downloader.
     */
    private class ListenerRelay implements LibraryUpdateListener{
        private final LibraryConfig library;
        private final LibraryUpdateListener listener;

        public ListenerRelay(LibraryConfig library, LibraryUpdateListener listener){
            this.library = library;
            this.listener = listener;
        }

        public void onLibraryUpdateStart() {
            Message msg = mainHandler.obtainMessage(MainThreadHandler.UPDATE_START, listener);
            mainHandler.sendMessage(msg);
        }

        public void onLibraryUpdateProgress(int percent) {
            Message msg = mainHandler.obtainMessage(MainThreadHandler.UPDATE_PROGRESS, listener);
            msg.arg1 = percent;
            mainHandler.sendMessage(msg);
        }

        public void onLibraryUpdateCancelled() {
            Message msg = mainHandler.obtainMessage(MainThreadHandler.UPDATE_CANCELLED, listener);
            mainHandler.sendMessage(msg);

            libraries.remove(library.getLibraryTag());
        }

        public void onLibraryUpdateFailed() {
            Message msg = mainHandler.obtainMessage(MainThreadHandler.UPDATE_FAILED, listener);
            mainHandler.sendMessage(msg);

            libraries.remove(library.getLibraryTag());
        }

        public void onLibraryUpdateSuccess() {
            // The library is pointed at the private folder only if all files landed there, and
            // before the message is posted, so the listener already sees the new folder.
            final String libPath = filesDir + "/libs_" + library.getLibraryTag();
            if(hasAllLibFiles(library,  libPath)) {
                library.setLibFolder(libPath);
            }

            Message msg = mainHandler.obtainMessage(MainThreadHandler.UPDATE_SUCCESS, listener);
            mainHandler.sendMessage(msg);

            libraries.remove(library.getLibraryTag());
        }
    }

    /**
     * Bound to the main looper, so listener methods run on the main thread whatever thread the
     * downloader calls from. what selects the callback, obj holds the listener and arg1 the
     * progress percent; a null listener drops the message.
     */
    private static class MainThreadHandler extends Handler {
        public MainThreadHandler() {
            super(Looper.getMainLooper());
        }
        public static final int UPDATE_START = 1;
        public static final int UPDATE_PROGRESS = 2;
        public static final int UPDATE_CANCELLED = 3;
        public static final int UPDATE_FAILED = 4;
        public static final int UPDATE_SUCCESS = 5;

        public void handleMessage(Message msg) {
            final LibraryUpdateListener listener = (LibraryUpdateListener)msg.obj;
            if (listener != null) {
                switch (msg.what) {
                    case UPDATE_START:
                        listener.onLibraryUpdateStart();
                        break;
                    case UPDATE_PROGRESS:
                        listener.onLibraryUpdateProgress(msg.arg1);
                        break;

                    case UPDATE_CANCELLED:
                        listener.onLibraryUpdateCancelled();
                        break;

                    case UPDATE_FAILED:
                        listener.onLibraryUpdateFailed();
                        break;

                    case UPDATE_SUCCESS:
                        listener.onLibraryUpdateSuccess();
                        break;

                    default:
                        Log.w(LOG_TAG, "Invalid message");
                }
            }
        }
    }

    /**
     * One-shot check: run stores the result in success, then counts the latch down so
     * isUpdateAvailable can stop waiting early.
     */
    private class UpdateCheckThread extends Thread {
        LibraryConfig library;
        String libPath; //Library path to determine whether the version of library is updated or not.

        boolean success; //Flag to indicate whether an update of the library is available.

        CountDownLatch latch;

        public UpdateCheckThread(LibraryConfig library, String libPath) {
            this.library = library;
            this.libPath = libPath;

            success = false;

            latch = new CountDownLatch(1);
        }

        @Override
        public void run() {
            success = LibraryDownloader.isUpdateAvailable(library, LibraryManager.this, libPath, nativeLibDir, cpuFeatures);
            latch.countDown();
        }
    }
}
