/*
 * Collects distinct, non-empty phone numbers in insertion order, built from a JSON array or from
 * one number.
 */
package pl.solnelix.gonetdroid.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PhoneNumbers {
	private List<PhoneNumber> items;

	public PhoneNumbers() {
		items = new ArrayList<PhoneNumber>();
	}
	
	/**
	 * An entry without "number" throws JSONException and is skipped; areaCode and name fall back
	 * to empty strings and mobile to true. A null array gives an empty list.
	 */
	public PhoneNumbers(JSONArray phoneNumbers) {
		this();
		
		if (phoneNumbers != null) {
			for (int i = 0; i < phoneNumbers.length(); i++) {
				try {
					add(
						phoneNumbers.getJSONObject(i).optString("areaCode"),
						phoneNumbers.getJSONObject(i).getString("number"),
						phoneNumbers.getJSONObject(i).optString("name"),
						phoneNumbers.getJSONObject(i).optBoolean("mobile", true));
				}
				catch (JSONException e) {
				}
			}
		}
	}

	public PhoneNumbers(String areaCode, String number, String name, boolean mobile) {
		this();
		
		add(areaCode, number, name, mobile);
	}
	
	/**
	 * Duplicates are matched on the formatted number ignoring case, so the first entry wins and
	 * its name is kept.
	 */
	public void add(PhoneNumber phoneNumber) {
		if (phoneNumber.isEmpty())
			return;
		
		if (exist(phoneNumber)) 
			return;
		
		items.add(phoneNumber);
	}

	public void add(String areaCode, String number, String name, boolean mobile) {
		add(new PhoneNumber(areaCode, number, name, mobile));
	}

	private boolean exist(PhoneNumber phoneNumber) {
		boolean result = false;
		
		for (PhoneNumber item : items) {
			if (phoneNumber.isEmpty() || item.isEmpty())
				continue;
			
			if (phoneNumber.getNumber().equalsIgnoreCase(item.getNumber())) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	

	public String[] getNames() {
		String result[] = new String[items.size()];
		
		for (int i = 0; i < items.size(); i++) {
			result[i] = items.get(i).getNumberWithName();
		}
		
		return result;
	}
	
	public int count() {
		return items.size();
	}
	
	public PhoneNumber get(int i) {
		return items.get(i);
	}
}
