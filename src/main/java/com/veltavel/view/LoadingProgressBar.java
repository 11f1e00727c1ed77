/*
 * ProgressBar that also draws its progress value as a rate label centered on the bar. setProgress
 * formats the label before passing the value on. onDraw measures the label with a white, 20-pixel,
 * anti-aliased paint to center it.
 */
package com.veltavel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.text.DecimalFormat;

public class LoadingProgressBar extends ProgressBar {
	private String text;
	private Paint paint;

	public LoadingProgressBar(Context context) {
		super(context);
		initPaint();
	}

	public LoadingProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public LoadingProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	@Override
	public synchronized void setProgress(int progress) {
		setText(progress);
		super.setProgress(progress);

	}

	@SuppressLint("DrawAllocation")
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		this.paint.getTextBounds(this.text, 0, this.text.length(), rect);
		// Subtracting the text bounds' center from the view's center centers the glyphs both ways,
		// since drawText takes the baseline as y.
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();
		canvas.drawText(this.text, x, y, this.paint);
	}

	private void initPaint() {
		this.paint = new Paint();
		this.paint.setColor(Color.WHITE);
		this.paint.setTextSize(20);
		this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	private void setText(int progress) {
		DecimalFormat df;
		// Values are treated as KB/s. 1024 and above become MB/s with two decimals (1536 gives
		// "1.50MB/s"), while 800 gives "800KB/s".
		if(progress >= 1024){
			df = new DecimalFormat("0.00");
			this.text = df.format(progress / 1024.0) + "MB/s";
		}else{

			this.text = String.valueOf(progress) + "KB/s";
		}
	}

}
