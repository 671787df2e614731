/*
 * Builds a vertical panel for one detail item picked by key: a toolbar of action buttons that may
 * be hidden, with two separators, then a list that fills the remaining height, a divider, and a
 * footer with the row count and a summary total. Rows come from parent.getDetailItem(key) and
 * actions from parent.getDetailActions(key). Toolbar clicks, row clicks and long presses all go
 * back to parent together with this key. After construction nothing refreshes on its own, so the
 * owner has to call the notify methods, updateFooter and updateToolbarActions whenever the item's
 * data or selection changes.
 */
package pl.solnelix.gonetdroid.views;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.DetailAction;
import pl.solnelix.gonetdroid.entities.DetailActions;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.GroupInfo;
import pl.solnelix.gonetdroid.entities.Summary;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.ui.IcoHelper;
import pl.solnelix.gonetdroid.ui.base.ActivityItemDetailAdapter;

@SuppressLint("ViewConstructor")
public class DBListView extends LinearLayout implements DBControl, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private DBParent parent;
	private String key;
	/**
	 * Fetched once in the constructor; toolbar rebuilds, long presses and row clicks all read this
	 * same object.
	 */
	private DetailActions actions;
	private FlowLayout toolbar;
	/**
	 * Separators under the toolbar; they exist only if the toolbar was visible at construction, so
	 * later code checks hr1 for null before toggling them.
	 */
	private View hr1;
	private View hr2;
	private ListView list;
	private ActivityItemDetailAdapter adapter;
	private LinearLayout footer;
	private TextView txvStatus0;
	private TextView txvStatus1;
	private TextView txvTotal0;
	private TextView txvTotal1;	
	
	
	public DBListView(DBParent parent, String key) {
		super(parent.getContext());
		this.parent = parent;
		this.key = key;
		
		setOrientation(VERTICAL);
		int padding = getResources().getDimensionPixelSize(R.dimen.list_item_padding);
		// Must be set before updateToolbarActions runs, since that method iterates it.
		actions = parent.getDetailActions(key);
		
		toolbar = new FlowLayout(parent.getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0f);
		addView(toolbar, lp);
		// Runs before the separators are created, so its visibility result decides whether they
		// are added at all; with no visible actions at this point hr1 and hr2 stay null for the
		// life of the view.
		updateToolbarActions();
		if (toolbar.getVisibility() == View.VISIBLE) {
			hr1 = new View(parent.getContext());
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.activity_item_element_padding));
			addView(hr1, lp);

			hr2 = new View(parent.getContext());
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			hr2.setBackgroundResource(R.drawable.hr);
			addView(hr2, lp);
		}
		
		list = new ListView(parent.getContext());
		list.setCacheColorHint(0);
		// Zero height with weight 1 makes the list take all height left after the toolbar, the
		// divider and the footer, which all have weight 0.
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
		adapter = new ActivityItemDetailAdapter(parent.getContext(), parent.getDetailItem(key));
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		addView(list, lp);
		
		View hr = new View(parent.getContext());
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		hr.setBackgroundResource(R.drawable.hr);
		addView(hr, lp);

		footer = new LinearLayout(parent.getContext());
		footer.setOrientation(HORIZONTAL);
		footer.setGravity(Gravity.TOP);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0f);
		addView(footer, lp);
		
		txvStatus0 = new TextView(parent.getContext());
		txvStatus0.setGravity(Gravity.RIGHT);
		txvStatus0.setPadding(padding, padding, padding, padding);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		footer.addView(txvStatus0, lp);

		txvStatus1 = new TextView(parent.getContext());
		txvStatus1.setGravity(Gravity.RIGHT);
		txvStatus1.setTypeface(null, Typeface.BOLD);
		txvStatus1.setPadding(padding, padding, padding, padding);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		footer.addView(txvStatus1, lp);

		// Zero width with weight 1 makes this inner container take the rest of the footer row and
		// right-align the totals, while the status texts stay at the left.
		LinearLayout footer2 = new LinearLayout(parent.getContext());
		footer2.setOrientation(HORIZONTAL);
		footer2.setGravity(Gravity.TOP | Gravity.RIGHT);
		lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		footer.addView(footer2, lp);

		txvTotal0 = new TextView(parent.getContext());
		txvTotal0.setGravity(Gravity.RIGHT);
		txvTotal0.setPadding(padding, padding, padding, padding);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		footer2.addView(txvTotal0, lp);

		txvTotal1 = new TextView(parent.getContext());
		txvTotal1.setGravity(Gravity.RIGHT);
		txvTotal1.setTypeface(null, Typeface.BOLD);
		txvTotal1.setPadding(padding, padding, padding, padding);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		footer2.addView(txvTotal1, lp);
		
		// Fills the footer once from the current data; later changes need another call.
		updateFooter();
	}

	@Override
	public void setValue(Value value, String displayValue) {
		// Nie istnieje dla tego klasy.
	}

	@Override
	public void showError(String error, String toast) {
		// Only the toast text is shown; the error argument is not used here.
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

	@Override
	public void onClick(View btn) {
		// The button tag is the action id set in updateToolbarActions; -1 goes where onItemClick
		// passes the row id.
		parent.onExtrasDetailClick(key, (Integer)btn.getTag(), -1);
	}
	
	@Override
	public boolean onLongClick(View btn) {
		// A long press only shows the action caption as a short toast, and a tag with no matching
		// action shows nothing. Returning true consumes the press, so onClick does not also fire.
		DetailAction action = actions.getAction((Integer)btn.getTag());
		if (action != null) {
			Utils.getApp().toastShort(action.getCaption());
		}
		return true;
	}


	
	
	/**
	 * Re-reads the detail item and writes the row count and the total into the footer. When the
	 * item or its data set is null it returns early and leaves the previous texts in place. The
	 * total texts are filled only when both a summary and a data-set total exist; otherwise both
	 * are cleared.
	 */
	public void updateFooter() {
		DetailItem detail = parent.getDetailItem(key);
		if (detail == null) {
			return;
		}
		DataSet dataSet = detail.getDataSet();
		if (dataSet == null) {
			return;
		}
		
		if (dataSet.isEmpty()) {
			txvStatus0.setText("Brak danych");
			txvStatus1.setText("");
		} else {
			txvStatus0.setText("Ilo\u015b\u0107");
			// Concatenating with an empty string turns the count into text, e.g. 12 rows shows
			// "12".
			txvStatus1.setText("" + dataSet.count());
		}
		
		Summary summary = detail.getSummary();
		GroupInfo total = dataSet.getTotal();
		if (summary != null && total != null) {
			txvTotal0.setText(summary.getText());
			txvTotal1.setText(total.getText(summary));
		} else {
			txvTotal0.setText("");
			txvTotal1.setText("");
		}
	}
	
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
	
	public void notifyDataSetInvalidated() {
		adapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Rebuilds the toolbar from scratch on each call so it can follow selection changes; when the
	 * detail item is null it returns without touching the toolbar.
	 */
	public void updateToolbarActions() {
		DetailItem detailItem = parent.getDetailItem(key);	
		if (detailItem == null) {
			return;
		}
		// multiSelected needs both multi-select mode and at least one selected row. For example,
		// with multi-select on and 0 rows selected, multiMode is true but multiSelected is false,
		// so only mode 0 and mode 3 actions appear.
		boolean multiSelected = detailItem.getMultiSelect() && detailItem.selectedCount() > 0;
		boolean multiMode = detailItem.getMultiSelect();
		int validActionsOnToolbar = 0;
		
		int padding = getResources().getDimensionPixelSize(R.dimen.list_item_padding);
		// Old buttons are removed first so that repeated calls don't pile up duplicates.
		toolbar.removeAllViews();
		for (DetailAction action : actions.getItems()) {			
			if ((action.getMode() == 0)
				|| (multiSelected && action.getMode() == 2)
				|| (multiMode && action.getMode() == 3)) {
					ImageButton ib = new ImageButton(parent.getContext());
					ib.setImageResource(IcoHelper.getIcoResId(action.getIco()));
					ib.setBackgroundResource(R.drawable.imagebutton);
					ib.setOnClickListener(this);
					ib.setOnLongClickListener(this);
					ib.setPadding(padding * 3, padding * 2, padding * 2, padding * 2);
					// The action id goes into the tag, which onClick and onLongClick read back as
					// an Integer.
					ib.setTag(action.getId());
			 	   // Zero spacing on both axes, and stretchPriority keeps its default, so
			 	   // FlowLayout never stretches these buttons.
			 	   FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(0, 0);       
					toolbar.addView(ib, lp);
					++validActionsOnToolbar;
			}
		}
		// The toolbar and its separators hide together, so an empty toolbar leaves no gap above
		// the list.
		if (validActionsOnToolbar == 0) {
			toolbar.setVisibility(GONE);
			if (hr1 != null) {
				hr1.setVisibility(GONE);
				hr2.setVisibility(GONE);
			}
		} else {
			toolbar.setVisibility(VISIBLE);
			if (hr1 != null) {
				hr1.setVisibility(VISIBLE);
				hr2.setVisibility(VISIBLE);
			}
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Detaching the listener first makes taps in the next second do nothing; the finally block
		// re-attaches it even after the early return or an exception.
		list.setOnItemClickListener(null);
		try {
			if (actions == null || actions.getItems().size() == 0) {
				Utils.getApp().toastShort("Brak zdefniowanych akcji!");
				return;
			}
			
			// Only the first action with mode 1 runs, given the adapter row id narrowed to int;
			// when no action has mode 1 the tap does nothing.
			for (DetailAction action : this.actions.getItems()) {
			    if (action.getMode() == 1) {
			    	this.parent.onExtrasDetailClick(key, action.getId(), (int)id);
			    	return;
			    }
			}
		} finally {
			// Blokada wielokrotnego kliknięcia na 1 sekundę
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The Handler was created on the thread running onItemClick, so this runs on
					// that thread one second later.
					DBListView.this.list.setOnItemClickListener(DBListView.this);
				}
			}, 1000);
			
		}	
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The parameter named parent shadows the field, so the outer instance is named explicitly.
		// Returning true marks the long press as consumed, so no item click follows it.
		DBListView.this.parent.doOptions(this, false, (int)id);
		return true;
	}
}
