/*
 * Captures a handwritten signature and returns it as JPEG bytes. Size, pen, JPEG quality, field
 * name and a previous image come from saved state or, on first start, from intent extras with
 * defaults of 750x300, blue, width 3 and quality 85. MyView is placed at exactly that pixel size
 * in a dark gray layout, draws strokes into an off-screen bitmap, and that bitmap is what OK
 * returns with RESULT_OK, together with the field name.
 */
package pl.solnelix.gonetdroid.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public class ActivitySign extends BaseActivity {

	private static final int MENU_CLEAR = 27;

	public static final int DEFAULT_HEIGHT = 300;
	public static final int DEFAULT_WIDTH = 750;
	public static final int DEFAULT_QUALITY = 85;
	public static final int DEFAULT_PENWIDTH = 3;
	public static final int DEFAULT_PENCOLOR = Color.BLUE;
	String field;
	private int width;
	private int height;
	private int quality;
	private int penWidth;
	private int penColor;
	MyView signView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		byte[] sign = null;
		// Saved state takes priority over the intent, so a drawing made before recreation is kept.
		if (savedInstanceState != null) {
			this.width = savedInstanceState.getInt("pl.solnelix.gonetdroid.WIDTH");
			this.height = savedInstanceState.getInt("pl.solnelix.gonetdroid.HEIGHT");
			this.field = savedInstanceState.getString("pl.solnelix.gonetdroid.FIELD");
			sign = savedInstanceState.getByteArray("pl.solnelix.gonetdroid.SIGN");
			this.penColor = savedInstanceState.getInt("pl.solnelix.gonetdroid.PENCOLOR");
			this.penWidth = savedInstanceState.getInt("pl.solnelix.gonetdroid.PENWIDTH");
			this.quality = savedInstanceState.getInt("pl.solnelix.gonetdroid.QUALITY");

		} else {
			this.width = getIntent().getIntExtra("pl.solnelix.gonetdroid.WIDTH", DEFAULT_WIDTH);
			this.height = getIntent().getIntExtra("pl.solnelix.gonetdroid.HEIGHT", DEFAULT_HEIGHT);
			this.field = getIntent().getStringExtra("pl.solnelix.gonetdroid.FIELD");
			sign = getIntent().getByteArrayExtra("pl.solnelix.gonetdroid.SIGN");
			this.penColor = getIntent().getIntExtra("pl.solnelix.gonetdroid.PENCOLOR", DEFAULT_PENCOLOR);
			this.penWidth = getIntent().getIntExtra("pl.solnelix.gonetdroid.PENWIDTH", DEFAULT_PENWIDTH);
			this.quality = getIntent().getIntExtra("pl.solnelix.gonetdroid.QUALITY", DEFAULT_QUALITY);
		}
		initializeComponents();
		// Must follow initializeComponents, which creates signView.
		signView.setValue(sign);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pl.solnelix.gonetdroid.WIDTH", this.width);
		outState.putInt("pl.solnelix.gonetdroid.HEIGHT", this.height);
		outState.putString("pl.solnelix.gonetdroid.FIELD", this.field);
		// The current drawing is saved as JPEG bytes and decoded again by setValue in onCreate.
		outState.putByteArray("pl.solnelix.gonetdroid.SIGN", this.signView.getValue());
		outState.putInt("pl.solnelix.gonetdroid.PENCOLOR", this.penColor);
		outState.putInt("pl.solnelix.gonetdroid.PENWIDTH", this.penWidth);
		outState.putInt("pl.solnelix.gonetdroid.QUALITY", this.quality);
	}

	@Override
	protected void initializeComponents() {
		super.initializeComponents();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.DKGRAY);
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(lp);

		signView = new MyView(this, this.width, this.height, this.penWidth, this.penColor, this.quality);
		// The view gets the bitmap's exact pixel size, so touch coordinates map one-to-one onto
		// bitmap pixels.
		signView.setLayoutParams(new LinearLayout.LayoutParams(this.width, this.height));

		ll.addView(signView);
		setContentView(ll);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.empty, menu);
		addActions(true, true, false, false, false, menu);

		MenuItem item;
		item = menu.add(Menu.NONE, MENU_CLEAR, 15, R.string.action_ok);
		item.setIcon(IcoHelper.getIcoResId(182));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onExtrasClick(int menuId, int id) {
		switch (menuId) {
		case MENU_CLEAR:
			// Paints the bitmap white, which removes every committed stroke.
			signView.clear();
			break;
		default:
			return super.onExtrasClick(menuId, id);
		}
		return true;
	}

	@Override
	public void onOkClick() {
		Intent retIntent = new Intent();
		retIntent.putExtra("pl.solnelix.gonetdroid.SIGN", signView.getValue());
		retIntent.putExtra("pl.solnelix.gonetdroid.FIELD", field);
		setResult(RESULT_OK, retIntent);
		finish();
	}

	/**
	 * Keeps finished strokes in mBitmap through mCanvas and the stroke in progress in mPath;
	 * onDraw paints white, then the bitmap, then the path.
	 */
	public class MyView extends View {

		private static final float TOUCH_TOLERANCE = 4;

		private Bitmap mBitmap;
		private Canvas mCanvas;
		private Path mPath;
		private Paint mPaint;
		private float mX, mY;
		private int quality;

		public MyView(Context c, int width, int height, int penWidth, int penColor, int quality) {
			super(c);

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			// Keeps only the RGB of the pen color and forces full opacity, so 0x800000FF becomes
			// 0xFF0000FF.
			mPaint.setColor(Color.argb(255, Color.red(penColor), Color.green(penColor), Color.blue(penColor)));
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(penWidth);

			mPath = new Path();
			// The new bitmap is transparent until clear or setValue paints into it.
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			this.quality = quality;

		}

		protected void clear() {
			mCanvas.drawColor(Color.WHITE);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
			canvas.drawPath(mPath, mPaint);

		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPath.reset();
				mPath.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(x - mX);
				float dy = Math.abs(y - mY);
				// Adds a segment only after a move of at least 4 px on either axis. The curve uses
				// the previous point as control and the midpoint as end, so moving from (10,10) to
				// (20,12) ends the curve at (15,11).
				if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
					mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				}
				break;
			case MotionEvent.ACTION_UP:
				// The stroke is finished to the lift point, committed into the bitmap, and the
				// path is reset so onDraw does not draw it twice.
				mPath.lineTo(x, y);
				mCanvas.drawPath(mPath, mPaint);
				mPath.reset();
				break;
			}

			// The last point is updated after every event, including moves below the tolerance.
			mX = x;
			mY = y;
			invalidate();

			// Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
			return true;
		}

		public byte[] getValue() {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Encodes the whole bitmap at the requested quality (0 to 100).
			mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
			return os.toByteArray();
		}

		public void setValue(byte[] value) {
			try {
				// Null or empty input gives a blank white pad.
				if ((value == null) || (value.length == 0)) {
					clear();
					return;
				}

				Bitmap tBitmap = BitmapFactory.decodeByteArray(value, 0, value.length);
				// An image whose size differs from the pad is ignored and gives a blank white
				// pad.
				if ((tBitmap.getWidth() != this.mBitmap.getWidth())
						|| (tBitmap.getHeight() != this.mBitmap.getHeight())) {
					clear();
					return;
				}

				mCanvas.drawBitmap(tBitmap, 0, 0, mPaint);
			} catch (Exception e) {
				clear();
			}
		}
	}

}
