/*
 * Lists the stored TOTP accounts with each one's current code and the seconds until the codes
 * change. The list is rebuilt from Totp.load on create and after each scan started by the add
 * button. Every BaseActivity timer tick rewrites only the code texts. entries and codes are
 * parallel: index i of codes shows the code of entries.get(i).
 */
package pl.solnelix.gonetdroid.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.solnelix.gonetdroid.AuthQR;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Totp;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

/**
 * "Kody logowania": the accounts kept by Totp with their current six-digit codes and the seconds
 * until they change, refreshed by the BaseActivity timer. "Dodaj konto - zeskanuj kod" scans the
 * QR code from GoNet CRM (or another otpauth code) through AuthQR.
 */
public class ActivityAuthenticator extends BaseActivity
{
	private LinearLayout llAccounts;
	private TextView txvTime;
	/**
	 * Replaced on every loadAccounts call, and read together with codes by showCodes on each tick.
	 */
	private List<Totp.Entry> entries = new ArrayList<Totp.Entry>();
	private final List<TextView> codes = new ArrayList<TextView>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Kody logowania");
		int pad = Utils.dpToPx(16);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad, pad, pad);
		txvTime = new TextView(this);
		txvTime.setTextColor(getColor(R.color.gp_text3));
		content.addView(txvTime);
		llAccounts = new LinearLayout(this);
		llAccounts.setOrientation(LinearLayout.VERTICAL);
		content.addView(llAccounts);
		Button add = new Button(this);
		add.setText("Dodaj konto - zeskanuj kod");
		add.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(android.view.View v)
			{
				AuthQR.scanAndHandle(ActivityAuthenticator.this, null, null, new AuthQR.Done()
				{
					@Override
					public void onDone(boolean ok, String message)
					{
						// Reloads whether or not the scan succeeded, so the list shows what Totp
						// now holds.
						loadAccounts();
					}
				});
			}
		});
		content.addView(add);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(content);
		setContentView(scroll);
		initializeComponents();
		loadAccounts();
	}

	private void loadAccounts()
	{
		entries = Totp.load(this);
		llAccounts.removeAllViews();
		codes.clear();
		// The placeholder adds no code view, so codes stays empty and showCodes leaves the timer
		// text blank.
		if (entries.isEmpty())
		{
			TextView info = new TextView(this);
			info.setText("Brak kont. Włącz weryfikację dwuetapową w GoNet CRM na komputerze i zeskanuj pokazany kod QR.");
			info.setPadding(0, Utils.dpToPx(16), 0, Utils.dpToPx(16));
			llAccounts.addView(info);
		}
		for (Totp.Entry entry : entries)
		{
			TextView title = new TextView(this);
			title.setText(entry.getTitle());
			title.setTextColor(getColor(R.color.gp_text2));
			title.setPadding(0, Utils.dpToPx(16), 0, 0);
			TextView code = new TextView(this);
			code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
			code.setTypeface(Typeface.MONOSPACE);
			code.setTextColor(getColor(R.color.gp_text));
			llAccounts.addView(title);
			llAccounts.addView(code);
			codes.add(code);
		}
		showCodes();
	}

	/**
	 * Codes split 3+3 as AuthQR shows them; a bad key shows dashes.
	 */
	private void showCodes()
	{
		for (int i = 0; i < codes.size(); i++)
		{
			String code = Totp.currentCode(this, entries.get(i));
			// For example, 123456 is shown as 123 456.
			codes.get(i).setText(code == null ? "--- ---" : code.substring(0, 3) + " " + code.substring(3));
		}
		txvTime.setText(codes.isEmpty() ? "" : "Kody zmienią się za " + Totp.secondsLeft(this) + " s");
	}

	@Override
	protected void onTimer()
	{
		super.onTimer();
		// showCodes runs only once onCreate has created txvTime.
		if (txvTime != null)
			showCodes();
	}
}
