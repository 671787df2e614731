/*
 * Adapts the rows of a DetailItem's data set to list item views, using the resource layout that
 * ListLayoutHelper returns for the item's layout id. getView reuses a recycled view only when its
 * id matches that layout resource and its first holder slot agrees with the multi-select mode.
 * Otherwise it inflates a new view, wrapped with a leading CheckBox when multi-select is on. Text
 * and icon slots are then filled from the row, with the item's mapping data naming the fields for
 * each slot. Checkbox toggles come back through onCheckedChanged, which selects or unselects the
 * row id stored in the checkbox tag.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map.Entry;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.MappingData;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.Values;
import pl.solnelix.gonetdroid.ui.IcoHelper;
import pl.solnelix.gonetdroid.ui.ListLayoutHelper;
import pl.solnelix.gonetdroid.ui.ListLayoutInfo;

public class ActivityItemDetailAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	private Context context;
	private DetailItem detailItem;
	/**
	 * Cached layout description, reloaded in getView whenever the item's layout id no longer
	 * matches it.
	 */
	private ListLayoutInfo layoutInfo;
	
	public ActivityItemDetailAdapter(Context context, DetailItem detailItem) {
		this.context = context;
		this.detailItem = detailItem;
	}

	private void onSelectionChange() {
	}
	
	@Override
	public int getCount() {
		// A missing item or data set counts as empty, so getItem returns null and getItemId
		// returns 0 without touching the data set.
		if (detailItem == null || detailItem.getDataSet() == null) {
			return 0;
		}
		
		return detailItem.getDataSet().count(); 
	}

	@Override
	public Object getItem(int position) {
		if (getCount() == 0) {
			return null;
		}
		
		return detailItem.getDataSet().getRow(position);
	}

	@Override
	public long getItemId(int position) {
		if (getCount() == 0) {
			return 0;
		}
		
		Values row = (Values) getItem(position);
		// The id comes from a numeric "id" field when there is one, else from the position: a row
		// whose id is 42 yields 42, and a row at position 3 without a numeric id yields 3.
		int fieldIndex = detailItem.getDataSet().fieldIndex("id");
		Value v = row.getItem(fieldIndex);
		
		if (v == null || !v.isNumber()) {
			return position;
		} else {
			return v.asLong();
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (layoutInfo == null || layoutInfo.getLayoutId() != detailItem.getLayoutId()) {
			layoutInfo = ListLayoutHelper.getListLayoutInfo(detailItem.getLayoutId());
		}
		
		Values row = (Values) getItem(position);
		// This narrowed id is the key used for the checkbox tag and for selection lookups.
		int id = (int)getItemId(position);
		boolean hasHolder = true;
		
		// New views get the layout resource id as their view id further down, so matching ids mark
		// views built from the same layout.
		boolean viewCanBeReused = (view != null && view.getId() == layoutInfo.getResLayoutId());

		// a recycled view is reusable only if its checkbox column matches the current selection mode
		if (viewCanBeReused) {
			ActivityListAdapter.Holder holder = (ActivityListAdapter.Holder) view.getTag();
			if (detailItem.getMultiSelect()) {
				viewCanBeReused = holder.views[0] instanceof CheckBox;
			} else {
				viewCanBeReused = !(holder.views[0] instanceof CheckBox);
			} 
		}
		
		ActivityListAdapter.Holder holder;
		if (viewCanBeReused) {
			holder = (ActivityListAdapter.Holder) view.getTag();
			if (detailItem.getMultiSelect()) {
				CheckBox ch = (CheckBox)holder.views[0];
				ch.setTag(Integer.valueOf(id));			
				ch.setChecked(detailItem.isSelected(id));
			}
		} else {
			// Without a reused holder, the loops below look up each child with findViewById and
			// store it in the holder slots.
			hasHolder = false;

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View tempView = inflater.inflate(layoutInfo.getResLayoutId(), parent, false);
			
			// The checkbox sits at the left with twice the element margin before it and one margin
			// after it, while the inflated layout takes the rest of the width through weight 1.
			if (detailItem.getMultiSelect()) {
				LinearLayout ll = new LinearLayout(context);
				ll.setGravity(Gravity.CENTER_VERTICAL);
				ll.setOrientation(LinearLayout.HORIZONTAL);

				CheckBox ch = new CheckBox(context);
				ch.setChecked(detailItem.isSelected(id));
				ch.setOnCheckedChangeListener(this);
				ch.setFocusable(false);
				ch.setTag(Integer.valueOf(id));			

				LinearLayout.LayoutParams lp;
				
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				lp.setMargins(context.getResources().getDimensionPixelSize(R.dimen.list_item_element_margin) * 2, 0, context.getResources().getDimensionPixelSize(R.dimen.list_item_element_margin), 0);
				ll.addView(ch, lp);
				
				lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				ll.addView(tempView, lp);

				view = ll;
				// Slot 0 holds the checkbox, so the text and icon slots start at index 1 in this
				// mode.
				holder = new ActivityListAdapter.Holder(layoutInfo.getItemCount() + 1);
				holder.views[0] = ch;
			} else {
				view = tempView;
				holder = new ActivityListAdapter.Holder(layoutInfo.getItemCount());
			}
			
			view.setId(layoutInfo.getResLayoutId());
			view.setTag(holder);
		}

		MappingData mapping;
		String[] keys;
		
		mapping = detailItem.getMappingData();
		// With no mapping or no row, the view is returned with only its checkbox state refreshed.
		if (mapping == null || row == null) {
			return view;
		}

		// Slots run checkbox, then texts, then icons, and i advances even for missing children, so
		// reused views read the same slot order in which new views stored them.
		int i = 0;
		
		if (detailItem.getMultiSelect()) {
			i++;
		}
		
		for (Entry<String, Integer> entry : layoutInfo.getTexts().entrySet()) {
			TextView tv = null;

			if (hasHolder) {
				tv = (TextView) holder.views[i];
			} else {
				tv = (TextView) view.findViewById(entry.getValue().intValue());
				holder.views[i] = tv;
				if (tv != null) {
					tv.setText("");
				}
			}

			if (tv != null) {
				keys = mapping.getItem( entry.getKey() );
				
				// Only text0 gets the strike-through, driven by the data set's deleted field or
				// "usuniety" when that name is empty. The flag is both set and cleared because a
				// reused view may carry it from an earlier row.
				if (entry.getKey().equals("text0")) {
					String fieldDeleted = detailItem.getDataSet().getFieldDeleted();
					if (Utils.isEmpty(fieldDeleted)) {
						fieldDeleted = "usuniety";
					}
					if (detailItem.getDataSet().hasField(fieldDeleted)) {
						if (row.getItem(detailItem.getDataSet().fieldIndex(fieldDeleted)).asBoolean()) {
							tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} else {
							tv.setPaintFlags(tv.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
						}
					}
				}
				
				if (keys != null && keys.length > 0) {
					String strValue = "";
					Value v;
					// Each mapped key adds its field's text, and a key with no value is appended
					// literally, so keys "a", " - ", "b" give "A - B" when only a and b are
					// fields.
					for (int j = 0; j < keys.length; j++) {
						v = row.getItem(detailItem.getDataSet().fieldIndex(keys[j]));
						if (v != null) {
							strValue += v.getText(detailItem.getDataSet().fieldType(keys[j]));
						} else {
							strValue += keys[j];
						}
					}

					// Blank text hides the view unless it has a LinearLayout weight of exactly 1,
					// in which case it stays visible.
					if (strValue.trim().equals("")) {
						tv.setText("");
						if (tv.getLayoutParams() instanceof LinearLayout.LayoutParams) {
							if (((LinearLayout.LayoutParams)tv.getLayoutParams()).weight == 1) {
								tv.setVisibility(View.VISIBLE);
							} else {
								tv.setVisibility(View.GONE);
							}
						} else {
							tv.setVisibility(View.GONE);
						}
					} else {
						tv.setText(strValue.trim());
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					tv.setText("");
					tv.setVisibility(View.GONE);
				}
			}
			i++;
		}

		for (Entry<String, Integer> entry : layoutInfo.getIcos().entrySet()) {
			ImageView iv = null;
			
			if (hasHolder) {
				iv = (ImageView) holder.views[i];
			} else {
				iv = (ImageView) view.findViewById(entry.getValue().intValue());
				holder.views[i] = iv;
				if (iv != null) {
					iv.setImageResource(R.drawable.ico999);
					iv.setVisibility(View.GONE);
				}
			}
			
			if (iv != null) {
				keys = mapping.getItem( entry.getKey() );

				if (keys != null && keys.length > 0) {
					iv.setVisibility(View.VISIBLE);
					Value v = row.getItem(detailItem.getDataSet().fieldIndex(keys[0]));
					// Only the first mapped key is read. An integer value is turned into a
					// drawable by IcoHelper, and a result equal to ico999 counts as no icon, so
					// the view is hidden.
					int icoId = 999;
					boolean ok = false;
					
					if (v != null && v.isInteger()) {
						icoId = v.asInteger();
						int resId = IcoHelper.getIcoResId(icoId);

						if (resId != R.drawable.ico999) {
							iv.setImageResource(resId);
							iv.setVisibility(View.VISIBLE);
							ok = true;
						}
					} 
					
					if (!ok) {
						iv.setImageResource(R.drawable.ico999);
						iv.setVisibility(View.GONE);
					}
				} else {
					iv.setVisibility(View.GONE);
				}
			}
			
			i++;
		}
		
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// The tag is refreshed on reuse in getView, so it always holds the id of the row the
		// checkbox currently shows.
		int id = ((Integer)view.getTag()).intValue();
		
		// Id -1 never changes the selection; id 0 does not either when the data set has an "id" field.
		if (id == -1 || (id == 0 && detailItem.getDataSet().hasField("id"))) {
			return;
		}

		if (isChecked) {
			detailItem.select(id);
		} else {
			detailItem.unselect(id);
		}
		// Called after every select or unselect, including when a toggle leaves the selection as
		// it was.
		onSelectionChange();
	}
}
