/*
 * Builds, entirely in code, the list rows of a chooser dialog backed by BaseActivity.ChooserRow
 * items. Header rows become a small grey caption; other rows become a tile with an icon, a title,
 * an optional subtitle and an optional new-window button. Every tap first dismisses the dialog
 * stored in holder[0] and then hands the row's action to BaseActivity.runAfterDismiss. holder[0]
 * must therefore be set to the shown dialog before any row can be tapped.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ui.IcoHelper;

class ChooserAdapter extends ArrayAdapter<BaseActivity.ChooserRow> {

  private final Activity activity;
  private final float density;
  private final AlertDialog[] holder;

  ChooserAdapter(Context context, int resource, List objects, Activity activity, float density,
                 AlertDialog[] holder) {
    super(context, resource, objects);
    this.activity = activity;
    this.density = density;
    this.holder = holder;
  }

  @Override
  public boolean isEnabled(int position) {
    // Returning false for every position turns off the list's own selection and item-click
    // handling. Taps then reach only the listeners attached to each tile below.
    return false;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // convertView is never reused: each call builds a fresh view tree, so a header view can never
    // be recycled into a tile slot or the other way round.
    final BaseActivity.ChooserRow r = getItem(position);
    if (r.header) {
      TextView header = new TextView(activity);
      header.setText(r.text);
      header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
      header.setTextColor(activity.getColor(R.color.gp_text3));
      // All pixel sizes are dp values scaled by density and rounded. With density 2, for example,
      // this gives 48 px on the sides, 20 px on top and 4 px below.
      header.setPadding(
          Math.round(24 * density), Math.round(10 * density),
          Math.round(24 * density), Math.round(2 * density));
      return header;
    } else {
      LinearLayout outer = new LinearLayout(activity);
      // With density 2, m is 8, so the tile is inset by 32 px on the sides and 8 px on top and
      // bottom.
      int m = Math.round(4 * density);
      outer.setPadding(m * 4, m, m * 4, m);
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setBackgroundResource(R.drawable.kafelek_tlo);
      int pad = Math.round(8 * density);
      row.setPadding(pad, pad, pad, pad);
      ImageView img = new ImageView(activity);
      int size = Math.round(36 * density);
      img.setBackgroundResource(R.drawable.lista_lead_tlo);
      int ip = Math.round(7 * density);
      img.setPadding(ip, ip, ip, ip);
      // A non-negative ico takes precedence over iconRes. If ico is negative and iconRes is 0, the
      // image shows only its background.
      if (r.ico >= 0) {
        IcoHelper.setImagePng(img, r.ico);
      } else if (r.iconRes != 0) {
        img.setImageResource(r.iconRes);
      }
      row.addView(img, new LinearLayout.LayoutParams(size, size));
      LinearLayout texts = new LinearLayout(activity);
      texts.setOrientation(LinearLayout.VERTICAL);
      texts.setPadding(Math.round(12 * density), 0, Math.round(4 * density), 0);
      TextView txt = new TextView(activity);
      // The trailing arrow is appended only for rows whose more flag is set.
      txt.setText(r.text + (r.more ? "  ›" : ""));
      txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      txt.setMaxLines(2);
      texts.addView(txt);
      if (!Utils.isEmpty(r.sub)) {
        TextView sub = new TextView(activity);
        sub.setText(r.sub);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        sub.setTextColor(activity.getColor(R.color.gp_text3));
        sub.setMaxLines(2);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(sub);
      }
      // Zero width with weight 1 makes the text column take all space left between the icon and
      // the optional button.
      row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
      if (r.onNewWindow != null) {
        ImageButton nw = new ImageButton(activity);
        nw.setImageResource(R.drawable.ic_nowe_okno);
        nw.setBackgroundResource(R.drawable.lista_lead_tlo);
        nw.setContentDescription("Otwórz w nowym oknie");
        nw.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The dialog is dismissed before the action is handed to runAfterDismiss. The
            // long-click and row-click handlers below keep the same order.
            holder[0].dismiss();
            BaseActivity.runAfterDismiss(activity, r.onNewWindow);
          }
        });
        row.addView(nw, new LinearLayout.LayoutParams(size, size));
      }
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          holder[0].dismiss();
          BaseActivity.runAfterDismiss(activity, r.onClick);
        }
      });
      if (r.onLongClick != null) {
        row.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            holder[0].dismiss();
            BaseActivity.runAfterDismiss(activity, r.onLongClick);
            // Returning true consumes the long press, so the ordinary click listener does not also
            // fire.
            return true;
          }
        });
      }
      outer.addView(row, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      return outer;
    }
  }
}
