/*
 * Builds the record screen: a tabbed pager of field pages plus toolbar, overflow and action-sheet
 * menus built from the record's context actions, with local then remote validation before saving.
 * initController fills the controller from the Intent on a fresh start, and initializeComponents
 * then builds one page and one tab per visible category. Toolbar placement uses bar actions that
 * can be reordered by counted usage, cached per mode, and limitBarIcons hides what does not fit.
 * In sheet mode the hidden items are collected in sheetLeftovers so that showActionSheet can list
 * them next to the context actions.
 */
package pl.solnelix.gonetdroid.ui.base;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import java.util.ArrayList;
import java.util.Collections;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.ChooseItems;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.ContextActions;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.DetailItems;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.LookupItems;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.MetadataItemCategory;
import pl.solnelix.gonetdroid.entities.MetadataItems;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.ValueMap;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;
import pl.solnelix.gonetdroid.requests.RequestValidateItem;
import pl.solnelix.gonetdroid.ui.IcoHelper;

public class ActivityItem extends BaseBoundedActivity implements DBParent, OnGetItemAsObject
{
	public ActivityItemController itemController;
	private ViewPager pager;
	private PageAdapter pageAdapter;
	View pages[];
	protected ContextActions contextActions;
	private ActionSheet openSheet;
	private int openSheetTools, openSheetPrintOuts;
	private boolean toolsFailed, printOutsFailed;
	private boolean sheetMode;
	private ArrayList<ChooseItem> sheetPrintOuts;
	private ArrayList<Action> sheetTools;
	/**
	 * Filled only by limitBarIcons and read by showActionSheet; the contains check stops the same
	 * item being added twice across repeated menu builds.
	 */
	private final ArrayList<MenuItem> sheetLeftovers = new ArrayList<>();

	@Override
	protected void limitBarIcons(Menu menu)
	{
		// In sheet mode visible items are sorted by bar priority and only the first getBarLimit()
		// stay visible; everything else is hidden here instead of going to the base class.
		if (sheetMode)
		{
			ArrayList<MenuItem> items = new ArrayList<>();
			for (int i = 0; i < menu.size(); i++)
			{
				MenuItem m = menu.getItem(i);
				if (m.isVisible() && (m.getItemId() != 9118))
					items.add(m);
			}
			Collections.sort(items, new java.util.Comparator<MenuItem>()
			{
				@Override
				public int compare(MenuItem a, MenuItem b)
				{
					int pa = getBarPriority(a), pb = getBarPriority(b);
					// Ascending order, so bar actions (priority lowered by 90 in getBarPriority)
					// come first and keep their places on the bar.
					return (pa < pb) ? -1 : ((pa == pb) ? 0 : 1);
				}
			});
			int max = getBarLimit(), shown = 0;
			for (MenuItem m : items)
			{
				// Settings and item 77003 never stay on the bar in sheet mode and are hidden even
				// when room is left.
				int id = m.getItemId(); boolean menuOnly = (id == R.id.action_settings) || (id == 77003);
				if (menuOnly || (shown >= max))
				{
					m.setVisible(false);
					// Hidden context actions are not stored because showActionSheet lists them
					// again from contextActions.
					if ((findContextAction(id) == null) && !sheetLeftovers.contains(m)) sheetLeftovers.add(m);
				}
				else
					shown++;
			}
			return;
		}
		super.limitBarIcons(menu);
	}

	protected boolean isRelatedAction(ContextAction a)
	{
		// Actions 123, 124 and 188 are never placed in the related section, whatever their
		// description says.
		if ((a.getId() == 123) || (a.getId() == 124) || (a.getId() == 188)) return false;
		String d = a.getDescription();
		return (d != null) && d.startsWith("Wyświetl ");
	}

	/**
	 * Cleans a caption for the sheet: trims it, strips trailing dots and, when add is true, drops
	 * a leading "Dodaj " (any case) and capitalises the rest. Example: "dodaj zadanie." with add
	 * gives "dodaj zadanie", then "zadanie", then "Zadanie"; a caption of exactly "Dodaj" is kept
	 * because its length is not above 6.
	 */
	private static String sheetCaption(String caption, boolean add)
	{
		String c = Utils.ifNull(caption, "").trim();
		while (c.endsWith(".")) c = c.substring(0, c.length() - 1).trim();
		if (add && (c.length() > 6) && c.regionMatches(true, 0, "Dodaj ", 0, 6))
		{
			c = c.substring(6).trim();
			c = c.substring(0, 1).toUpperCase(new java.util.Locale("pl", "PL")) + c.substring(1);
		}
		return c;
	}

	/**
	 * Sheet entries for context actions count the use before dispatching, as a toolbar click
	 * would.
	 */
	private Runnable sheetRun(final int menuId)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				countAction(menuId);
				onExtrasClick(menuId, -1);
			}
		};
	}

	/**
	 * Leftover toolbar items go through the overridden onExtrasClick(MenuItem), which counts them
	 * there.
	 */
	private Runnable sheetRun(final MenuItem item)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				onExtrasClick(item);
			}
		};
	}

	/**
	 * Fills the sections in a fixed order: add actions, then EXTRA and MORE actions split into
	 * related, other and a deferred group, then leftovers, ids 103 and 104, 102 as the danger
	 * entry, and finally the footer. Tools and print-outs are filled last from cached lists.
	 */
	private void showActionSheet()
	{
		ActionSheet sheet = new ActionSheet(this);
		int secAdd   = sheet.addSection("Dodaj", 1, true);
		int secRel   = sheet.addSection("Powiązane", 1, false);
		int secTools = sheet.addSection("Narzędzia", 2, false);
		int secPrint = sheet.addSection("Wydruki", 2, false);
		int secOther = sheet.addSection("Inne", 2, false);

		for (ContextAction a : contextActions.getItems(ContextAction.ADD, getMode()))
			sheet.add(secAdd, a.getIco(), sheetCaption(a.getCaption(), true), sheetRun(a.getId()));

		// EXTRA actions first, then MORE actions
		ArrayList<ContextAction> last = new ArrayList<>();
		byte[] catOne = { ContextAction.EXTRA, ContextAction.MORE };
		for (byte cat : catOne)
		for (ContextAction a : contextActions.getItems(cat, getMode()))
		{
			int id = a.getId();
			if ((id == 188) || (id == 124)) continue; // tools and print-outs have their own sections
			if (isRelatedAction(a))
				sheet.add(secRel, a.getIco(), sheetCaption(a.getCaption(), false), sheetRun(id));
			else if ((id == 102) || (id == 103) || (id == 104))
				last.add(a);
			else
				sheet.add(secOther, a.getIco(), sheetCaption(a.getCaption(), false), sheetRun(id));
		}
		for (MenuItem item : sheetLeftovers) // toolbar items that did not fit the bar
		{
			int id = item.getItemId();
			if ((id == R.id.action_settings) || (id == 77003)) continue;
			sheet.add(secOther, item.getIcon(), sheetCaption(String.valueOf(item.getTitle()), false), sheetRun(item));
		}
		// action 102 goes last within Inne, marked as dangerous
		for (ContextAction a : last)
			if (a.getId() != 102)
				sheet.add(secOther, a.getIco(), sheetCaption(a.getCaption(), false), sheetRun(a.getId()));
		for (ContextAction a : last)
			if (a.getId() == 102)
				sheet.addDanger(secOther, a.getIco(), sheetCaption(a.getCaption(), false), sheetRun(a.getId()));
		sheet.addFooter(getDrawable(IcoHelper.getIcoResId(866)), "Skaner", sheetRun(77011));
		for (MenuItem item : sheetLeftovers) // settings and item 77003 go to the footer
		{
			int id = item.getItemId();
			if ((id == R.id.action_settings) || (id == 77003))
				sheet.addFooter(item.getIcon(), sheetCaption(String.valueOf(item.getTitle()), false), sheetRun(item));
		}

		// The open sheet and its tools and print-out section indexes are stored on the activity
		// alongside the cached lists.
		openSheet = sheet;
		openSheetTools = secTools;
		openSheetPrintOuts = secPrint;
		// The prefetch is started before filling, so lists already cached show at once and missing
		// ones show a loading state.
		prefetchMenuLists();
		fillSheetLists(sheet, secTools, secPrint);
		sheet.show();
	}

	private void fillSheetLists(ActionSheet sheet, int secTools, int secPrint)
	{
		ContextAction tools = findContextAction(188);
		if (tools != null) fillSheetTools(sheet, secTools, tools);
		ContextAction printOuts = findContextAction(124);
		if (printOuts != null) fillSheetPrintOuts(sheet, secPrint, printOuts);
	}
	
	/**
	 * Shows one of three states: after a failure a single entry that runs action 188; with a
	 * loaded list one entry per tool, collapsed after five with action 188 as the fallback entry;
	 * otherwise a loading indicator.
	 */
	private void fillSheetTools(ActionSheet sheet, int section, final ContextAction tools)
	{
		sheet.clear(section);
		if (toolsFailed)
		{
			sheet.add(section, tools.getIco(), tools.getCaption(), sheetRun(188));
		}
		else
		{
			if (sheetTools != null)
			{
				for (final Action a : sheetTools)
					sheet.add(section, a.getIco(), a.getCaption(), new Runnable()
					{
						// Each tool runs against only the record shown on this screen.
						@Override public void run() { runUserAction(a, new int[] { getRecordId() }, null); }
					});
				sheet.setCollapsed(section, 5, tools.getIco(), tools.getCaption(), sheetRun(188));
			}
			else
				sheet.setLoading(section, true);
		}
	}

	/**
	 * Same three states as fillSheetTools, but every print-out entry uses the print-out action's
	 * icon and opens through onPrintOutClick.
	 */
	private void fillSheetPrintOuts(ActionSheet sheet, int section, final ContextAction printOuts)
	{
		sheet.clear(section);
		if (printOutsFailed)
		{
			sheet.add(section, printOuts.getIco(), printOuts.getCaption(), sheetRun(124));
		}
		else
		{
			if (sheetPrintOuts != null)
			{
				for (final ChooseItem p : sheetPrintOuts)
					sheet.add(section, printOuts.getIco(), p.getName(), new Runnable()
					{
						@Override public void run() { onPrintOutClick(p); }
					});
				sheet.setCollapsed(section, 5, printOuts.getIco(), printOuts.getCaption(), sheetRun(124));
			}
			else
				sheet.setLoading(section, true);
		}
	}

	protected int[] getBarActions() { return new int[0]; }

	protected boolean isMenuInBar(int menuId) { return false; }
	
	private boolean isBarAction(int id)
	{
		for (int x : getEffectiveBarActions()) if (x == id) return true;
		return false;
	}

	private int[] effectiveBarActions;
	private int effectiveBarMode;

	private String actionStatsScreen() { return getClass().getSimpleName() + "_" + getTableId(); }

	/**
	 * Usage is counted only in mode 2 with suggestions on, and only for ids that findContextAction
	 * finds in the EXTRA or ADD lists; MORE actions and other menu items are ignored.
	 */
	private void countAction(int menuId)
	{
		if ((getMode() != 2) || !isSuggestActionsEnabled()) return;
		if (findContextAction(menuId) == null) return; // only context actions are counted
		countUsage(actionStatsScreen(), menuId);
	}

	/**
	 * The list is cached until the mode changes, so usage counted later in the same mode does not
	 * reorder the bar until then.
	 */
	private int[] getEffectiveBarActions()
	{
		if ((effectiveBarActions == null) || (effectiveBarMode != getMode()))
		{
			effectiveBarMode = getMode();
			effectiveBarActions = computeBarActions();
		}
		return effectiveBarActions;
	}

	/**
	 * Puts the most-used context actions first, up to getBarLimit(), then the fixed actions not
	 * yet present. Example: stats {"140":9, "101":5, "130":2}, limit 2, fixed {130}: 130 is
	 * dropped from the usage list (below 3 uses), the usage list sorts to 140 then 101, and the
	 * result is {140, 101, 130}.
	 */
	private int[] computeBarActions()
	{
		int[] fixed = getBarActions();
		if ((getMode() != 2) || !isSuggestActionsEnabled()) return fixed;
		org.json.JSONObject stats = loadUsageStats(actionStatsScreen());
		if (stats.length() == 0) return fixed; // keep the static defaults until there is usage data

		java.util.ArrayList<int[]> used = new java.util.ArrayList<>(); // {id, count}
		for (java.util.Iterator<String> it = stats.keys(); it.hasNext(); )
		{
			String k = it.next();
			int count = stats.optInt(k, 0);
			try
			{
				int id = Integer.parseInt(k);
				if ((count >= 3) && (findContextAction(id) != null)) used.add(new int[] { id, count });
			}
			catch (NumberFormatException e) {}
		}
		java.util.Collections.sort(used, new java.util.Comparator<int[]>()
		{
			@Override public int compare(int[] a, int[] b) { return (a[1] > b[1]) ? -1 : ((a[1] == b[1]) ? 0 : 1); }
		});

		java.util.ArrayList<Integer> result = new java.util.ArrayList<>();
		for (int i = 0; (i < used.size()) && (i < getBarLimit()); i++) result.add(used.get(i)[0]);
		for (int id : fixed) if (!result.contains(id)) result.add(id); // then the fixed actions
		int[] bar = new int[result.size()];
		for (int i = 0; i < bar.length; i++) bar[i] = result.get(i);
		return bar;
	}

	@Override
	protected boolean onExtrasClick(MenuItem item)
	{
		countAction(item.getItemId());
		return super.onExtrasClick(item);
	}

	/**
	 * Searches only the EXTRA and ADD lists for the current mode, EXTRA first; MORE actions give
	 * null.
	 */
	private ContextAction findContextAction(int id)
	{
		for (ContextAction action : contextActions.getItems(ContextAction.EXTRA, getMode()))
			if (action.getId() == id) return action;
		for (ContextAction action : contextActions.getItems(ContextAction.ADD, getMode()))
			if (action.getId() == id) return action;
		return null;
	}

	@Override
	protected int getBarPriority(MenuItem item)
	{
		// Bar actions keep their menu order but moved 90 lower, e.g. order 5 becomes -85, so they
		// sort ahead in limitBarIcons.
		if (isBarAction(item.getItemId())) return item.getOrder() - 90;
		return super.getBarPriority(item);
	}

	protected boolean hasAddAction() { return contextActions.hasAddActions(getMode()); }
	
	/**
	 * Complements hasEditAction: mode 2 offers Edit, every other mode offers OK.
	 */
	protected boolean hasOkAction() { return (itemController.getMode() != 2); }

	@Override
	protected void onGetExtraActions(SubMenu menu)
	{
		super.onGetExtraActions(menu);
		for (ContextAction action : contextActions.getItems(ContextAction.EXTRA, getMode()))
			if (!isBarAction(action.getId()) && (action.getId() != 188))
				menu.add(0, action.getId(), 0, action.getCaption()).setIcon(IcoHelper.getIcoResId(action.getIco()));
		// The tools action is left out of the loop above and added once here, unless it is on the
		// bar or isMenuInBar places it there.
		ContextAction tools = findContextAction(188);
		if ((tools != null) && !isBarAction(188) && !isMenuInBar(188))
			menu.add(0, tools.getId(), 0, tools.getCaption()).setIcon(IcoHelper.getIcoResId(tools.getIco()));
	}

	@Override
	protected void onGetAddActions(SubMenu menu)
	{
		super.onGetExtraActions(menu);
		for (ContextAction action : contextActions.getItems(ContextAction.ADD, getMode()))
			if (!isBarAction(action.getId()))
				menu.add(0, action.getId(), 0, action.getCaption()).setIcon(IcoHelper.getIcoResId(action.getIco()));
	}

	@Override
	protected ChooseItems onGetMoreActions()
	{
		ChooseItems items = super.onGetMoreActions();
		for (ContextAction action : contextActions.getItems(ContextAction.MORE, getMode()))
			items.put(new ChooseItem(action.getId(), action.getCaption(), action.getDescription(), action.getIco(), -1));
		return items;
	}

	protected boolean hasEditAction() { return (itemController.getMode() == 2); }
	
	@Override
	public void onEditClick()
	{
		// The edit screen reuses this action's table and the current record, opened with mode 2.
		startEditActivity(itemController.getAction().getTableId(), itemController.getRecordId(), 2);
	}

	@Override
	public Class getControllerClass()
	{
		return ActivityItemController.class;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Controls and captions are unregistered only after the base teardown has run.
		itemController.unregisterDbControls();
		itemController.unregisterCaptions();
		unregisterLocationListener();
	}
	
	@Override
	protected void initController(Bundle savedInstanceState)
	{
		super.initController(savedInstanceState);
		itemController = (ActivityItemController) controller;
		Intent i = getIntent();
		// Title and bar icon are set on every creation, but the controller is filled only when
		// there is no saved state to restore from.
		if (i!=null)
		{
			Action action = i.getParcelableExtra("pl.solnelix.gonetdroid.ACTION");
			if (action!=null)
			{
				setTitle(action.getCaption());
				setBarIcon(IcoHelper.getIcoResId(action.getIco()));
			}
			if (savedInstanceState==null)
			{
				itemController.setAction(action);
				itemController.setDetailMode(i.getBooleanExtra("pl.solnelix.gonetdroid.DETAILMODE", false));
				itemController.setMode(i.getIntExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 2));
				itemController.setField(i.getStringExtra("pl.solnelix.gonetdroid.FIELD"));
				itemController.setSourceTableId(i.getIntExtra("pl.solnelix.gonetdroid.SOURCETABLEID", -1));
				itemController.loadLookupCache((LookupItems) i.getParcelableExtra("pl.solnelix.gonetdroid.LOOKUPITEMS"));
				// onLoadMetadataItems can replace the metadata before its blobs are imported and
				// its lookup items are merged into the cache.
				itemController.setMetadataItems(onLoadMetadataItems((MetadataItems) i.getParcelableExtra("pl.solnelix.gonetdroid.METADATAITEMS")));
				itemController.getMetadataItems().importBlobs();
				itemController.setDetailItems((DetailItems) i.getParcelableExtra("pl.solnelix.gonetdroid.DETAILITEMS"));
				if (itemController.getDetailItems() != null)
					itemController.getDetailItems().importBlobs();
				itemController.loadLookupCache(itemController.getMetadataItems().getLookupItems());
				itemController.setMasterValues((ValueMap) i.getParcelableExtra("pl.solnelix.gonetdroid.MASTERVALUES"));
				onGetMetadataItems();
				// Category visibility is recomputed after the onGetMetadataItems hook so
				// initializeComponents counts the right pages.
				itemController.getMetadataItems().updateCategoriesVisible();
				itemController.setLockIds(i.getIntArrayExtra("pl.solnelix.gonetdroid.LOCKIDS"));
				itemController.setRecordId(i.getIntExtra("pl.solnelix.gonetdroid.RECORDID", 0));
			}
			if (!Utils.isEmpty(getSubtitle())) getActionBar().setSubtitle(getSubtitle());
		}
	}

    protected MetadataItems onLoadMetadataItems(MetadataItems metadataItems)
    {
		return metadataItems;
	}
    
    protected String getSubtitle() { return null; };
	
	@Override
	protected void initializeComponents()
	{
		super.initializeComponents();
		// Without the required fields no pager or tabs are built; getRequiredFields returns null
		// here.
		if (checkFields(getRequiredFields()))	{
		pager = (ViewPager) getControl(R.id.pager);
		pages = new View[	itemController.getCategories().getVisibleCount()];
		
		pageAdapter = new PageAdapter(this, itemController.getCategories().getVisibleCount());
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(pageAdapter);
		// Swiping selects the matching tab and tapping a tab moves the pager; both use the same
		// position because only visible categories become tabs and pages.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			public void onPageSelected(int position)
			{
				getActionBar().setSelectedNavigationItem(position);
				updateControls(true);
			}
		});
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener tabListener = new ActionBar.TabListener()
		{
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
			{
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
			{

			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
			{

			}
		};

		for (int i = 0; i < itemController.getCategories().getCount(); i++) {
			MetadataItemCategory category = itemController.getCategories().get(i);
			if (category.isVisible()) {
				getActionBar().addTab(getActionBar().newTab()
						.setText(category.getName())
						.setTabListener(tabListener));
			}
		}

		pager.setCurrentItem(onGetInitialPageIndex());
		// Posted so doPick and the first control update run after the pager has been laid out.
		pager.post(new Runnable()
		{
			@Override public void run()
			{
				doPick();
				updateControls(true);		
			}
		});
		}
	}

	protected String[] getRequiredFields()
	{
		return null;
	}
	
	/**
	 * Checks items in order and stops at the first failure, so only one error shows. Required
	 * items fail when empty or when their detail list has no rows; a non-empty value must match
	 * its regex in full, as String.matches needs, so "\d{5}" rejects "12345a". If all pass and
	 * onValidateLocal agrees, the save question follows.
	 */
	public void validateLocal()
	{	
	    autocomplete();

		for (int i = 0; i < itemController.getMetadataItems().getItems().size(); i++)
		{
			final MetadataItem item = itemController.getMetadataItems().getItems().get(i);
			if (item.getRequired())
			{
				if (item.isEmpty())
				{
					showError(item.getKey(), "Pole wymagane", "Brak danych w polu wymaganym: \"" + item.getCaption() + "\"");
					return;
				}
				else
				{
					DetailItem detail = getDetailItem(item.getKey());
					if ((detail != null) && detail.getDataSet().isEmpty())
					{
						showError(item.getKey(), "Pole wymagane", "Brak danych w polu wymaganym: \"" + item.getCaption() + "\"");
						return;
					}
				}
			}
			if (!Utils.isEmpty(item.getRegEx()))
			{
				if (!item.isEmpty())
				{
					Value value = item.getValue();
					if (!value.asString().matches(item.getRegEx()))
					{
						showError(item.getKey(), "Nieprawidłowy format", "Nieprawidłowy format danych w polu: \"" + item.getCaption() + "\"");
						return;
					}
				}
			}
		}
		if (onValidateLocal())
			onValidateLocalComplete();
	}
	
	protected void showError(String key, String error, String toast)
	{
		View focus = getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden so it does not cover the control or the message.
		if ((imm != null) && (focus != null))
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		// When showControl succeeds, the control's error is posted 250 ms later instead of shown
		// at once; otherwise only a toast prefixed with the item's caption appears, and nothing
		// when the key has no item.
		if (showControl(key))
		{
			final DBControl control = (DBControl) itemController.getDbControls().get(key);
			final String errorFinal = error;
			final String toastFinal = toast;
			getWindow().getDecorView().postDelayed(new Runnable()
			{
				@Override public void run()
				{
					control.showError(errorFinal, toastFinal); 
				}
			}, 250);
		}
		else
		{
			MetadataItem item = getItem(key);
			if (item != null)
				getApp().toastShort(item.getCaption() + ": " + toast);
		}
	}
		
	protected boolean onValidateLocal()
	{
		return true;
	}
	
	protected void onValidateLocalComplete()
	{
        executeDialog(4, getDialogQuestionArgs("Czy zapisać dane ?", new ParcelableOnClickListener()
       {
           @Override
           public void onClick(DialogInterface dialog, int which)
           {
               // Only the positive button goes on to remote validation; any other answer leaves
               // the data unsaved.
               if (which == DialogInterface.BUTTON_POSITIVE)
                   validateRemote();
           }
       }));
	}
	
	@Override
	public boolean onGetItemAsObject(int getDataMode, MetadataItem item)
	{
		return true;
	}

    /**
     * The first ItemData is taken as the main record: when it holds values a cancellable
     * validation request is sent, otherwise saveData runs without one.
     */
    protected void validateRemote()
    {
        ArrayList<ItemData> values = getData(4);
		ItemData main = values.get(0);
		if (main.getValues().size() > 0)
            executeRequest(new RequestValidateItem(values).setCancellable(true));
		else
			saveData();
	}

}
