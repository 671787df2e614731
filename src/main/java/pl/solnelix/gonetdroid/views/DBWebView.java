/*
 * Shows an HTML fragment for one key of a DBParent, tinted for dark mode, and passes ordinary
 * links back to the parent instead of navigating to them. applyDarkMode runs once in the
 * constructor and sets darkContent. setValue later reads that flag to decide whether to put a
 * background style in front of the fragment.
 */
package pl.solnelix.gonetdroid.views;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.TextViewClickMovement;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;

@SuppressLint("ViewConstructor")
public class DBWebView extends WebView implements DBControl {
	private boolean darkContent = false;

	protected DBParent parent;
	protected String key;

	public DBWebView(DBParent parent, String key) {
		super(parent.getContext());
		getSettings().setBuiltInZoomControls(true);
		// Called before parent and key are assigned; it only needs resources and settings.
		applyDarkMode();
		this.parent = parent;
		this.key = key;
		setWebViewClient(new WebViewClient() {
			// Returning true stops the WebView from loading the link itself; only about, data and
			// javascript URLs fall through to it. The scheme is lowercased so JAVASCRIPT: matches
			// too. A link with no scheme becomes the empty string and goes to the parent.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null) return false;
				String scheme = Uri.parse(url).getScheme();
				if (scheme == null) {
					// Link bez schematu
					scheme = ""; 
				} else {
					scheme = scheme.toLowerCase(Utils.getLocale());
				}
				if (scheme.equals("about") || scheme.equals("data") || scheme.equals("javascript")) {
					return false;
				}
				DBWebView.this.parent.onLinkClicked(url, GoNetURL.IsValid(url) ? TextViewClickMovement.LinkType.GONET_URL : TextViewClickMovement.LinkType.NONE);
				return true;
			}
		});
	}

	// Dopasowanie wyglądu WebView do trybu ciemnego (Android 10+)
	private void applyDarkMode() {
		boolean darkApp = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
		if (darkApp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			setBackgroundColor(getContext().getColor(R.color.gp_bg));
			try {
				// Looked up by reflection; any failure leaves darkContent false, so setValue then
				// adds no background style.
				WebSettings.class.getMethod("setForceDark", int.class)
						.invoke(getSettings(), WebSettings.FORCE_DARK_ON);
				darkContent = true;
			} catch (Exception ignore) {
			}
		}
	}

	public void setValue(Value value, String data) {
		String html = data;
		if (darkContent && html != null) {
			// The mask drops alpha so the colour prints as six hex digits, e.g. 0xFF202020 becomes
			// 202020.
			int rgb = getContext().getColor(R.color.gp_bg) & 0xFFFFFF;
			html = "<style>html,body{background-color:#" + String.format("%06X", rgb)
					+ " !important}</style>" + html;
		}
		// The margin style is appended to every non-null fragment; a null fragment is passed on
		// unchanged.
		if (html != null) {
			html = html + "<style>body{margin:14px !important}</style>";
		}
		loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	@Override
	public void showError(String error, String toast) {
		Utils.getApp().toastLong(toast);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public String getKey() {
		return key;
	}
	
}
