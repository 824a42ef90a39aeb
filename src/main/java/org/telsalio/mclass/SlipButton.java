package org.telsalio.mclass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch: a rounded track, green when on and grey when off, with a white knob on the
 * right (on) or left (off). A tap flips it and tells the listener the new state; setCheck only
 * sets the state shown.
 */
public class SlipButton extends View {
	private boolean nowChoose = false;
	private OnChangedListener changedListener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCheck(boolean isChecked) {
		nowChoose = isChecked;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener l) {
		changedListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (56 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float r = h / 2;
		rect.set(0, 0, w, h);
		paint.setColor(nowChoose ? Color.rgb(76, 217, 100) : Color.rgb(190, 190, 190));
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(Color.WHITE);
		float knob = r - h / 10;
		canvas.drawCircle(nowChoose ? w - r : r, r, knob, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Keeps the whole gesture and flips once, when the finger lifts.
		if (event.getAction() == MotionEvent.ACTION_UP)
			performClick();
		return true;
	}

	@Override
	public boolean performClick() {
		nowChoose = !nowChoose;
		invalidate();
		if (changedListener != null)
			changedListener.OnChanged(nowChoose);
		return super.performClick();
	}

	public interface OnChangedListener {
		void OnChanged(boolean CheckState);
	}
}
