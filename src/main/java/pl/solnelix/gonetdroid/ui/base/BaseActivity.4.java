package pl.solnelix.gonetdroid.ui.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import java.util.Calendar;
import java.util.Date;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ErrorGoNet;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.interfaces.OnDialogFinishOld;
import pl.solnelix.gonetdroid.interfaces.OnResponse;
import pl.solnelix.gonetdroid.ui.IcoHelper;

@SuppressLint("Registered")
public class BaseActivity extends SherlockFragmentActivity implements OnResponse, View.OnClickListener, OnDialogFinishOld, DialogInterface.OnCancelListener, LocationListener {
	protected Dialog dialog;

	/**
	 * Fills a dialog made by onCreateDialog before each showing, from the args bundle. Ids: 0
	 * wait, 1 error, 2 info, 3 warning, 4 yes/no question, 5 percent slider, 6 RGB colour, 10 text
	 * input, 11 date/time. Any other id is left unchanged.
	 */
	@Override
	@Deprecated
	@SuppressLint("NewApi")
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
		// Keeps the last prepared dialog in the field, whatever its id.
		this.dialog = dialog;

		// dane domyślne do pokazania w okienkach
		String message = "";
		String detail = "";
		String stringValue = "";
		String hint = "";
		long longValue = Utils.currentTimestamp();
		int intValue = 0;
		int ico = 0;
		ParcelableOnClickListener p = null;
		int type = 0;
		int maxLength = 0;
		Button btnDialogOk;
		Button btnDialogCancel;

		// If the dialog is not an AlertDialog the cast throws and both buttons stay null. The
		// focus chains set up further down are then skipped.
		try {
			btnDialogOk = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
			btnDialogCancel = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);

		} catch (Exception e) {
			btnDialogOk = null;
			btnDialogCancel = null;
		} // try

		switch (id) {
			// okienko oczekiwania
			case 0:
				message = "Czekaj ...";
				boolean cancellable = true;
				if (args != null) {
					// A bundle without this key gives false, so the wait dialog is cancellable
					// only when args is null or the key is true.
					cancellable = args.getBoolean("pl.solnelix.gonetdroid.CANCELLABLE");
					message = Utils.ifNull(args.getString("pl.solnelix.gonetdroid.MESSAGE"), message);
				} // if
				dialog.setCancelable(cancellable);

				TextView txv = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvMessage);
				if (txv != null) {
					txv.setText(message);
				}

				View v = dialog.getWindow().getDecorView().findViewById(R.id.llProgress);
				if (v != null) {
					v.setVisibility(View.GONE);
				}

				ProgressBar pb = (ProgressBar) dialog.getWindow().getDecorView().findViewById(R.id.pbProgress);
				if (pb != null) {
					pb.setProgress(0);
				}

				break;

			// Error, info and warning share one layout and differ only in the default icon.
			case 1:
				// informacja o bledzie
			case 2:
				// informacja
			case 3:
				// ostrzezenie
				
				int errorCode = 0;
				
				if (args != null) {
					message = Utils.ifNull(args.getString("pl.solnelix.gonetdroid.MESSAGE"), message);
					detail = Utils.ifNull(args.getString("pl.solnelix.gonetdroid.DETAIL"), detail);
					p = args.getParcelable("pl.solnelix.gonetdroid.LISTENER");
					errorCode = args.getInt("pl.solnelix.gonetdroid.ERRORCODE");
					ico = args.getInt("pl.solnelix.gonetdroid.ICO", 0);
				} // if

				txv = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvMessage);
				if (txv != null) {
					txv.setText(message);
				}

				txv = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvDetail);
				if (txv != null) {
					txv.setText(Utils.ifNull(detail, ""));
				}

				ImageView icov = (ImageView) dialog.getWindow().getDecorView().findViewById(R.id.imgIco);
				if (icov != null) {
					switch (id) {
						case 1:
							icov.setImageResource(R.drawable.ico263);
							break;
						case 2:
							icov.setImageResource(R.drawable.ico201);
							break;
						case 3:
							icov.setImageResource(R.drawable.ico129);
							break;
					} // switch
					// A positive ICO overrides the default icon unless IcoHelper maps it to
					// ico999.
					if ((ico > 0) && (IcoHelper.getIcoResId(ico) != R.drawable.ico999)) {
						icov.setImageResource(IcoHelper.getIcoResId(ico));
					} // if
				} // if
				
				final String stackTrace = getStringStackTrace();
				final String simpleClassName = BaseActivity.this.getClass().getSimpleName();
				final String message2 = message;
				final String detail2 = detail;
				
				// The neutral button may not exist yet, so setButton3 also registers it for when
				// it is built. Otherwise an existing one is only shown or hidden.
				Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
				
				if (ErrorGoNet.showSendReport(errorCode)) {
					if (btn != null) {
						btn.setVisibility(View.VISIBLE);
						btn.setText("Wyślij raport");
					}
					((AlertDialog) dialog).setButton3("Wyślij raport", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// detail starts as an empty string, so trim() has a value unless
							// DETAIL was read as null.
							sendErrorLog(message2 + " (" + detail2.trim() + ")", simpleClassName, stackTrace);
						}
					});
				}
				else {
					if (btn != null) {
						btn.setVisibility(View.GONE);
					}
				}

				// Without a listener in args, OK keeps whatever listener it already had.
				if (p != null) { // mamy listener do przekazania info co zrobic
					((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, "OK", p);
				} // if

				// focus na OK
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
						if (btn != null) {
							btn.requestFocus();
						}
					}
				});
				break;

			case 4: // zapytanie

				// Clears any listener left over from the earlier declaration. The same listener
				// serves Yes and No and tells them apart by which.
				p = null;
				
				if (args != null) {
					message = Utils.ifNull(args.getString("pl.solnelix.gonetdroid.MESSAGE"), message);
					detail = Utils.ifNull(args.getString("pl.solnelix.gonetdroid.DETAIL"), detail);
					p = args.getParcelable("pl.solnelix.gonetdroid.LISTENER");
				} // if

				// informacje
				txv = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvMessage);
				if (txv != null) {
					txv.setText(message);
				}

				txv = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvDetail);
				if (txv != null) {
					txv.setText(detail);
				}

				icov = (ImageView) dialog.getWindow().getDecorView().findViewById(R.id.imgIco);
				if (icov != null) {
					icov.setImageResource(R.drawable.ico071);
				}

				// mamy listener do przekazania info co zrobic
				// słuchacze przycisków
				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE, "Nie", p);
				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, "Tak", p);

				// focus na TAK
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
						if (btn != null) {
							btn.requestFocus();
						}
					}
				});

				break;

			case 5:

				if (args != null) {
					message = Utils.ifNull(args.getString("pl.solnelix.gonetdroid.MESSAGE"), message);
					intValue = args.getInt("pl.solnelix.gonetdroid.VALUE", intValue);
					type = args.getInt("pl.solnelix.gonetdroid.TYPE", 1);
					p = args.getParcelable("pl.solnelix.gonetdroid.LISTENER");
				} // if

				final TextView txvProgressValue = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvValue);

				final SeekBar sebProgress = (SeekBar) dialog.getWindow().getDecorView().findViewById(R.id.sebProgress);
				// The progress is set before the change listener is attached, so the label below
				// is filled by hand. Example: VALUE 40 shows "40 %".
				sebProgress.setProgress(intValue);

				sebProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (txvProgressValue != null) {
							txvProgressValue.setText(progress + " %");
						}
					}
				});

				if (txvProgressValue != null) {
					txvProgressValue.setText(intValue + " %");
				}

				// informacja
				txv = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvMessage);
				if (txv != null) {
					txv.setText(message);
				}

				// mamy listener do przekazania info co zrobic
				// słuchacze przycisków
				final ParcelableOnClickListener inputProgressListener = p;

				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					// The picked value is passed to onSetValue before onClick. Without a listener
					// OK only dismisses the dialog.
					public void onClick(DialogInterface dialog, int which) {
						if (inputProgressListener != null) { // jest coś do zrobienia
							inputProgressListener.onSetValue(dialog, sebProgress.getProgress(), which);
						} // if
						if (inputProgressListener != null) {
							inputProgressListener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						} // if
					}
				});
				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE, "Anuluj", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (inputProgressListener != null) {
							inputProgressListener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						} // if
					}
				});

				break;

			case 6:

				if (args != null) {
					message = Utils.ifNull(args.getString("pl.solnelix.gonetdroid.MESSAGE"), message);
					intValue = args.getInt("pl.solnelix.gonetdroid.VALUE", intValue);
					p = args.getParcelable("pl.solnelix.gonetdroid.LISTENER");
				} // if

				final TextView txvRed = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvRed);
				final SeekBar sebRed = (SeekBar) dialog.getWindow().getDecorView().findViewById(R.id.sebRed);
				final TextView txvGreen = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvGreen);
				final SeekBar sebGreen = (SeekBar) dialog.getWindow().getDecorView().findViewById(R.id.sebGreen);
				final TextView txvBlue = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvBlue);
				final SeekBar sebBlue = (SeekBar) dialog.getWindow().getDecorView().findViewById(R.id.sebBlue);

				final View viewColor = dialog.getWindow().getDecorView().findViewById(R.id.viewColor);

				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						int r = sebRed.getProgress();
						int g = sebGreen.getProgress();
						int b = sebBlue.getProgress();
						txvRed.setText("" + r);
						txvGreen.setText("" + g);
						txvBlue.setText("" + b);
						viewColor.setBackgroundColor(Color.rgb(r, g, b));
					}
				};

				// kolor zapisany w kolejności BGR
				int b = Color.red(intValue);
				int g = Color.green(intValue);
				int r = Color.blue(intValue);

				// Each bar gets its value before the shared listener is attached. The swatch
				// preview below draws the start colour once.
				sebRed.setProgress(r);
				sebRed.setOnSeekBarChangeListener(listener);
				txvRed.setText("" + r);
				sebGreen.setProgress(g);
				sebGreen.setOnSeekBarChangeListener(listener);
				txvGreen.setText("" + g);
				sebBlue.setProgress(b);
				sebBlue.setOnSeekBarChangeListener(listener);
				txvBlue.setText("" + b);

				viewColor.setBackgroundColor(Color.rgb(r, g, b));

				// informacja
				txv = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvMessage);
				if (txv != null) {
					txv.setText(message);
				}

				// mamy listener do przekazania info co zrobic
				// słuchacze przycisków
				final ParcelableOnClickListener inputColorListener = p;

				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (inputColorListener != null) { // jest coś do
															// zrobienia
							int r = sebRed.getProgress();
							int g = sebGreen.getProgress();
							int b = sebBlue.getProgress();
							// The colour is written back in the same swapped order with alpha 0.
							// Example: r=0, g=128, b=255 gives 0x00FF8000, and reopening with that
							// value yields r=0, g=128, b=255 again.
							int c = Color.argb(0, b, g, r);
							inputColorListener.onSetValue(dialog, c, which);
						} // if
						if (inputColorListener != null) {
							inputColorListener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						} // if
					}
				});
				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE, "Anuluj", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (inputColorListener != null) {
							inputColorListener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						} // if
					}
				});

				break;

			case 10:

				if (args != null) {
					message = Utils.ifNull(args.getString("pl.solnelix.gonetdroid.MESSAGE"), message);
					stringValue = Utils.ifNull(args.getString("pl.solnelix.gonetdroid.VALUE"), stringValue);
					// Without a HINT the hint repeats the message rather than staying empty.
					hint = Utils.ifNull(args.getString("pl.solnelix.gonetdroid.HINT"), message);
					type = args.getInt("pl.solnelix.gonetdroid.TYPE", 1);
					p = args.getParcelable("pl.solnelix.gonetdroid.LISTENER");
					maxLength = args.getInt("pl.solnelix.gonetdroid.MAXLENGTH", 0);
				} // if

				final EditText edtInputText = (EditText) dialog.getWindow().getDecorView().findViewById(R.id.edtValue);
				if (edtInputText != null) {
					edtInputText.setHint(hint);
					edtInputText.setText(stringValue);
					if (!Utils.isEmpty(stringValue)) { // ustawiamy kursor na koniuszku
						edtInputText.setSelection(stringValue.length());
					} // if
					// TYPE goes straight to setInputType. The default 1 is
					// InputType.TYPE_CLASS_TEXT.
					edtInputText.setInputType(type);
					// Zero or less removes every filter, including one left from an earlier
					// showing. A positive value installs exactly one LengthFilter.
					if (maxLength <= 0) {
						edtInputText.setFilters(new InputFilter[] {});
					} else {
						InputFilter[] FilterArray = new InputFilter[1];
						FilterArray[0] = new InputFilter.LengthFilter(maxLength);
						edtInputText.setFilters(FilterArray);
					} // if
					if (btnDialogOk != null) {
						edtInputText.setNextFocusDownId(btnDialogOk.getId());
					}
					if ((btnDialogOk != null) && (btnDialogCancel != null)) {
						btnDialogOk.setNextFocusDownId(btnDialogCancel.getId());
					}
				} // if

				// informacja
				txv = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvMessage);
				if (txv != null) {
					if (maxLength > 0) {
						// Example: message "Nazwa" with MAXLENGTH 20 shows "Nazwa [20 zn.]".
						txv.setText(message + " [" + maxLength + " zn.]");
					} else {
						txv.setText(message);
					} // if
				} // if

				// mamy listener do przekazania info co zrobic
				// słuchacze przycisków
				final ParcelableOnClickListener inputTextListener = p;

				// Asks for the keyboard to be shown whenever this window gets focus.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (inputTextListener != null) { // jest coś do zrobienia
							inputTextListener.onSetValue(dialog, edtInputText.getText().toString(), which);
						} // if
						if (inputTextListener != null) {
							inputTextListener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						} // if
					}
				});

				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE, "Anuluj", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (inputTextListener != null) {
							inputTextListener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						} // if
					}
				});

				break;

			case 11:
				/**
				 * edytowalne: datatype -DATETIME -DATE -TIME
				 * 
				 * aplikacja wywołuje okienko daje timestamp startowy
				 * 
				 * aplikacja dostaje -timestamp (long) -typ po porstu
				 * 
				 * DATETIME opcja wyboru daty (DatePicker), opcja wyboru godzin (TimePicker)
				 * 
				 * DATE opcja wyboru daty
				 * 
				 * TIME opcja wyboru godziny (TimePicker)
				 */

				longValue = Utils.currentTimestamp();
				// Types: 6 date only, 7 time only, 8 (default) date and time.
				type = 8;

				if (args != null) {
					message = Utils.ifNull(args.getString("pl.solnelix.gonetdroid.MESSAGE"), message);
					type = args.getInt("pl.solnelix.gonetdroid.TYPE", 8);
					longValue = args.getLong("pl.solnelix.gonetdroid.VALUE", longValue);
					p = args.getParcelable("pl.solnelix.gonetdroid.LISTENER");
				} // if

				Date dateTime;

				// Zero, and values at or below this bound, are replaced by the current moment.
				// Type 6 takes Utils.currentDate instead.
				if (longValue > -2209075200000L && longValue != 0) {
					dateTime = new Date(longValue);
				}
				else {
					if (type == 6) {
						dateTime = new Date(Utils.currentDate()); // now
					}
					else {
						dateTime = new Date(Utils.currentTimestamp()); // now
					}
				} // if

				final DatePicker edtInputDateTimeDatePicker = (DatePicker) dialog.getWindow().getDecorView().findViewById(R.id.dtpDate);

				// Calendar view options exist only from Honeycomb on. Older devices keep the
				// picker's own style.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (getApp().readPrefBoolean("pref_other_calendar_view_shown", false)) {
						edtInputDateTimeDatePicker.setCalendarViewShown(true);
						edtInputDateTimeDatePicker.setSpinnersShown(false);
						edtInputDateTimeDatePicker.getCalendarView().setFirstDayOfWeek(Calendar.MONDAY);
					}
					else {
						edtInputDateTimeDatePicker.setCalendarViewShown(false);
						edtInputDateTimeDatePicker.setSpinnersShown(true);
					}
				}

				// Date.getYear counts from 1900 while DatePicker wants the full year. Both use
				// 0-based months. Example: getYear 124 becomes 2024.
				edtInputDateTimeDatePicker.init(dateTime.getYear() + 1900, dateTime.getMonth(), dateTime.getDate(), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						ViewParent vp = view.getParent();
						if (vp instanceof View) {
							TextView txv = (TextView) ((View) vp).findViewById(R.id.txvFullDate);
							if (txv != null) {
								// The deprecated Date constructor takes year minus 1900, the
								// inverse of the init call above.
								txv.setText(Utils.formatDateTime(new Date(year - 1900, monthOfYear, dayOfMonth), "EEEE d MMMM yyyy"));
							} // if
						} // if
					}
				});
				txv = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvFullDate);
				if (txv != null) {
					txv.setText(Utils.formatDateTime(new Date(dateTime.getYear(), dateTime.getMonth(), dateTime.getDate()), "EEEE d MMMM yyyy"));
				} // if

				// Type 7 hides the date picker, but it still holds the start date and that date
				// goes into the result.
				if (type == 7) {
					edtInputDateTimeDatePicker.setVisibility(View.GONE);
				}
				else {
					edtInputDateTimeDatePicker.setVisibility(View.VISIBLE);
				} // if

				final TimePicker edtInputDateTimeTimePicker = (TimePicker) dialog.getWindow().getDecorView().findViewById(R.id.tmpTime);
				edtInputDateTimeTimePicker.setIs24HourView(true);
				if (type == 6) {
					// Date-only values start the hidden time picker at 00:00.
					edtInputDateTimeTimePicker.setCurrentHour(0);
					edtInputDateTimeTimePicker.setCurrentMinute(0);
				}
				else {
					edtInputDateTimeTimePicker.setCurrentHour(dateTime.getHours());
					edtInputDateTimeTimePicker.setCurrentMinute(dateTime.getMinutes());
				} // if

				if (type == 6) {
					edtInputDateTimeTimePicker.setVisibility(View.GONE);
				}
				else {
					edtInputDateTimeTimePicker.setVisibility(View.VISIBLE);
				} // if

				// informacja
				txv = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.txvMessage);
				if (txv != null) {
					txv.setText(message);
				} // if

				// mamy listener do przekazania info co zrobic
				// słuchacze przycisków
				final ParcelableOnClickListener inputDateTimeListener = p;
				final int valueType = type;

				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (inputDateTimeListener != null) {
							Long resultDateTime = null;
							switch (valueType) {
								case 6:
									// Type 6 returns local midnight of the picked day. Seconds are
									// always 0.
									resultDateTime = (new Date(edtInputDateTimeDatePicker.getYear() - 1900, edtInputDateTimeDatePicker.getMonth(), edtInputDateTimeDatePicker
											.getDayOfMonth(), 0, 0, 0)).getTime();
									break;
								case 7:
									// tylko tychw wariantach zmieniamy
								case 8:
									resultDateTime = (new Date(edtInputDateTimeDatePicker.getYear() - 1900, edtInputDateTimeDatePicker.getMonth(), edtInputDateTimeDatePicker
											.getDayOfMonth(), edtInputDateTimeTimePicker.getCurrentHour(), edtInputDateTimeTimePicker.getCurrentMinute(), 0)).getTime();
									break;
								default:
									break;
							} // switch
							// For a type other than 6, 7 or 8, onSetValue receives null.
							inputDateTimeListener.onSetValue(dialog, resultDateTime, which);
						} // if
						if (inputDateTimeListener != null) {
							inputDateTimeListener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						} // if
					}
				});

				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE, "Anuluj", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (inputDateTimeListener != null) {
							inputDateTimeListener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						} // if
					}
				});

				// Focus moves down from the last visible picker to OK, then to Cancel.
				if (type == 6) {
					if ((btnDialogOk != null) && (edtInputDateTimeDatePicker != null)) {
						edtInputDateTimeDatePicker.setNextFocusDownId(btnDialogOk.getId());
						if (btnDialogCancel != null) {
							btnDialogOk.setNextFocusDownId(btnDialogCancel.getId());
						} // if
					} // if
				}
				else {
					if ((btnDialogOk != null) && (edtInputDateTimeTimePicker != null)) {
						edtInputDateTimeTimePicker.setNextFocusDownId(btnDialogOk.getId());
						if (btnDialogCancel != null) {
							btnDialogOk.setNextFocusDownId(btnDialogCancel.getId());
						} // if
					} // if
				} // if

				break;
			default:

				break;
		}
		// Called after the dialog has been filled, so the base implementation sees the prepared
		// dialog.
		super.onPrepareDialog(id, dialog, args);
	}
}
