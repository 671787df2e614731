package pl.solnelix.gonetdroid.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import pl.solnelix.gonetdroid.AuthQR;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

/**
 * Lock-screen auth flow.
 *
 * Behaviour:
 * - launch the QR scanner with the default login.
 * - on scan complete -> close shortly afterwards.
 * - if the screen is left without a result -> close on return.
 */
public class LockAuthActivity extends BaseActivity {

	/**
	 * Bound to the main looper so the delayed finish() calls run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean gotResult;
	private boolean scanning;

	@Override
	protected boolean hasWindowsMenu() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Recreated activity: don't start another scan.
			finish();
			return;
		}

		// Falls back to an empty login when no default is stored.
		String login = getPref().getString("pref_other_default_login", "");
		AuthQR.scanAndHandle(this, login, () -> gotResult = true,
				(boolean ok, String msg) -> finishSoon());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!gotResult) {
			// Left the screen without a result; on return wait 600 ms for one,
			// otherwise close.
			scanning = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On the first resume after onCreate, scanning is still false, so no close timer starts
		// before the screen has been left once.
		if (scanning && !gotResult) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A result that arrives during the 600 ms wait keeps the activity open.
					if (!gotResult && !isFinishing()) {
						finish();
					}
				}
			}, 600L);
		}
	}

	private void finishSoon() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					finish();
				}
			}
		}, 300L);
	}
}
