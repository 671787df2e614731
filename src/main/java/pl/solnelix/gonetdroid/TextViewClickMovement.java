package pl.solnelix.gonetdroid;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method for a TextView with links: a tapped link is not opened but handed to the
 * listener with its kind (phone, e-mail, map, gonet:// command or web site).
 */
public class TextViewClickMovement extends LinkMovementMethod {

	public enum LinkType { PHONE, WEBSITE, EMAIL, COMMAND, GOOGLE_MAP, GONET_URL, NONE }

	public interface OnLinkClickedListener {
		void onLinkClicked(String value, LinkType linkType);
	}

	private final OnLinkClickedListener listener;

	public TextViewClickMovement(OnLinkClickedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		Layout layout = widget.getLayout();
		if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
			if (links.length > 0) {
				String url = links[0].getURL();
				LinkType type = getLinkType(url);
				// A phone number is passed without its "tel:"; the other kinds keep the whole link.
				listener.onLinkClicked(type == LinkType.PHONE ? url.substring(4) : url, type);
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

	private static LinkType getLinkType(String url) {
		String u = url.toLowerCase();
		if (u.startsWith("tel:")) return LinkType.PHONE;
		if (u.startsWith("mailto:")) return LinkType.EMAIL;
		if (u.startsWith("geo:") || u.contains("maps.google.") || u.contains("google.com/maps")) return LinkType.GOOGLE_MAP;
		if (GoNetURL.IsValid(url)) return LinkType.COMMAND;
		if (u.startsWith("http://") || u.startsWith("https://") || u.startsWith("www.")) return LinkType.WEBSITE;
		return LinkType.NONE;
	}
}
