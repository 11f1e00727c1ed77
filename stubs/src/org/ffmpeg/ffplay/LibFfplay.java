/*
 * Stand-in for the native software player (org.ffmpeg.ffplay.LibFfplay, a JNI wrapper around
 * ffplay whose .so files are downloaded at run time). It decodes nothing: it records the data
 * source and display, opens the source with an HTTP GET (or checks the local file) on its own
 * thread, and then calls the listeners on the main looper the way the player does: video size,
 * prepared (playback starts by itself), buffering start/progress/end, and completion at the end of
 * a playlist with #EXT-X-ENDLIST, or an error for a source that cannot be opened; a source that
 * answers with an empty body never prepares. Position and
 * duration follow a clock that start/pause/seek/stop move. Only the members FfplayMediaPlayer and
 * FfplayLibManager call.
 */
package org.ffmpeg.ffplay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LibFfplay implements IMediaPlayer {

	/** Frame size reported for every source, since nothing is decoded. */
	private static final int VIDEO_WIDTH = 1280;
	private static final int VIDEO_HEIGHT = 720;

	private static LibFfplay instance;
	private static String libFolder;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile int session;
	private String dataSource;
	private SurfaceHolder display;
	private boolean prepared;
	private boolean playing;
	private long basePosition;
	private long startedAt;
	private long duration = -1;
	private int width;
	private int height;

	private volatile OnBufferingUpdateListener onBufferingUpdate;
	private volatile OnCompletionListener onCompletion;
	private volatile OnErrorListener onError;
	private volatile OnInfoListener onInfo;
	private volatile OnPreparedListener onPrepared;
	private volatile OnSeekCompleteListener onSeekComplete;
	private volatile OnVideoSizeChangedListener onVideoSizeChanged;
	private volatile OnSetSubtitleListener onSetSubtitle;

	public static synchronized LibFfplay getInstance() {
		if (instance == null) {
			instance = new LibFfplay();
		}
		return instance;
	}

	/** The folder the native libraries would be loaded from. */
	public static void SetLibFolder(String dir) {
		libFolder = dir;
	}

	public synchronized void setDataSource(String url) throws IOException {
		if (url == null) {
			throw new IOException("no data source");
		}
		reset();
		dataSource = url;
	}

	public synchronized void setDisplay(SurfaceHolder holder) {
		display = holder;
	}

	public synchronized void prepareAsync() {
		if (dataSource == null) {
			throw new IllegalStateException("prepareAsync without data source");
		}
		final int token = session;
		final String url = dataSource;
		new Thread("ffplay-open") {
			public void run() {
				final long length = open(url);
				if (length == -3) return; // an empty stream never prepares
				handler.post(new Runnable() {
					public void run() {
						if (token == session) {
							opened(token, length);
						}
					}
				});
			}
		}.start();
	}

	/** Called on the main looper once the source was opened (length >= -1) or failed (-2). */
	private void opened(int token, long length) {
		if (length < -1) {
			OnErrorListener l = onError;
			if (l != null) {
				l.onError(this, 1, -1004);
			}
			return;
		}
		synchronized (this) {
			duration = length;
			width = VIDEO_WIDTH;
			height = VIDEO_HEIGHT;
			prepared = true;
			basePosition = 0;
			startedAt = SystemClock.uptimeMillis();
			playing = true;
		}
		OnVideoSizeChangedListener size = onVideoSizeChanged;
		if (size != null) {
			size.onVideoSizeChanged(this, width, height, 1, 1);
		}
		OnPreparedListener p = onPrepared;
		if (token == session && p != null) {
			p.onPrepared(this);
		}
		OnInfoListener info = onInfo;
		if (token == session && info != null) {
			info.onInfo(this, 701, 0);
		}
		OnBufferingUpdateListener buf = onBufferingUpdate;
		if (token == session && buf != null) {
			buf.onBufferingUpdate(this, 100);
		}
		info = onInfo;
		if (token == session && info != null) {
			info.onInfo(this, 702, 0);
		}
		scheduleCompletion();
	}

	/**
	 * Opens the source: -2 when it cannot be opened, -3 when it is empty, else the length in ms of a
	 * playlist that ends with #EXT-X-ENDLIST (the sum of its #EXTINF durations), else -1 (live or
	 * unknown).
	 */
	private static long open(String url) {
		InputStream in = null;
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				if (conn.getResponseCode() != 200) {
					conn.disconnect();
					return -2;
				}
				in = conn.getInputStream();
			} else {
				File f = new File(url.startsWith("file://") ? url.substring(7) : url);
				if (!f.isFile()) {
					return -2;
				}
				in = new FileInputStream(f);
			}
			byte[] head = new byte[64 * 1024];
			int n = 0, r;
			while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
				n += r;
			}
			if (n == 0) {
				return -3;
			}
			String text = new String(head, 0, n, "UTF-8");
			if (!text.startsWith("#EXTM3U") || !text.contains("#EXT-X-ENDLIST")) {
				return -1;
			}
			double seconds = 0;
			for (String line : text.split("\r?\n")) {
				if (line.startsWith("#EXTINF:")) {
					String d = line.substring(8);
					int comma = d.indexOf(',');
					seconds += Double.parseDouble((comma >= 0 ? d.substring(0, comma) : d).trim());
				}
			}
			return (long) (seconds * 1000);
		} catch (Exception e) {
			return -2;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private final Runnable completion = new Runnable() {
		public void run() {
			synchronized (LibFfplay.this) {
				basePosition = duration;
				playing = false;
			}
			OnCompletionListener l = onCompletion;
			if (l != null) {
				l.onCompletion(LibFfplay.this);
			}
		}
	};

	/** Posts the completion for the end of the source, from the current position. */
	private synchronized void scheduleCompletion() {
		handler.removeCallbacks(completion);
		if (playing && duration > 0) {
			handler.postDelayed(completion, Math.max(0, duration - getCurrentPosition()));
		}
	}

	public synchronized void start() {
		if (prepared && !playing) {
			startedAt = SystemClock.uptimeMillis();
			playing = true;
			scheduleCompletion();
		}
	}

	public synchronized void pause() {
		if (playing) {
			basePosition = getCurrentPosition();
			playing = false;
			handler.removeCallbacks(completion);
		}
	}

	public synchronized void seekTo(int ms) {
		if (!prepared) {
			return;
		}
		basePosition = duration > 0 ? Math.min(Math.max(ms, 0), duration) : Math.max(ms, 0);
		startedAt = SystemClock.uptimeMillis();
		scheduleCompletion();
		final int token = session;
		handler.post(new Runnable() {
			public void run() {
				OnSeekCompleteListener l = onSeekComplete;
				if (token == session && l != null) {
					l.onSeekComplete(LibFfplay.this);
				}
			}
		});
	}

	/** Allowed in any state; pending callbacks of the current source are dropped. */
	public synchronized void stop() {
		reset();
	}

	/** Releases the source and display; getInstance() keeps handing out this reusable player. */
	public synchronized void deinit() {
		reset();
		dataSource = null;
		display = null;
	}

	private synchronized void reset() {
		session++;
		handler.removeCallbacksAndMessages(null);
		prepared = false;
		playing = false;
		basePosition = 0;
		duration = -1;
		width = 0;
		height = 0;
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	public synchronized long getCurrentPosition() {
		long pos = basePosition + (playing ? SystemClock.uptimeMillis() - startedAt : 0);
		return duration > 0 ? Math.min(pos, duration) : pos;
	}

	/** Length in ms, or -1 for a live or unknown source. */
	public synchronized long getDuration() {
		return duration;
	}

	public synchronized int getVideoWidth() {
		return width;
	}

	public synchronized int getVideoHeight() {
		return height;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		onBufferingUpdate = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		onCompletion = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		onError = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		onInfo = l;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		onPrepared = l;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		onSeekComplete = l;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		onVideoSizeChanged = l;
	}

	public void setOnSetSubtitleListener(OnSetSubtitleListener l) {
		onSetSubtitle = l;
	}

	/** What the player holds now, for the TV box's screen print. */
	@Override
	public synchronized String toString() {
		return "ffplay " + dataSource + (playing ? " playing " : prepared ? " paused " : " idle ")
				+ getCurrentPosition() + "/" + duration + " ms" + (display != null ? " on surface" : "");
	}
}
