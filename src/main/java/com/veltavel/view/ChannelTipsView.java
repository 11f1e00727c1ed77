/*
 * Overlay showing a channel name and the current time. The attribute constructor inflates the
 * layout into this view and chooses by screen size which tips element is visible. setChannelName
 * writes the name and refreshes the clock, so the time shown is only as current as the last name
 * change.
 */
package com.veltavel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hema.live.R;
import com.veltavel.util.DeviceUtils;
import com.veltavel.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChannelTipsView extends RelativeLayout {
	private TextView channelNameView;
	private TextView timeView;
	private RelativeLayout tipsLayout;
	private TextView tipsView;
	
	public ChannelTipsView(Context context) {
		super(context, null);
	}

	public ChannelTipsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.channel_tips_view, this, true);
		
		channelNameView = (TextView) findViewById(R.id.tv_channel_name);
		timeView = (TextView) findViewById(R.id.tv_time);
		tipsLayout = (RelativeLayout) findViewById(R.id.rl_tips);
		tipsView = (TextView) findViewById(R.id.tv_tips);
		
		updateTipsVisibility(context);
	}
	
	private void updateTipsVisibility(Context context) {
		// Large screens show the tips layout and hide the single tips text; other screens do the
		// reverse, so exactly one of them is visible.
		if (DeviceUtils.isLargeScreen(context)) {
			tipsLayout.setVisibility(View.VISIBLE);
			tipsView.setVisibility(View.GONE);
		} else {
			tipsLayout.setVisibility(View.GONE);
			tipsView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateTime() {
		// "HH:mm" gives 24-hour time such as 21:05, formatted in the default locale.
		String currentTime = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis()));
		Logger.info("ChannelTipsView", "currentTime : " + currentTime);
		timeView.setText(currentTime);
	}
	
	public void setChannelName(String channelName) {
		Logger.info("ChannelTipsView", "channelName : " + channelName);
		channelNameView.setText(channelName);
		updateTime();
	}
}
