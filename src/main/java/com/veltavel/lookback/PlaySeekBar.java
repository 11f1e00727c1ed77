/*
 * A seek bar that carries a popup with a time label above its thumb. LookBackManager sets the
 * label text and the direction. Each redraw moves the popup to the point matching secondary
 * progress when fast-forwarding, or main progress otherwise. Popup offsets are chosen once from
 * screen density.
 */
package com.veltavel.lookback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hema.live.R;
import com.veltavel.util.Logger;

public class PlaySeekBar extends SeekBar {
	/**
	 * Subtracted from the width before progress is scaled to a pixel position.
	 */
	private final int thumbPadding = 25;
	private TextView timeText;
	private PopupWindow popup;
	private Context context;
	private View thumbView;
	private LayoutInflater inflater;
	private int xOffset = 0;
	private int yOffset = 0;
	private int[] location;
	private boolean fastForward = true;

	public PlaySeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}

	public PlaySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public PlaySeekBar(Context context) {
		super(context);
		this.init(context);
	}

	@SuppressLint("InflateParams")
	private void init(Context context) {

		this.context = context;
		inflater = LayoutInflater.from(context);

		this.thumbView = inflater.inflate(R.layout.thumb_view, null);
		this.timeText = (TextView) this.thumbView
				.findViewById(R.id.tv_time_progress);

		this.popup = new PopupWindow(thumbView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		location = new int[2];

		// Density 2.8 up to 3.5 uses 70/90 px, 3.5 and above 80/120 px, and anything lower the
		// dimension resources.
		if (getDisplayDensity() >= 2.8 && getDisplayDensity() < 3.5) {
			this.xOffset = 70;
			this.yOffset = 90;
		} else if (getDisplayDensity() >= 3.5) {
			this.xOffset = 80;
			this.yOffset = 120;
		}else {
			this.xOffset = getResources().getDimensionPixelSize(
					R.dimen.popupwindow_xoff);
			this.yOffset = getResources().getDimensionPixelSize(
					R.dimen.popupwindow_yoff);
		}
		
		Logger.info("jdoe", "xoff : " + this.xOffset + " yoff : " + this.yOffset);
	}

	public void setTimeProgress(String time) {
		this.timeText.setText(time);
	}

	public void setFastForwardFlag(boolean flag) {
		this.fastForward = flag;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		int progress = this.fastForward ? this.getSecondaryProgress() : this.getProgress();
		if (this.popup != null) {
			try {
				// Example: width 1025 and progress 1800 of 3600 give xPos 500. The popup is then
				// shifted to screen x, centred by half its width and moved left by xOffset.
				int xPos = (int) (((this.getWidth() - thumbPadding) * progress) / this
						.getMax());
				this.getLocationOnScreen(location);
				this.popup.update(this, xPos + location[0] - this.measureWidth(this.thumbView)/2 - this.xOffset, -this.yOffset,
								 ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void showPopup() {

		// Shown below the bar and lifted by yOffset.
		this.popup.showAsDropDown(this, 0, -this.yOffset);

	}

	public void hidePopup() {
		this.popup.dismiss();

	}

	/**
	 * Unspecified specs give the view's natural width without any layout pass.
	 */
	private int measureWidth(View pView) {
		pView.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return pView.getMeasuredWidth();
	}

	private float getDisplayDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}
}
