/*
 * Draws a ring centred in the padded area, sized to the smaller side, with the stroke thickness
 * scaled to that size. The setters store a value and request a redraw through postInvalidate, so
 * they can be called from any thread. onDraw works out all geometry again on each frame, so the
 * ring follows layout changes.
 */
package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows progress from 0 to max as a ring: a faint track with the part done drawn over it,
 * clockwise from the top.
 */
public class CircularProgressBar extends View {
	private static final int TRACK_COLOUR = 0x33000000;
	private static final int PROGRESS_COLOUR = Color.rgb(0x2E, 0x9B, 0xDA);
	/** The ring's thickness as a part of the view's smaller side. */
	private static final float STROKE_RATIO = 0.08f;

	private float max = 100;
	private float progress = 0;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setColor(TRACK_COLOUR);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(PROGRESS_COLOUR);
	}

	public void setMax(float max) {
		this.max = max;
		postInvalidate();
	}

	public void setProgress(float progress) {
		this.progress = progress;
		postInvalidate();
	}

	public float getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The ring fits the smaller padded side and is centred along the longer one.
		float size = Math.min(width, height);
		if (size <= 0)
			return;

		float stroke = size * STROKE_RATIO;
		// The bounds are inset by half the stroke so the stroke's outer edge stays inside the
		// square; for a 200 by 100 view with no padding the size is 100 and the stroke 8, giving
		// bounds from (54, 4) to (146, 96).
		float left = getPaddingLeft() + (width - size) / 2 + stroke / 2;
		float top = getPaddingTop() + (height - size) / 2 + stroke / 2;
		bounds.set(left, top, left + size - stroke, top + size - stroke);

		trackPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeWidth(stroke);

		canvas.drawOval(bounds, trackPaint);

		// With max at zero or below only the track is drawn; a progress above max is capped at a
		// full ring.
		float fraction = (max > 0) ? progress / max : 0;
		// The arc starts at -90 degrees, the top, and sweeps clockwise; a progress of 25 out of
		// 100 sweeps 90 degrees.
		if (fraction > 0)
			canvas.drawArc(bounds, -90, 360 * Math.min(fraction, 1), false, progressPaint);
	}
}
