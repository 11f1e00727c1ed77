/*
 * Stand-in for the native software player's interface (org.ffmpeg.ffplay, shipped as .so files
 * downloaded at run time): only the members FfplayMediaPlayer calls.
 */
package org.ffmpeg.ffplay;

public interface IMediaPlayer {

	int getVideoWidth();

	int getVideoHeight();

	long getCurrentPosition();

	interface OnBufferingUpdateListener {
		void onBufferingUpdate(IMediaPlayer mp, int percent);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	/** what: 701 buffering start, 702 buffering end, 801 not seekable. */
	interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnSeekCompleteListener {
		void onSeekComplete(IMediaPlayer mp);
	}

	interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
	}

	/** An empty text clears the subtitle. */
	interface OnSetSubtitleListener {
		void onSetSubtitle(IMediaPlayer mp, String text);
	}
}
