/*
 * Process-wide map from color id to ColorItem, filled from a ResponseGetColors and read by id. The
 * single instance is created lazily. getColor and update are synchronized on the class, the same
 * lock getInstance takes, so lookups and updates do not interleave.
 */
package pl.solnelix.gonetdroid.entities;

import android.annotation.SuppressLint;

import java.util.HashMap;

import pl.solnelix.gonetdroid.responses.ResponseGetColors;

public class ColorCache {
	
	private static volatile ColorCache instance;
	
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ColorItem> items = new HashMap<Integer, ColorItem>();
	
	private ColorCache() {
	}
	
	private synchronized static ColorCache getInstance() {
		if (instance == null)
			instance = new ColorCache();
		
		return instance;
	}
	
	private static ColorItem getColorItem(int id) {
		ColorItem colorItem = getInstance().items.get(id);
		
		return colorItem;
		
	}
	
	/**
	 * An id not yet loaded gives 0.
	 */
	public synchronized static int getColor(int id) {
		ColorItem colorItem = getColorItem(id);
		return colorItem == null ? 0 : colorItem.getColor();
	}
	
	/**
	 * Only OK responses are applied. Each row is keyed by its id column, so update adds or
	 * replaces entries but never removes earlier ones.
	 */
	public synchronized static void update(ResponseGetColors response) {
		if (response.isOK()) {
			DataSet ds = response.getDataSet();
			for(ds.first(); !ds.eof(); ds.next()) {
				getInstance().items.put(
						ds.getValue("id").asInteger(), 
						new ColorItem(					
							ds.getValue("id").asInteger(),
							ds.getValue("color").asInteger(),
							ds.getValue("name").asString()
						));				
			}
		}
	}
}
