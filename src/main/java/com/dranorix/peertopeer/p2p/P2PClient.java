/*
 * Single entry point for P2P playback: describes the native P2P library to LibraryManager and
 * drives a bound P2PService. init stores the application context and starts a blacklist check,
 * whose result starts the service only on devices that are not blacklisted. startService registers
 * the message receiver and binds, and ServiceConnectionImpl fills in service once the binding
 * connects. startP2P and stopP2P call the remote service, while results arrive as broadcasts that
 * P2PMessageReceiver forwards to the current P2PCallback. DeathHandler and ServiceConnectionImpl
 * read and reset the package-private fields directly.
 */
package com.dranorix.peertopeer.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dranorix.library.LibraryConfig;
import com.dranorix.peertopeer.service.IP2PService;
import com.dranorix.peertopeer.service.P2PJni;
import com.dranorix.peertopeer.service.P2PService;
import com.dranorix.peertopeer.service.Version;
import com.veltavel.c.ApiUrls;

import java.util.ArrayList;

/**
 * 通过此类处理p2p所有逻辑
 */
public class P2PClient implements LibraryConfig {
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built client.
     */
    private static volatile P2PClient instance;
    private boolean useTestServer = false;
    private ArrayList<String> libNames = new ArrayList<>();
    private BlackListChecker blackListChecker = null;
    /**
     * Guards appContext and the receiver registered together with the binding, across
     * startService, shutdown and DeathHandler.
     */
    final Object lock = new Object();

    Context appContext;  // 进程的Application Context
    /**
     * Last channel started; ServiceConnectionImpl replays it when a binding connects, and stopP2P
     * clears it.
     */
    String channelCode;
    IP2PService service = null;
    P2PCallback callback = null;
    /**
     * Set by shutdown and cleared by init; DeathHandler reads it to tell a requested stop from a
     * crash.
     */
    volatile boolean stopped = false;
    BroadcastReceiver receiver = null;
    /**
     * Result of the last blacklist check; when true, DeathHandler does not restart the service.
     */
    boolean blacklisted = false;

    IBinder.DeathRecipient deathRecipient = new DeathHandler(this);
    private ServiceConnection serviceConnection = new ServiceConnectionImpl(this);

    private P2PClient() {
        libNames.add("libmoretvp2p.so");
    }

    public static P2PClient getInstance() {
        if (instance == null) {
            synchronized (P2PClient.class) {
                if (instance == null) {
                    instance = new P2PClient();
                }
            }
        }

        return instance;
    }

    @Override
    public String getLibraryTag() {
        return "p2plib";
    }

    @Override
    public int getInitSdkVersionInt() {
        return Version.getMinor();
    }

    @Override
    public String getUpdateCheckUrl() {
        return ApiUrls.server(useTestServer ?
                "http://upgrade.vendor.example/upgrade/p2ptest/" : "http://upgrade.vendor.example/upgrade/p2p/");
    }

    /**
     * LibraryManager.isLibraryReady compares this with the stored compatibility number and may
     * delete a local copy when they differ.
     */
    @Override
    public int getCompatible() {
        return Version.getMajor();
    }

    @Override
    public ArrayList<String> getLibNames() {
        return libNames;
    }

    /**
     * Hands the folder chosen by LibraryManager to P2PJni, from which startP2P and
     * ServiceConnectionImpl pass it to the service.
     */
    @Override
    public void setLibFolder(String libFolder) {
        P2PJni.setLibFolder(libFolder);
    }

    /**
     * Needs init first, because appContext is used here. Does nothing below API 14 or while a
     * service is connected; otherwise it registers a receiver for P2PJni.P2P_MSG_ACTION and binds
     * P2PService with BIND_AUTO_CREATE. service stays null until ServiceConnectionImpl runs.
     */
    public void startService() {
        Log.i("P2PClient", "start P2PService");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.w("P2PClient", "Fail to start p2p in low version SDK");
            return;
        }

        if (service == null) {
            synchronized (lock) {
                receiver = new P2PMessageReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(P2PJni.P2P_MSG_ACTION);
                // Android 13 and later take the RECEIVER_NOT_EXPORTED flag at registration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // only senders holding this app's signature permission (its own P2PService) reach it
                    appContext.registerReceiver(receiver, filter,
                            appContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                }

                Intent intent = new Intent();
                intent.setClass(appContext, P2PService.class);
                try {
                    appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets stopped so a later service death counts as a crash. The blacklist check calls
     * startService from its own thread when the device is not blacklisted.
     */
    public void init(Context context) {
        stopped = false;
        synchronized (lock) {
            appContext = context.getApplicationContext();
        }

        // 检测本机是否为黑名单
        blackListChecker = new BlackListChecker(new BlackListListener());
        new Thread(blackListChecker).start();
    }


    // 删除service
    public void shutdown() {
        // stopped is set first so DeathHandler, if it fires, reports onStopped instead of
        // restarting, and unlinkToDeath stops later deaths of the service from reaching it.
        stopped = true;
        synchronized (lock) {
            // the receiver is registered together with the binding, which may not be connected yet
            if (receiver != null) {
                try {
                    if (service != null) {
                        service.asBinder().unlinkToDeath(deathRecipient, 0);
                    }
                    appContext.unbindService(serviceConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                service = null;
            }
            if (receiver != null) {
                appContext.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    // 请求一段视频P2P播放url
    public void startP2P(String code, P2PCallback callback){
        // A null or empty code, or no connected service, gets an empty play url at once. Otherwise
        // the channel and callback are remembered, the library folder is sent again, and a false
        // from service.start also yields an empty url. A successful start reports later through
        // P2PMessageReceiver.
        if(code == null || "".equals(code) || service == null){
            if(callback != null){
                callback.onStarted(code, "");

                if(service == null){
                    Log.w("P2PClient", "P2P isnot initialized, return empty p2p url");
                }else {
                    Log.w("P2PClient", "P2P channel code error!");
                }
            }
        } else {
            try {
                service.setLibraryFolder(P2PJni.getLibFolder());
                // Stored before start so ServiceConnectionImpl can replay this channel if the
                // service is bound again.
                channelCode = code;
                this.callback = callback;
                if(!service.start(channelCode)&& this.callback != null){
                    this.callback.onStarted(channelCode, "");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }


        }
    }

    // 关闭P2P 服务
    public void stopP2P(String code){
        // For a non-empty code, stops it on a connected service and clears channelCode once stop
        // returns, then calls onStopped on the current callback whether or not the service was
        // reached.
        if(code == null || "".equals(code)){
            Log.w("P2PClient", "p2pStop empty channel code");
        } else {
            if(service != null){
                try {
                    service.stop(code);
                    channelCode = null;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if(callback!=null){
                callback.onStopped();
            }
        }
    }

    /**
     * Runs on the checker's thread; records the flag and starts the service only when the device
     * is not blacklisted.
     */
    private class BlackListListener implements BlackListChecker.BlackListCallback {
        @Override
        public void onResult(boolean havingFlag) {
            blacklisted = havingFlag;
            if (!blacklisted) {
                startService();
            } else {
                Log.w("P2PClient", Build.MODEL.replace(" ", "") + " is in blacklist");
            }
        }
    }

    public interface P2PCallback{
        /**
         * p2p预启动完成返回
         * @param code p2p启动代码
         */
        void onPreStarted(String code);

        /**
         * p2p启动完成
         * @param code p2p启动代码
         * @param playUrl 获取到的p2p播放url
         */
        void onStarted(String code, String playUrl);

        /**
         * p2p关闭结果返回
         */
        void onStopped();
    }

    /**
     * Extras carry type, code and url: type onPreStarted maps to onPreStarted(code), and any other
     * type, or none, maps to onStarted(code, url). Broadcasts with no extras, or arriving while no
     * callback is set, are ignored.
     */
    class P2PMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (P2PJni.P2P_MSG_ACTION.equals(intent.getAction()) && callback != null) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }

                String url = bundle.getString("url");
                String code = bundle.getString("code");
                if("onPreStarted".equals(bundle.getString("type"))){
                    callback.onPreStarted(code);
                }else {
                    callback.onStarted(code, url);
                }
            }
        }
    }

}
