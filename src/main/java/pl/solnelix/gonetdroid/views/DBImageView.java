/*
 * An image field bound to one metadata item. setValue decodes the stored blob into a bitmap sized
 * to the view, or to the screen before the first layout. An enabled field asks parent for a new
 * image on tap. A disabled field shows the photo full-screen for non-empty subtype 14 items and
 * otherwise opens the read-only options. A long press opens the options, in the editable variant
 * when enabled.
 */
package pl.solnelix.gonetdroid.views;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.ui.ActivityFotoView;

@SuppressLint("ViewConstructor")
public class DBImageView extends ImageView implements DBControl, View.OnLongClickListener, View.OnClickListener
{
	protected DBParent parent;
	protected String key;
	/**
	 * False until setEnabled is called, because the constructor does not set it.
	 */
	protected boolean enabled;

	public DBImageView(DBParent _parent, String _key) {
		super(_parent.getContext());
		parent = _parent;
		key = _key;
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	public void setValue(Value v, String text) {
        // A null value, or one that isEmpty(9) reports as empty, clears the image.
        if (v == null || v.isEmpty(9)) setImageBitmap(null);
        else {
            // Width and height are 0 before the first layout, so the screen size is used as the
            // decode target instead.
            if (getHeight() > 0 && getWidth() > 0)
                setImageBitmap(Utils.decodeSampledBitmapFromByteArray(v.asBlob(), this.getWidth(),this.getHeight()));
            else setImageBitmap(Utils.decodeSampledBitmapFromByteArray(v.asBlob(), Utils.getScreenWidth(),Utils.getScreenHeight()));
        }
	}

	/**
	 * Only toastText is shown, as a short toast; there is no error popup.
	 */
	public void showError(String text, String toastText) { Utils.getApp().toastShort(toastText); }

	public View getView() { return this; }
	public String getKey() {return key; }

	public boolean onLongClick(View v) {
		if (enabled) parent.doOptions(this, false, -1); else parent.doOptions(this, true, -1);
        return true;
	}

	public void setEnabled(boolean b) { enabled = b; }

	@Override
	public void onClick(View v) {
		if (enabled) parent.doChooseValue(this);
		else if (!showFoto()) parent.doOptions(this, true, -1);
	}

    // pokazuje zdjecie z pola na pelnym ekranie; false, gdy pole nie jest niepustym zdjeciem
    private boolean showFoto() {
		MetadataItem mItem = parent.getItem(key);
        if (mItem == null || !mItem.isSubType(Const.SubTypes.BLOB_FOTO) || mItem.isEmpty()) return false;
        // The photo comes from the metadata item's own value, not from the bitmap shown in this
        // view.
        ActivityFotoView.show(getContext(), mItem.getValue().asBlob(), mItem.getCaption());
        return true;
    }
}
