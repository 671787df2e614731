/*
 * Feeds ActivityFileBrowser.fileList to a list view. Each row is built in code as an icon beside a
 * name and a details line, and recycled rows are refilled in place. getView finds these parts by
 * child position, so the build order in the null branch must match the lookups after it.
 */
package pl.solnelix.gonetdroid.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.solnelix.gonetdroid.Utils;

/**
 * Rows of ActivityFileBrowser.fileList: icon, name and, for a file, its size and modification time.
 * Rows are built in code.
 */
public class AdapterFileBrowser extends BaseAdapter
{
	private final ActivityFileBrowser activity;

	public AdapterFileBrowser(ActivityFileBrowser activity)
	{
		this.activity = activity;
	}

	@Override
	public int getCount()
	{
		// The list is read from the activity on each call, and the adapter keeps no copy of it.
		return activity.fileList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return activity.fileList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A non-null convertView is a row built here earlier, so the cast holds.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null)
		{
			int pad = Utils.dpToPx(8);
			row = new LinearLayout(activity);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			ImageView img = new ImageView(activity);
			row.addView(img, new LinearLayout.LayoutParams(Utils.dpToPx(32), Utils.dpToPx(32)));
			LinearLayout texts = new LinearLayout(activity);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(pad, 0, 0, 0);
			// Child 0 of texts is the name and child 1 is the details line. Both are looked up by
			// index below.
			texts.addView(new TextView(activity));
			TextView info = new TextView(activity);
			info.setTextSize(12);
			texts.addView(info);
			row.addView(texts);
		}
		ActivityFileBrowser.FileItem item = activity.fileList.get(position);
		ImageView img = (ImageView) row.getChildAt(0);
		LinearLayout texts = (LinearLayout) row.getChildAt(1);
		TextView info = (TextView) texts.getChildAt(1);
		// The empty-directory placeholder (ico -1) has no icon and no details.
		img.setVisibility(item.getIco() > 0 ? View.VISIBLE : View.INVISIBLE);
		// A hidden icon is INVISIBLE rather than GONE, so its 32 dp slot keeps names lined up with
		// other rows. Only rows with an icon load one.
		if (item.getIco() > 0)
			IcoHelper.setImage(img, item.getIco());
		((TextView) texts.getChildAt(0)).setText(item.toString());
		// Details show only for rows with an icon and a size of zero or more. A recycled row's old
		// text is cleared when the size is negative.
		info.setVisibility(item.getIco() > 0 && item.getSize() >= 0 ? View.VISIBLE : View.GONE);
		// The details read as the formatted size, then the modification time in yyyy.MM.dd HH:mm
		// form.
		info.setText(item.getSize() >= 0 ? Utils.formatSize(item.getSize()) + ", " + Utils.formatDateTime(item.getLastModified(), "yyyy.MM.dd HH:mm") : "");
		return row;
	}
}
