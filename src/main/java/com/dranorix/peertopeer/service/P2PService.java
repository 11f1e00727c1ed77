/*
 * Android service exposing the native P2P engine through the IP2PService binder built in onCreate.
 * A client must call setLibraryFolder first; it stores the folder and runs initEngine, which
 * initialises the engine and marks the state OK. start, getPlayUrl and stop reach the shared
 * P2PJni only while the state is OK.
 */
package com.dranorix.peertopeer.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class P2PService extends Service {
	private static final String TAG = "P2PService";
	private static ServiceBinder binder;
	private static P2PJni jni;

	private enum State {
		NORUN, PREPARE, OK, FINISH, ERROR
	}

	/**
	 * Starts at PREPARE; only initEngine changes it, to OK.
	 */
	private static State state = State.PREPARE;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "P2PService created");
		// Call the hidden AsyncTask.init() where the platform still has it
		try {
			Class<AsyncTask> asyncTaskClass = (Class<AsyncTask>) Class
					.forName("android.os.AsyncTask");
			// A missing init method is ignored; other failures are only logged.
			Method initMethod = asyncTaskClass.getDeclaredMethod("init");
			initMethod.invoke(asyncTaskClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		binder = new ServiceBinder();
	}
	
	private static boolean enabled = true;
	
	private void initEngine(){
		String filesPath = getFilesDir().getAbsolutePath();
		jni = P2PJni.getInstance();
		// Init runs at most once; if getInstance returns null the state stays unchanged.
		if (jni != null && state != State.OK) {
			jni.initP2P(filesPath);
			state = State.OK;
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "P2PService onDestroy");
		super.onDestroy();
		// Ends the whole process, which also drops the static engine state.
		System.exit(0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	class ServiceBinder extends IP2PService.Stub {

		@Override
		public void setLibraryFolder(String aPath) throws RemoteException {
			P2PJni.setLibFolder(aPath);
			initEngine();
		}
		
		@Override
		public boolean start(String url) throws RemoteException {
			if (state != State.OK) {
				return false;
			} else {
				// Returns true once the task is queued; the real outcome arrives later as a
				// broadcast.
				jni.start(url, P2PService.this);
				return true;
			}
		}

		@Override
		public String getPlayUrl(String url) throws RemoteException {
			if (state != State.OK) {
				return "";
			} else {
				return jni.getP2pPlayUrl(url);
			}
		}

		@Override
		public void stop(String url) throws RemoteException {
			if (state == State.OK) {
				jni.stop(url);
			}
		}

		@Override
		public String reserved(int cmd, String arg1, String arg2)
				throws RemoteException {
			return "not using now!";
		}
	}
}
