package com.belravex.proxy;

import android.util.Base64;

import com.belravex.http.HttpLog;
import com.belravex.http.HttpRequest;
import com.belravex.http.UniqueVector;
import com.belravex.parser.model.MediaInfo;
import com.belravex.player.support.PlayerAgentCallback;
import com.belravex.proxy.hls.HttpStreamProxy;
import com.belravex.proxy2.FileProxy;
import com.belravex.proxy2.RequestInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The local HTTP agent on 127.0.0.1:port. Each request becomes a RequestInfo; a local path (from
 * the Base64 "url" parameter) goes to FileProxy, anything else to HttpStreamProxy. Both are given
 * this agent's own URL with the request's "id", so the lines they rewrite point back here.
 */
public class HttpAgentManager implements PlayerAgentCallback {
	private static final String TAG = "Agent";
	private static final String PATH = "/agent";
	private static HttpAgentManager instance = null;

	private volatile ServerSocket server = null;
	private volatile int port = 0;
	private int session = 0;
	// sockets of the requests being answered; stopAgent closes them
	private final UniqueVector connections = new UniqueVector();

	public static synchronized HttpAgentManager getInstance() {
		if (instance == null) {
			instance = new HttpAgentManager();
		}
		return instance;
	}

	public boolean isRunning() {
		return server != null && !server.isClosed();
	}

	/**
	 * Binds 127.0.0.1:port and serves on the calling thread (AgentThread) until the socket closes;
	 * each request is answered on a thread of its own.
	 */
	public void start(int port) {
		this.port = port;
		try {
			server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			while (true) {
				final Socket socket = server.accept();
				Thread worker = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "agent_request");
				worker.setDaemon(true);
				worker.start();
			}
		} catch (IOException e) {
			HttpLog.error(TAG, "agent on port " + port + " stopped: " + e);
		}
	}

	private void serve(Socket socket) {
		connections.add(socket);
		try {
			HttpRequest request = new HttpRequest(socket);
			RequestInfo info = new RequestInfo(request, null);
			String self = "http://127.0.0.1:" + port + PATH + "?id=" + request.getParameterValue("id");
			if (info.getUrl().startsWith("/")) {
				new FileProxy(self).handleRequest(info);
			} else {
				new HttpStreamProxy(self).handleRequest(info);
			}
		} catch (IOException e) {
			HttpLog.warn(TAG, "request failed: " + e);
		} finally {
			connections.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				HttpLog.log(e);
			}
		}
	}

	/**
	 * A playlist URL gets curExt=m3u8, so "a.m3u8?k=v" is rewritten too; without it RequestInfo
	 * takes the type from the URL's end.
	 */
	public synchronized String startAgent(String m3u8Url) {
		String url = new String(Base64.encode(m3u8Url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		return "http://127.0.0.1:" + port + PATH + "?id=" + (++session) + "&url=" + url
				+ (m3u8Url.contains(".m3u8") ? "&curExt=m3u8" : "");
	}

	/** Ends the answers still running for the stopped source; the agent keeps serving. */
	public void stopAgent() {
		for (Object socket : connections.toArray()) {
			try {
				((Socket) socket).close();
			} catch (IOException e) {
				HttpLog.log(e);
			}
		}
	}

	public void setMediaInfo(MediaInfo info) {
		HttpLog.info(TAG, "media info " + info);
	}

	public void NotifyPlayBuffering(int position) {
		HttpLog.info(TAG, "player paused at " + position + " s");
	}

	public void NotifyPlayBufferDone() {
		HttpLog.info(TAG, "player resumed");
	}
}
