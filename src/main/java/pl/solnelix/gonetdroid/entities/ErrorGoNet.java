/*
 * Describes an error through a numeric code plus an optional message, field and detail. Codes from
 * CODE_FIRST upward are client-side errors with fixed texts returned by the static getMessage, and
 * any other code gives empty text. The instance getMessage joins that fixed text with the instance
 * message. toString adds a bracketed code prefix except for 999 and 1999, and showSendReport
 * decides from the code alone whether a report may be sent.
 */
package pl.solnelix.gonetdroid.entities;

import pl.solnelix.gonetdroid.Utils;

public class ErrorGoNet {
	
	public static final int BRAK_LICENCJI_WIDOKU = 321;
	public static final int BAD_KEY = 112;
	public static final int SESSION_TIMEOUT = 104;
	
	private int code = 0;
	private String message = null;
		private String field = null;
			private String detail = null;

	
	/**
	 * Lower bound used by showSendReport; it equals the first client-side code.
	 */
	public static final int CODE_FIRST = 2001;
	public static final int SERVER_RESPONSE_ERROR = 2001;
	public static final int HTTPRESPONSE_LOAD_EXCEPTION = 2002;
	public static final int HTTPRESPONSE_PARSE_EXCEPTION = 2003;
	public static final int UNKNOWN_RESPONSE_CLASS = 2004;
	public static final int NULL_REQUEST = 2005;
	public static final int GETRESPONSE_NOSUCHMETHOD = 2006;
	public static final int GETRESPONSE_NEWINSTANCE = 2007;
	public static final int GETRESPONSE_CANCELLED = 2008;
	public static final int GETRESPONSE_UNABLETOSTARTTHREAD = 2009;
	public static final int GETRESPONSE_NULLRESPONSECLASS = 2010;
	public static final int GETRESPONSE_BADRESPONSECLASS = 2011;
	public static final int NETWORK_UNAVIABLE = 2012;
	public static final int NETWORK_WIFI_UNAVIABLE = 2013;
	public static final int NETWORK_ROAMING_DISABLED = 2014;

	
	/**
	 * Returns an empty string for codes without a case, such as 104. The
	 * GETRESPONSE_BADRESPONSECLASS text contains a %s placeholder that this method returns
	 * unfilled.
	 */
	public static String getMessage(int error) {
		String result = "";
		switch (error) {
			case SERVER_RESPONSE_ERROR: {
				result = "Sewrer zwrócił błąd";
				break;
			}
			case HTTPRESPONSE_LOAD_EXCEPTION: {
				result = "W czasie pobierania danych wystąpił błąd";
				break;
			}
			case HTTPRESPONSE_PARSE_EXCEPTION: {
				result = "W czasie parsowania danych odpowiedzi z serwera wystąpił błąd";
				break;
			}
			case UNKNOWN_RESPONSE_CLASS: {
				result = "W czasie tworzenia obiektu odpowiedzi wystąpił błąd";
				break;
			}
			case NULL_REQUEST: {
				result = "W czasie tworzenia obiektu odpowiedzi wystąpił błąd - pusty obiekt żądania";
				break;
			}
			case GETRESPONSE_NOSUCHMETHOD: {
				result = "W czasie tworzenia obiektu odpowiedzi wystąpił błąd - brak PUBLICZNEGO konstruktora przyjmującego obiekt klasy Request.";
				break;
			}
			case GETRESPONSE_NEWINSTANCE: {
				result = "W czasie tworzenia obiektu odpowiedzi wystąpił błąd - nieprawidłowe użycie konstruktora";
				break;
			}
			case GETRESPONSE_CANCELLED: {
				result = "Operacja przerwana przez użytkownika";
				break;
			}
			case GETRESPONSE_UNABLETOSTARTTHREAD: {
				result = "W czasie wykonywania żądania wystąpił błąd - nie udało się uruchomić wątku żądania";
				break;
			}
			case GETRESPONSE_NULLRESPONSECLASS: {
				result = "W czasie tworzenie obiektu odpowiedzi wystąpił błąd - nieokreślona klasa odpowiedzi";
				break;
			}
			case GETRESPONSE_BADRESPONSECLASS: {
				result = "W czasie tworzenie obiektu odpowiedzi wystąpił błąd - nieprawidłowa klasa odpowiedzi %s oczekiwano potomnej do pl.solnelix.gonetdroid.responses.Response";
				break;
			}
			case NETWORK_UNAVIABLE: {
				result = "Brak dostępu do sieci. Włącz Wi-Fi lub zezwól na transmisję danych komórkowych.";
				break;
			}
			case NETWORK_WIFI_UNAVIABLE: {
				result = "Sieć Wi-Fi jest niedostępna. Włącz Wi-Fi lub użyj przycisku opcji aby włączyć transmisję danych pakietowych.";
				break;
			}
			case NETWORK_ROAMING_DISABLED: {
				result = "Transmisja danych w roamingu jest zablokowana. Włącz Wi-Fi lub użyj przycisku opcji aby odblokować roaming danych pakietowych.";
				break;
			}
		}
		return result;
	}

	/**
	 * Examples: 2002 gives false because it is excluded, 2005 and 999 give true, and 104 gives
	 * false because it lies below CODE_FIRST and is not 999.
	 */
	public static boolean showSendReport(int error){
		// nie przesylac na serwer informacji o bledzie dla pl.solnelix.gonetdroid.entities.ErrorGoNet.HTTPRESPONSE_LOAD_EXCEPTION
		return !Utils.in(error, new int[] { HTTPRESPONSE_LOAD_EXCEPTION }) && ((error == 999) || (error >= ErrorGoNet.CODE_FIRST));
	}
	
	/**
	 * Leaves code 0 and all strings null.
	 */
	public ErrorGoNet(){
	}
	
	/**
	 * Fills message, field and detail with empty strings instead of null.
	 */
	public ErrorGoNet(int code){
		this(code, "", "", "");
	}
	
	public ErrorGoNet(int code, String message){
		this(code, message, "", "");
	}

	public ErrorGoNet(int code, String message, String field, String detail){
		this.code = code;
		this.message = message;
		this.field = field;
		this.detail = detail;
	}

	public int getCode(){
		return code;
	}

	/**
	 * Example: code 104 with message "x" gives "" + " " + "x", which trims to "x". Code 2012 with
	 * a null message gives only the fixed text.
	 */
	public String getMessage(){
		return (getMessage(code) + " " + Utils.ifNull(message, "")).trim();
	}

	public String getField(){
		return field;
	}

	public String getDetail(){
		return detail;
	}

	@Override public String toString(){
		// Example: code 2005 gives "[2005] " followed by the message, while 999 and 1999 give the
		// bare message.
		return (code == 999) || (code== 1999) ? getMessage() : "[" + code + "] " + getMessage();
	}

	public void setCode(int code){
		this.code = code;
	}

	public void setMessage(String message){
		this.message = message;
	}

	public void setField(String field){
		this.field = field;
	}

	public void setDetail(String detail){
		this.detail = detail;
	}
}
