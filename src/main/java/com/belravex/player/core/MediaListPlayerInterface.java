package com.belravex.player.core;

import android.os.Bundle;

import com.belravex.subtitle.SubtitleController;
import com.belravex.subtitle.SubtitleInfo;

/**
 * A backend that can also play a MediaList as one file, carry external subtitles and change its
 * backend type while playing.
 */
public interface MediaListPlayerInterface extends MediaPlayerInterface {
	public void playMediaList(MediaList list);
	public void simulateMessage(int what, Bundle data);
	public void setSubtitleOne(SubtitleInfo sub, SubtitleController.TextListener listener);
	public void setSubtitleOne(String sub, long offset, SubtitleController.TextListener listener);
	public void setSubtitleOneDelay(long delayms);
	public void setSubtitleTwo(SubtitleInfo sub, SubtitleController.TextListener listener);
	public void setSubtitleTwo(String sub, long offset, SubtitleController.TextListener listener);
	public void setSubtitleTwoDelay(long delayms);
	public boolean switchType(MediaPlayerType type);
}
