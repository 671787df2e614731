/*
 * Draws a filled circle in a colour read from a styled attribute or set through setColor, with the
 * circle sized by the view's width.
 */
package pl.solnelix.gonetdroid.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import pl.solnelix.gonetdroid.R;

public class CircleColorView extends View {
	private int color;
	private Paint paint;
	
	public CircleColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleColorView, 0, 0);
		try {
			// Reads the first attribute of the CircleColorView styleable; when it is absent the
			// colour is 0, which is fully transparent.
			color = a.getInteger(0, 0);
		} finally {
			a.recycle();
		}

		paint = new Paint();
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		// Zero and negative inputs become transparent; for example, 0x0000FF becomes opaque red.
		if (color <= 0) {
			this.color = 0;
		} else {
			// stored value has red and blue swapped
			this.color = Color.argb(255, Color.blue(color), Color.green(color), Color.red(color));
		}

		// Redraws with the new colour and asks for a fresh layout pass.
		invalidate();
        requestLayout();
	}

	@Override
    public void draw(Canvas canvas) {
		paint.setColor(color);
		// The centre height and the radius also come from the width, so the whole circle shows
		// only when the view is at least as tall as it is wide.
		canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() / 2, paint);
    }
}
