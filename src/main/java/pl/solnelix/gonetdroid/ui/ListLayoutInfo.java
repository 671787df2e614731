/*
 * Describes one list row: its layout number, the resource to inflate, and four maps from slot
 * names such as text0 or ico1 to view ids. The add methods fill the maps and return this, so an
 * entry can be built in one chained expression; the getters then hand the maps out for lookup.
 * Slots are numbered per type in the order they are added.
 */
package pl.solnelix.gonetdroid.ui;

import java.util.HashMap;
import java.util.Map;

public class ListLayoutInfo
{
	public final static String ITEM_TEXT     ="text";
	public final static String ITEM_ICO      ="ico";
	public final static String ITEM_COLOR    ="color";
	public final static String ITEM_PROGRESS ="progress";
	
	private Map<String, Integer> texts;
	private Map<String, Integer> icos;
	private Map<String, Integer> colors;
	private Map<String, Integer> progresses;
	private final int layoutId;
	private final int resLayoutId;
	private int avatarId;
	
	public ListLayoutInfo(int layoutId, int resLayoutId)
	{
		this.layoutId = layoutId;
		this.resLayoutId = resLayoutId;
		texts     = new HashMap<>();
		icos      = new HashMap<>();
		colors    = new HashMap<>();
		progresses= new HashMap<>();
	}
	
	public ListLayoutInfo addText(int id)
	{
		// The key is the prefix plus the current size, so keys run text0, text1 and on with no
		// gaps; an id added twice gets two keys.
		texts.put(ITEM_TEXT  + texts.size(),     id);
		return this;
	}	
	
	public ListLayoutInfo addIco(int id)
	{
		icos.put(ITEM_ICO   + icos.size(),      id);
		return this;
	}
	
	public ListLayoutInfo addColor(int id)
	{
		colors.put(ITEM_COLOR + colors.size(),  id);		
		return this;
	}
	
	/**
	 * The row's avatar view (initials, tapped to select in multi-select mode); 0 means none.
	 */
	public int getAvatarId()
	{
		return avatarId;
	}
	
	public ListLayoutInfo addProgress(int id)
	{
		progresses.put(ITEM_PROGRESS + progresses.size(),  id);     	
		return this;
	}
	
	/**
	 * Returns the field itself, not a copy, so changes made through it alter this entry.
	 */
	public Map<String,Integer> getTexts()
	{
		return texts;
	}
	
	public Map<String,Integer> getIcos()
	{
		return icos;
	}
	
	public Map<String,Integer> getColors()
	{
		return colors;
	}
	
	public Map<String,Integer> getProgresses()
	{
		return progresses;
	} 
	
	/**
	 * 
	 * @return Zwraca ilosc wszystkich dodanych elementow
	 */
	public int getItemCount()
	{
		return texts.size()+colors.size()+icos.size()+progresses.size();
	}


	public int getResLayoutId()
	{
		return resLayoutId;
	}
	public int getLayoutId()
	{
		return layoutId;
	} 

}
