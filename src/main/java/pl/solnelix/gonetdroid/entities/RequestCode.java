/*
 * Builds a code from the current date only, so it changes once a day at local midnight. The shared
 * Date and its fields are static, which is why the method is synchronized.
 */
package pl.solnelix.gonetdroid.entities;

import java.util.Date;

public class RequestCode {
	private static Date date;
	private static int dayOfWeek, dayOfMonth, month, year;
	
	// Builds a date-dependent code from hex-encoded combinations of the current date fields.
	public static synchronized String getCode() {
		if (date == null) 
			date = new Date();
		
		// The deprecated Date getters count years from 1900, months from 0 and weekdays from 0 for
		// Sunday, all in the default time zone.
		date.setTime(System.currentTimeMillis());
		dayOfWeek = date.getDay();
		dayOfMonth = date.getDate();
		month = date.getMonth();
		year = date.getYear();
		
		// The three hex parts are joined with no separator, so their boundaries cannot be
		// recovered from the result.
		return 
			Integer.toHexString(dayOfMonth * year + dayOfWeek * month + dayOfMonth * dayOfWeek) +
			Integer.toHexString(dayOfMonth + dayOfWeek + month + year) +
			Integer.toHexString(year - dayOfMonth - dayOfWeek - month);
	}
	
	
}
