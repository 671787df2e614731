/*
 * Formats a phone number on every call with one of two Utils helpers, chosen by the mobile flag;
 * emptiness and the label both depend on that formatted form.
 */
package pl.solnelix.gonetdroid.entities;

import pl.solnelix.gonetdroid.Utils;

public class PhoneNumber {
	private String areaCode;
	private String number;
	private String name;
	private boolean mobile;
	
	public PhoneNumber(String areaCode, String number, String name, boolean mobile) {
		this.areaCode = areaCode;
		this.number = number;
		this.name = name;
		this.mobile = mobile;
	}
	
	public String getNumber() {
		return mobile 
				? Utils.przygotujNumerKomorkowy(areaCode, number)
				: Utils.przygotujNumerStacjonarny(areaCode, number);
	}
	
	/**
	 * A name is appended after a space and the result trimmed; an empty name gives the number
	 * alone.
	 */
	public String getNumberWithName() {
		return Utils.isEmpty(name) ? getNumber() : (getNumber() + " " + name).trim();
	}
	
	public boolean isEmpty() {
		return Utils.isEmpty(getNumber());
	}
}
