/*
 * Maps an integer list-row layout number to a ListLayoutInfo that names the row's layout resource
 * and the view ids of its text, icon, color and progress slots. A single lazily created instance
 * builds the whole table of 31 entries, keys 0 to 30, in its private constructor. Callers only use
 * the static getListLayoutInfo, which triggers that construction on first use. An unknown number
 * is logged as an error and answered with entry 0, so a lookup never yields null.
 */
package pl.solnelix.gonetdroid.ui;

import android.util.SparseArray;

import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.R;

public class ListLayoutHelper 
{
	/**
	 * Keyed by layout number; entries are put only in the constructor and only read afterwards, by
	 * getListLayoutInfo.
	 */
	private SparseArray<ListLayoutInfo> layouts = new SparseArray<>();

	/**
	 * Layout numbers that callers pass to getListLayoutInfo; each value is also the SparseArray
	 * key its entry is stored under, so LAYOUTn selects the entry built from list_item_n.
	 */
	public static final  int LAYOUT0  = 0;
	public static final  int LAYOUT1  = 1;
	public static final  int LAYOUT2  = 2;
	public static final  int LAYOUT3  = 3;
	public static final  int LAYOUT4  = 4;
	public static final  int LAYOUT5  = 5;
	public static final  int LAYOUT6  = 6;
	public static final  int LAYOUT7  = 7;
	public static final  int LAYOUT8  = 8;
	public static final  int LAYOUT9  = 9;
	public static final  int LAYOUT10 = 10;
	public static final  int LAYOUT11 = 11;
	public static final  int LAYOUT12 = 12;
	public static final  int LAYOUT13 = 13;
	public static final  int LAYOUT14 = 14;
	public static final  int LAYOUT15 = 15;
	public static final  int LAYOUT16 = 16;
	public static final  int LAYOUT17 = 17;
	public static final  int LAYOUT18 = 18;
	public static final  int LAYOUT19 = 19;
	public static final  int LAYOUT20 = 20;
	public static final  int LAYOUT21 = 21;
	public static final  int LAYOUT22 = 22;
	public static final  int LAYOUT23 = 23;
	public static final  int LAYOUT24 = 24;
	public static final  int LAYOUT25 = 25;
	public static final  int LAYOUT26 = 26;
	public static final  int LAYOUT27 = 27;
	public static final  int LAYOUT28 = 28;
	public static final  int LAYOUT29 = 29;	
	public static final  int LAYOUT30 = 30;
	
	/**
	 * Holds the one table of layouts; it is null until the first lookup.
	 */
	private static ListLayoutHelper instance;
	
	private static ListLayoutHelper getInstance()
	{
		// The first call runs the constructor, which registers every entry; later calls return the
		// same object, so the table is built once.
		if (instance == null)
			instance = new ListLayoutHelper();
		return instance;
	}
	
	/**
	 * Returns the entry stored for layoutId, for example getListLayoutInfo(LAYOUT13) gives the
	 * list_item_13 entry with slots text0, text1 and ico0.
	 */
	public static ListLayoutInfo getListLayoutInfo(int layoutId)
	{
		ListLayoutInfo result = getInstance().layouts.get(layoutId);
		// SparseArray.get returns null for an absent key such as 31 or -1; that case is logged and
		// replaced by entry 0.
		if (result == null)
		{
			Log.logError(ListLayoutHelper.getInstance(), "Nie znaleziono layout'u o id="+layoutId);
			// The recursion stops after one step because key 0 is always put by the constructor;
			// the substitute reports getLayoutId() 0 rather than the requested number.
			result = getListLayoutInfo(0);
		}
		return result;
	}
	
	/**
	 * Within one slot type the order of calls matters: ListLayoutInfo names each slot by how many
	 * of that type were added before it, so the first addText becomes text0 and the third text2,
	 * and swapping two addText lines swaps which views receive which values. Order between types
	 * does not matter, since each type has its own map; layout 23 adds its color before its icon
	 * with the same result.
	 */
	private ListLayoutHelper()
	{
		// Reassigned before each put and always equal to the LAYOUTn constant of the same block; a
		// new entry needs both to agree, or a lookup by the constant would return an entry whose
		// getLayoutId() differs from the key.
		int index;
		
		index = 0;
		// Entry 0 is the fallback for every unknown number, so it must stay registered; it has a
		// single text slot.
		layouts.put(index, new ListLayoutInfo(LAYOUT0, R.layout.list_item_0)
			.addText(R.id.text0));
		
		index = 1;
		layouts.put(index, new ListLayoutInfo(LAYOUT1, R.layout.list_item_1)
			.addText(R.id.text0)
			.addText(R.id.text1));
		
		index = 2;
		layouts.put(index, new ListLayoutInfo(LAYOUT2, R.layout.list_item_2)
			.addText(R.id.text0)
			.addColor(R.id.color0));
		
		index = 3;
		layouts.put(index, new ListLayoutInfo(LAYOUT3, R.layout.list_item_3)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addColor(R.id.color0));
		
		index = 4;
		// This entry holds six texts and four icons, so getItemCount() returns 10.
		layouts.put(index, new ListLayoutInfo(LAYOUT4, R.layout.list_item_4)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addIco(R.id.ico0)
			.addIco(R.id.ico1)
			.addIco(R.id.ico2)
			.addIco(R.id.ico3));
		
		index = 5;
		layouts.put(index, new ListLayoutInfo(LAYOUT5, R.layout.list_item_5)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6)
			.addIco(R.id.ico0)
			.addIco(R.id.ico1)
			.addIco(R.id.ico2)
			.addIco(R.id.ico3));
		
		index = 6;
		layouts.put(index, new ListLayoutInfo(LAYOUT6, R.layout.list_item_6)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6)
			.addIco(R.id.ico0)
			.addIco(R.id.ico1)
			.addIco(R.id.ico2)
			.addIco(R.id.ico3)
			.addColor(R.id.color0)
			.addProgress(R.id.progress0));	
		
		index = 7;
		// Same slot set as layout 1; the two differ only in the layout resource they name.
		layouts.put(index, new ListLayoutInfo(LAYOUT7, R.layout.list_item_7)
			.addText(R.id.text0)
			.addText(R.id.text1));
		
		index = 8;
		layouts.put(index, new ListLayoutInfo(LAYOUT8, R.layout.list_item_8)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3));
		
		index = 9;
		layouts.put(index, new ListLayoutInfo(LAYOUT9, R.layout.list_item_9)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6));
		
		index = 10;
		layouts.put(index, new ListLayoutInfo(LAYOUT10, R.layout.list_item_10)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addIco(R.id.ico0)
			.addIco(R.id.ico1));
		
		index = 11;
		layouts.put(index, new ListLayoutInfo(LAYOUT11, R.layout.list_item_11)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addIco(R.id.ico0));
		
		index = 12;
		layouts.put(index, new ListLayoutInfo(LAYOUT12, R.layout.list_item_12)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2));
		
		index = 13;
		layouts.put(index, new ListLayoutInfo(LAYOUT13, R.layout.list_item_13)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addIco(R.id.ico0));
		
		index = 14;
		layouts.put(index, new ListLayoutInfo(LAYOUT14, R.layout.list_item_14)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addIco(R.id.ico0)
			.addIco(R.id.ico1)
			.addIco(R.id.ico2)
			.addColor(R.id.color0));
		
		index = 15;
		layouts.put(index, new ListLayoutInfo(LAYOUT15, R.layout.list_item_15)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addIco(R.id.ico0));
		
		index = 16;
		layouts.put(index, new ListLayoutInfo(LAYOUT16,R.layout.list_item_16)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6)
			.addText(R.id.text7)
			.addIco(R.id.ico0)
			.addIco(R.id.ico1));
		
		index = 17;
		layouts.put(index, new ListLayoutInfo(LAYOUT17, R.layout.list_item_17)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addIco(R.id.ico0));
		
		index = 18;
		layouts.put(index, new ListLayoutInfo(LAYOUT18, R.layout.list_item_18)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addIco(R.id.ico0));
				
		index = 19;
		// Uses all four slot types: seven texts, one icon, one color and one progress, so
		// getItemCount() returns 10.
		layouts.put(index,new ListLayoutInfo(LAYOUT19,R.layout.list_item_19)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6)
			.addIco(R.id.ico0)
			.addColor(R.id.color0)
			.addProgress(R.id.progress0));
		
		index = 20;
		layouts.put(index,new ListLayoutInfo(LAYOUT20,R.layout.list_item_20)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2));
		
		index = 21;
		layouts.put(index,new ListLayoutInfo(LAYOUT21,R.layout.list_item_21)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6));
		
		index = 22;
		layouts.put(index,new ListLayoutInfo(LAYOUT22,R.layout.list_item_22)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5));
		
		index = 23;
		layouts.put(index,new ListLayoutInfo(LAYOUT23,R.layout.list_item_23)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addColor(R.id.color0)
			.addIco(R.id.ico0));
		
		index = 24;
		// The largest mixed entry: eight texts, four icons, one color and one progress, 14 items
		// in all.
		layouts.put(index,new ListLayoutInfo(LAYOUT24,R.layout.list_item_24)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6)
			.addText(R.id.text7)
			.addIco(R.id.ico0)
			.addIco(R.id.ico1)
			.addIco(R.id.ico2)
			.addIco(R.id.ico3)
			.addColor(R.id.color0)
			.addProgress(R.id.progress0));
		
		index = 25;
		layouts.put(index,new ListLayoutInfo(LAYOUT25,R.layout.list_item_25)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6)
			.addIco(R.id.ico0));
		
		index = 26;
		// Eleven texts, so the last text key is text10, because the suffix is the count of texts
		// already added, here 10, and is not limited to one digit.
		layouts.put(index,new ListLayoutInfo(LAYOUT26,R.layout.list_item_26)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6)
			.addText(R.id.text7)
			.addText(R.id.text8)
			.addText(R.id.text9)			
			.addText(R.id.text10)
			.addIco(R.id.ico0)
			.addIco(R.id.ico1)
			.addProgress(R.id.progress0));
		
		index = 27;
		layouts.put(index,new ListLayoutInfo(LAYOUT27,R.layout.list_item_27)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6)
			.addText(R.id.text7)
			.addText(R.id.text8)
			.addIco(R.id.ico0)
			.addIco(R.id.ico1));
		
		index = 28;
		layouts.put(index,new ListLayoutInfo(LAYOUT28,R.layout.list_item_28)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addIco(R.id.ico0)
			.addIco(R.id.ico1));
		
		index = 29;
		layouts.put(index,new ListLayoutInfo(LAYOUT29,R.layout.list_item_29)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6)
			.addText(R.id.text7)
			.addText(R.id.text8)
			.addIco(R.id.ico0));		
		
		index = 30;
		// Only ten texts, keys text0 to text9; the icon, color and progress maps stay empty but
		// are not null.
		layouts.put(index,new ListLayoutInfo(LAYOUT30,R.layout.list_item_30)
			.addText(R.id.text0)
			.addText(R.id.text1)
			.addText(R.id.text2)
			.addText(R.id.text3)
			.addText(R.id.text4)
			.addText(R.id.text5)
			.addText(R.id.text6)
			.addText(R.id.text7)
			.addText(R.id.text8)
			.addText(R.id.text9));
		
	}
}
