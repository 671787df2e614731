/*
 * Shows a JPEG full screen in a zoomable view. show stores the bytes in BlobStorage and passes
 * only the blob id and the caption in the intent. onCreate fetches the bytes and decodes them
 * scaled down by powers of two until the longer side divided by the sample is at most MAX_SIDE.
 * When nothing can be decoded it closes with a toast.
 */
package pl.solnelix.gonetdroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.views.ZoomImageView;

/**
 * Full-screen photo with pinch zoom (ZoomImageView), titled with the field caption. The photo goes
 * through BlobStorage, so only its id travels in the intent.
 */
public class ActivityFotoView extends BaseActivity
{
	/** The longest side decoded; bigger photos are scaled down by powers of two. */
	private static final int MAX_SIDE = 4096;

	public static void show(Context context, byte[] jpegBytes, String caption)
	{
		Intent intent = new Intent(context, ActivityFotoView.class);
		intent.putExtra("pl.solnelix.gonetdroid.BLOBID", BlobStorage.putBlob(jpegBytes));
		intent.putExtra("pl.solnelix.gonetdroid.TITLE", caption);
		// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
		// an Activity.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String caption = getIntent().getStringExtra("pl.solnelix.gonetdroid.TITLE");
		setTitle(Utils.isEmpty(caption) ? "Zdjęcie" : caption);

		// A missing id arrives as -1.
		byte[] data = BlobStorage.getBlob(getIntent().getLongExtra("pl.solnelix.gonetdroid.BLOBID", -1));
		Bitmap bitmap = null;
		if (data != null && data.length > 0)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first pass reads only the size into outWidth and outHeight and decodes no
			// pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// For example, a 10000x7500 photo: 10000 > 4096, 5000 > 4096, and 2500 is not, so
			// sample ends at 4.
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE)
				sample *= 2;
			// Fresh options, so the second pass decodes pixels instead of only the bounds again.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		// Covers both missing bytes and data the decoder rejects.
		if (bitmap == null)
		{
			getApp().toastShort("Nie można wyświetlić zdjęcia");
			finish();
			return;
		}
		ZoomImageView image = new ZoomImageView(this);
		image.setBackgroundColor(Color.BLACK);
		image.setImageBitmap(bitmap);
		setContentView(image);
	}
}
