/*
 * Holds the app's shared constants as static members of nested classes grouped by subject: numeric
 * codes for messages, request codes, tables, value types, filter conditions, tasks, menus and
 * licence bits; Intent extra keys; SharedPreferences keys; and rights as code/description pairs. A
 * few groups also carry behaviour. Str.FilterValueLiterals.getDate turns a date placeholder into a
 * millisecond time relative to today, resolving many placeholders by calling itself for another
 * one. TableId looks table names up in a map it builds on first use, Licence turns a licence bit
 * mask into module names, and Pref.Server reads and writes per-slot server settings through a
 * SharedPreferences object the caller passes in. The only fields assigned after class load are
 * TableId's map and Pref.Server's demo flag, which initDemo sets and hideDemoAddress reads.
 */
package pl.solnelix.gonetdroid;

import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Every member is static and reached through the class name, so no instance is needed. The same
 * numbers recur in different groups: 3 is LIST in ActionTypes, ActivityListModes and
 * SaveUserItemActionType, and 26 is both Menu.MODULES and Menu.LIST_CRITERIA. A stored or passed
 * int therefore means something only together with the group it was taken from, and values from
 * two groups must not be compared with each other.
 */
public final class Const {
    
    public static final String REVISION = "$Rev: 1224 $";
    
    /**
     * A static final boolean initialised from a literal is a compile-time constant. javac inlines
     * it into every class that reads it and drops the body of an if (Const.DEBUG) block when it is
     * false, so a change here takes effect only in classes that are recompiled.
     */
    public static final boolean DEBUG = false;
    
    public static final String PACKAGE = "pl.solnelix.gonetdroid";
    
    /**
     * DEVEL and DEMO follow the same compile-time constant rule as DEBUG. DEMO is unrelated to
     * Pref.Server.demoServer, which is set at run time by initDemo; nothing in this file ties the
     * two flags together.
     */
    public static final boolean DEVEL = false;
    public static final boolean DEMO = false;
    
    /**
     * Message codes 1 to 10, all distinct, so a switch over them can give each code its own case;
     * zero is not among them.
     */
    public static final class Msg {
		public static final int WAITDIALOG_SHOW = 1;
		public static final int WAITDIALOG_HIDE = 2;
		public static final int RESPONSE = 3;
		public static final int REQUEST = 4;
		public static final int UPDATE_PROCESSING = 5;
		public static final int SEARCH = 6;
		public static final int BEGIN_UPLOAD = 7;
		public static final int BEGIN_DOWNLOAD = 8;
		public static final int FINISH_TRANSFER = 9;
		public static final int TEXT_CHANGED = 10;
	}
    
    /**
     * Three levels with the values 0, 1 and 2; a stored int outside that range matches none of
     * them.
     */
    public static final class Pick {
        public static final int NO = 0;
        public static final int IFEMPTY = 1;
        public static final int ALWAYS = 2;
    }

    /**
     * Distinct codes 1 to 17. DETAIL_ADD, DETAIL_VIEW and DETAIL_EDIT here are 14 to 16, while the
     * Tasks constants of the same names are 28 to 30, so a code from one group must not be matched
     * against the other.
     */
    public static final class RequestCodes {
        public static final int CHOOSE = 1;
        public static final int LIST = 2;
        public static final int ADD = 3;
        public static final int VIEW = 4;
        public static final int EDIT = 5;
        public static final int CRITERIA = 6;
        public static final int LOGIN = 7;
        public static final int ACTIVITYITEMCHOOSE = 8;
        public static final int ACTIVITYFILEBROWSER = 9;
        
        public static final int ACTIVITYPRINTOUTPARAMS = 10;
    
        public static final int USERACTION = 11;
        public static final int ACTIVITYSIGN = 12;
        public static final int ACTIVITYFOTO = 13;
        
        public static final int DETAIL_ADD = 14;
        public static final int DETAIL_VIEW = 15;
        public static final int DETAIL_EDIT = 16;
        
        public static final int PICK_FROM_GALLERY = 17;
    }

    /**
     * JSON to ERROR run in rising order from 0 to 4 without gaps; any level comparison relies on
     * that order, so a new level inserted in the middle means renumbering the ones after it.
     */
    public static final class Log {
        public static final int JSON = 0;
        public static final int DEBUG = 1;
        public static final int INFO = 2;
        public static final int WARN = 3;
        public static final int ERROR = 4;
        
        public static final String LOGREPORTURL = "https://reports.example/android/report.php";

        public static final int MAX_ENTRY_LENGTH = 1024;
    
        /**
         * DIR ends with a slash, so a file name can be appended to it directly without adding a
         * separator.
         */
        public static final String DIR = "log/";
        public static final String FILEPREFIX = "";
        public static final String FILEEXT = ".html";
        /**
         * FILEFORMAT uses SimpleDateFormat pattern letters and separates the time fields with
         * dots, unlike Str.DATETIMEFORMAT, so a name built from it contains no colon; FILEEXT is
         * added after that text to form the file name. FILECOUNT is 15.
         */
        public static final String FILEFORMAT = "yyyy.MM.dd HH.mm.ss";
        public static final int FILECOUNT = 15;
        /**
         * CRASHFILE and CRASHFILESEND are two different names; both sit beside the log files' own
         * names, which end in FILEEXT, so neither can collide with a log file.
         */
        public static final String CRASHFILE = "crash.log";
        public static final String CRASHFILESEND = "crash.send";
    }

    public static final class Str {
        public static final String OPERATOR_SOLNELIX = "Acme Office";
        
        /**
         * Both prefixes end in a space: prepending RE to a subject gives "Re: " followed by the
         * subject. A test for an existing prefix has to include that space, or trim first, to
         * match.
         */
        public static final String RE = "Re: ";
        public static final String FW = "Fw: ";
        
        /**
         * DATETIMEFORMAT is DATEFORMAT and TIMEFORMAT joined by one space, so text produced with
         * it splits at the first space into the two parts that the shorter patterns read back. HH
         * is the 0 to 23 hour, so no AM/PM marker is needed.
         */
        public static final String DATETIMEFORMAT = "yyyy.MM.dd HH:mm";
        public static final String DATEFORMAT = "yyyy.MM.dd";
        public static final String TIMEFORMAT = "HH:mm";
        /**
         * DecimalFormat patterns with a fixed number of decimals: FLOATFORMAT prints 3 as "3.00"
         * and 0.5 as "0.50", and LOCFORMAT prints six places, so 52.1 becomes "52.100000". The
         * decimal separator comes from the formatter's locale, not from the pattern.
         */
        public static final String FLOATFORMAT = "0.00";
        public static final String LOCFORMAT = "0.000000";
        /**
         * Groups the integer part in threes, so 1234567.8 prints as "1,234,567.80" followed by a
         * space and the currency suffix, which is the text of FieldValues.WALUTY_SYMBOL_PLN.
         * CURRENCYFORMATWITHOUTSYMBOL is the same pattern without that suffix. The grouping and
         * decimal characters follow the locale.
         */
        public static final String CURRENCYFORMAT = "#,###,##0.00 z\u0142";
        public static final String CURRENCYFORMATWITHOUTSYMBOL = "#,###,##0.00";
        
        /**
         * Despite its name, this holds whatever System.getProperty("line.separator") returns on
         * the running system, which need not be CR LF. CRLF2 is two separators in a row, which
         * leaves an empty line between two pieces of text.
         */
        public static final String CRLF = System.getProperty("line.separator");
        public static final String CRLF2 = CRLF + CRLF;
        
        public static final String DBOPR = "DBOPR";
        public static final String DBOPRGONET = "DBOPRGONET";
        
        public static final String DBKOLOR = "DBKOLOR";
        public static final String DBWALUTY = "DBWALUTY";
        public static final String DBKURSY = "DBKURSY";
        
        /**
         * DBSLLOOKUPPREFIX itself starts with DBLOOKUPPREFIX, so a name such as DBSLWARIANTY
         * matches both prefixes. Code that tells the two kinds apart with startsWith must test the
         * longer prefix first, or every DBSL name is taken as a plain DB one.
         */
        public static final String DBLOOKUPPREFIX = "DB";
        public static final String DBSLLOOKUPPREFIX = "DBSL";
        
        public static final String DBSLWARIANTY = "DBSL-23";
        
        public static final String UTF_8 = "UTF-8";
        
        public static final String CZY_ZAPISAC = "Czy zapisa\u0107 dane ?";
        public static final String CZY_WYSLAC = "Czy wys\u0142a\u0107 e-mail do kontrahenta ?";
        
        public static final String USERFIELD_PREFIX = "user";
        
        /**
         * A fixed ten-character mask, the same whatever the length of the text it is shown in
         * place of.
         */
        public static final String HIDDEN = "**********";
        
        /**
         * Percent-wrapped tokens that getDate resolves. Matching compares the whole token, so each
         * one needs both percent signs; DATEADD alone is a prefix, followed by its numbers.
         */
        public static final class FilterValueLiterals {
            /**
             * DATETODAY and DATENOW hold the same text, so either constant matches exactly the
             * same input.
             */
            public static final String DATETODAY = "%DATENOW%";
            public static final String DATENOW = "%DATENOW%";
            
        	public static final String DATEYESTERDAY = "%DATEYESTERDAY%";
        	public static final String DATETOMMOROW = "%DATETOMMOROW%";
        	
        	public static final String DATECWD = "%DATECWD%";
        	public static final String DATENWD = "%DATENWD%";
        	public static final String DATEPWD = "%DATEPWD%";
        	
        	public static final String DATEFDCW = "%DATEFDCW%";
        	public static final String DATEFDCWW = "%DATEFDCWW%";
        	public static final String DATEFDCM = "%DATEFDCM%";
        	public static final String DATEFDCQ = "%DATEFDCQ%";
        	public static final String DATEFDCY = "%DATEFDCY%";
        	
        	public static final String DATEFDNW = "%DATEFDNW%";
        	public static final String DATEFDNWW = "%DATEFDNWW%";
        	public static final String DATEFDNM = "%DATEFDNM%";
        	public static final String DATEFDNQ = "%DATEFDNQ%";
        	public static final String DATEFDNY = "%DATEFDNY%";
        	
        	public static final String DATEFDPW = "%DATEFDPW%";
        	public static final String DATEFDPWW = "%DATEFDPWW%";
        	public static final String DATEFDPM = "%DATEFDPM%";
        	public static final String DATEFDPQ = "%DATEFDPQ%";
        	public static final String DATEFDPY = "%DATEFDPY%";
        	
        	public static final String DATELDCW = "%DATELDCW%";
        	public static final String DATELDCWW = "%DATELDCWW%";
        	public static final String DATELDCM = "%DATELDCM%";
        	public static final String DATELDCQ = "%DATELDCQ%";
        	public static final String DATELDCY = "%DATELDCY%";
        	
        	public static final String DATELDNW = "%DATELDNW%";
        	public static final String DATELDNWW = "%DATELDNWW%";
        	public static final String DATELDNM = "%DATELDNM%";
        	public static final String DATELDNQ = "%DATELDNQ%";
        	public static final String DATELDNY = "%DATELDNY%";
        	
        	public static final String DATELDPW = "%DATELDPW%";
        	public static final String DATELDPWW = "%DATELDPWW%";
        	public static final String DATELDPM = "%DATELDPM%";
        	public static final String DATELDPQ = "%DATELDPQ%";
        	public static final String DATELDPY = "%DATELDPY%";
        	
        	/**
        	 * Has no closing percent sign because it is tested with startsWith; getDate strips
        	 * exactly its eight characters with substring(8), so changing this text means changing
        	 * that index as well.
        	 */
        	public static final String DATEADD = "%DATEADD";
        	
        	/**
        	 * getDate recognises neither of these tokens; passed to it, they fall through every
        	 * branch and get the default value from Utils.currentDate().
        	 */
        	public static final String IDOPERATOR = "%IDOPERATOR%";
        	public static final String ACTIVEMAILBOX = "%ACTIVEMAILBOX%";
        	
        	// Resolves a date filter literal to a timestamp relative to the current date
        	public static long getDate(String aValue) {
        		// Default result: any token not matched below, including a misspelt one, returns
        		// this value from Utils.currentDate(). The DATEADD branch also takes its offsets
        		// from this same value.
        		long aResult = Utils.currentDate();
        		// These deprecated Date getters return the year as years since 1900 and the month
        		// as 0 to 11, which is exactly what the deprecated Date(int, int, int) constructor
        		// used below expects, so the values are passed back without conversion. getDay is
        		// the weekday, with Sunday as 0.
        		java.util.Date aCurrentDate = new java.util.Date();
        		int aCurrentYear = aCurrentDate.getYear();
        		int aCurrentMonth = aCurrentDate.getMonth();
        		int aCurrentDay = aCurrentDate.getDay();
        		
        		// Sunday counts as the 7th day of the week
        		if (aCurrentDay == 0)
        			aCurrentDay = 7;
        			
        		// Integer division turns the 0-based month into a quarter index 0 to 3: February
        		// (1) gives 0, August (7) gives 2, December (11) gives 3. Multiplying by 3 gives
        		// back the quarter's first month, so quarter 2 yields month 6, July.
        		int aCurrentQuarter = aCurrentMonth / 3;
        		
        		// equalsIgnoreCase lets lower-case tokens such as "%datenow%" match too. Branches
        		// are tried top to bottom and the first match wins, so a token reaching a later
        		// branch has failed all earlier tests.
        		if (aValue.equalsIgnoreCase(DATENOW) || aValue.equalsIgnoreCase(DATETODAY)) {
        			aResult = Utils.currentDate();
                }
                else if (aValue.equalsIgnoreCase(DATETODAY) || aValue.equalsIgnoreCase(DATENOW)) {
        			aResult = Utils.currentDate();
                }
                else if (aValue.equalsIgnoreCase(DATETOMMOROW)) {
                    // Steps by a fixed 24-hour interval from Utils.currentDate() rather than
                    // moving by calendar day.
                    aResult = Utils.currentDate() + Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATEYESTERDAY)) {
                    aResult = Utils.currentDate() - Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATEFDCW)) {
                	// Monday of this week: with Monday as 1 up to Sunday as 7, step back (day − 1)
                	// days. Wednesday (3) steps back 2 days, and Sunday (7) steps back 6, so a
                	// Sunday belongs to the week that started the previous Monday.
                	aResult = Utils.currentDate() - ((aCurrentDay -1) * Const.Date.INTERVAL_1D);
                }
				else if (aValue.equalsIgnoreCase(DATEFDCWW)) {
                	// Saturday (6) and Sunday (7) move on to next Monday, while Monday to Friday
                	// give this week's Monday. DATELDCWW, DATEFDPWW and DATEPWD all build on this
                	// choice.
                	if (aCurrentDay > 5)
                		aResult = getDate(DATEFDNW);
                	else
                		aResult = getDate(DATEFDCW);
                }
                else if (aValue.equalsIgnoreCase(DATEFDCM)) {
                	// The deprecated constructor gives midnight, local time, on the 1st of the
                	// month. Unlike the branches that start from Utils.currentDate(), these build
                	// the result from year, month and day.
                	aResult = (new java.util.Date(aCurrentYear, aCurrentMonth, 1)).getTime();
                }
                else if (aValue.equalsIgnoreCase(DATEFDCQ)) {
                	aResult = (new java.util.Date(aCurrentYear, aCurrentQuarter * 3, 1)).getTime();
                }
                else if (aValue.equalsIgnoreCase(DATEFDCY)) {
                	aResult = (new java.util.Date(aCurrentYear, 0, 1)).getTime();
                }
                else if (aValue.equalsIgnoreCase(DATEFDNW)) {
                	
                	// Steps forward (8 − day) days: Monday (1) gives +7, Friday (5) +3 and Sunday
                	// (7) +1. Since day is 1 to 7 the step is 1 to 7 days, so the result is a
                	// later Monday and never today.
                	aResult = Utils.currentDate() +((8 - aCurrentDay) * Const.Date.INTERVAL_1D);
                }
                else if (aValue.equalsIgnoreCase(DATEFDNWW)) {
                	// From Saturday or Sunday, next Monday already starts the work week DATEFDCWW
                	// reports, so the Monday 7 days after it is returned. On weekdays the result
                	// is plain next Monday.
                	if (aCurrentDay > 5)
                		aResult = getDate(DATEFDNW) + Const.Date.INTERVAL_1D * 7;
                	else
                		aResult = getDate(DATEFDNW);
                }
                else if (aValue.equalsIgnoreCase(DATEFDNM)) {
                    // December (11) rolls over to January (0) of the next year, and every other
                    // month adds one, so the month argument passed to the constructor stays within
                    // 0 to 11.
                    if (aCurrentMonth == 11)
                    	aResult = (new java.util.Date(aCurrentYear + 1, 0, 1)).getTime();
                    else
                    	aResult = (new java.util.Date(aCurrentYear, aCurrentMonth + 1, 1)).getTime();
                }
                else if (aValue.equalsIgnoreCase(DATEFDNQ)) {
                    // Quarter 3 rolls over to January of the next year. Otherwise (q + 1) × 3 is
                    // the next quarter's first month: q = 1 gives month 6, July.
                    if (aCurrentQuarter == 3)
                    	aResult = (new java.util.Date(aCurrentYear + 1, 0, 1)).getTime();
                    else
                    	aResult = (new java.util.Date(aCurrentYear, (aCurrentQuarter + 1) * 3, 1)).getTime();
                }
                else if (aValue.equalsIgnoreCase(DATEFDNY)) {
                    aResult = (new java.util.Date(aCurrentYear + 1, 0, 1)).getTime();
                } 
                else if (aValue.equalsIgnoreCase(DATEFDPW)) {
                	
                    // Steps back (day + 6) days to the previous week's Monday: Monday (1) steps
                    // back 7, and Sunday (7) steps back 13, one week before the Monday 6 days
                    // earlier that DATEFDCW gives.
                    aResult = Utils.currentDate() - ((aCurrentDay + 6) * Const.Date.INTERVAL_1D);
                }
                else if (aValue.equalsIgnoreCase(DATEFDPWW)) {
                	// Mirrors DATEFDCWW. On a weekend that token already points at next Monday, so
                	// the previous work week is the one that began this Monday; on weekdays it is
                	// last week's Monday.
                	if (aCurrentDay > 5)
                		aResult = getDate(DATEFDCW);
                	else
                		aResult = getDate(DATEFDPW);
                }
                else if (aValue.equalsIgnoreCase(DATEFDPM)) {
                    // January (0) rolls back to December (11) of the previous year; other months
                    // subtract one.
                    if (aCurrentMonth == 0)
                    	aResult = (new java.util.Date(aCurrentYear - 1, 11, 1)).getTime();
                    else
                    	aResult = (new java.util.Date(aCurrentYear, aCurrentMonth - 1, 1)).getTime();                    
                }
                else if (aValue.equalsIgnoreCase(DATEFDPQ)) {
                    // Quarter 0 rolls back to October (month 9) of the previous year; otherwise (q
                    // − 1) × 3 is the previous quarter's first month, so q = 2 gives April (3).
                    if (aCurrentQuarter == 0)
                    	aResult = (new java.util.Date(aCurrentYear - 1, 9, 1)).getTime();
                    else
                    	aResult = (new java.util.Date(aCurrentYear, (aCurrentQuarter - 1) * 3, 1)).getTime();                    
                }
                else if (aValue.equalsIgnoreCase(DATEFDPY)) {
                	aResult = (new java.util.Date(aCurrentYear - 1, 0, 1)).getTime();                    
                }
                else if (aValue.equalsIgnoreCase(DATELDCW)) {
                	// Last days are built as the first day of the following period minus 24 hours.
                	// Here that is next Monday minus one day, which is this week's Sunday.
                	aResult = getDate(DATEFDNW) - Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATELDCWW)) {
                	// The Friday of the work week DATEFDCWW picks: its Monday plus 4 days. On a
                	// Saturday or Sunday this is therefore next week's Friday.
                	aResult = getDate(DATEFDCWW) + Const.Date.INTERVAL_1D * 4;
                }
                else if (aValue.equalsIgnoreCase(DATELDCM)) {
                	// The 1st of the next month minus a day gives this month's last day, so months
                	// of 28 to 31 days and leap years need no table. The quarter and year branches
                	// below apply the same step to DATEFDNQ and DATEFDNY.
                	aResult = getDate(DATEFDNM) - Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATELDCQ)) {
                	aResult = getDate(DATEFDNQ) - Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATELDCY)) {
                	aResult = getDate(DATEFDNY) - Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATELDNW)) {
                	// This week's Sunday plus 7 days gives next week's Sunday.
                	aResult = getDate(DATELDCW) + Const.Date.INTERVAL_1D * 7;                	
                }
                else if (aValue.equalsIgnoreCase(DATELDNWW)) {
                	// The Monday from DATEFDNWW plus 4 days, the Friday of that work week.
                	aResult = getDate(DATEFDNWW) + Const.Date.INTERVAL_1D * 4;                	
                }
                else if (aValue.equalsIgnoreCase(DATELDNM)) {
                    // The 1st of the month after next, minus a day. For November (10) and December
                    // (11) that month falls in the next year: 10 − 10 = 0 (January) and 11 − 10 =
                    // 1 (February). Otherwise it is month + 2, so September (8) gives November
                    // (10), whose 1st minus a day is the last day of October.
                    if (aCurrentMonth > 9)
                    	aResult = (new java.util.Date(aCurrentYear + 1, aCurrentMonth - 10, 1)).getTime() - Const.Date.INTERVAL_1D;
                    else
                    	aResult = (new java.util.Date(aCurrentYear, aCurrentMonth + 2, 1)).getTime() - Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATELDNQ)) {
                	// The start of the quarter after next, minus a day. For q = 2 and 3 that start
                	// is in the next year at month (q − 2) × 3: q = 2 gives January 1, so the
                	// result is December 31, and q = 3 gives April 1. For q = 0 and 1 it is this
                	// year at (q + 2) × 3, so q = 0 gives July 1 and the result is June 30.
                	if (aCurrentQuarter > 1)
                		aResult = (new java.util.Date(aCurrentYear + 1, (aCurrentQuarter - 2) * 3, 1)).getTime() - Const.Date.INTERVAL_1D;
                	else
                		aResult = (new java.util.Date(aCurrentYear, (aCurrentQuarter + 2) * 3, 1)).getTime() - Const.Date.INTERVAL_1D;                			
                }
                else if (aValue.equalsIgnoreCase(DATELDNY)) {
                    // January 1 two years ahead, minus a day, is the last day of next year.
                    aResult = (new java.util.Date(aCurrentYear + 2, 0, 1)).getTime() - Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATELDPW)) {
                	// This week's Monday minus a day is last Sunday.
                	aResult = getDate(DATEFDCW) - Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATELDPWW)) {
                	// The Monday from DATEFDPWW plus 4 days, the Friday of that work week.
                	aResult = getDate(DATEFDPWW) + Const.Date.INTERVAL_1D * 4;	
                }
                else if (aValue.equalsIgnoreCase(DATELDPM)) {
                    // Each previous-period end is the current period's first day minus 24 hours,
                    // via DATEFDCM, DATEFDCQ and DATEFDCY in turn.
                    aResult = getDate(DATEFDCM) - Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATELDPQ)) {
                	aResult = getDate(DATEFDCQ) - Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATELDPY)) {
                	aResult = getDate(DATEFDCY) - Const.Date.INTERVAL_1D;
                }
                else if (aValue.equalsIgnoreCase(DATECWD)) {
                	// Monday to Friday (1 to 5) return today; Saturday and Sunday return next
                	// Monday.
                	if (aCurrentDay < 6)
                		aResult = Utils.currentDate();
                	else
                		aResult = getDate(DATEFDNW);
                }
                else if (aValue.equalsIgnoreCase(DATENWD)) {
                	// Monday to Thursday (1 to 4) return tomorrow. Friday, Saturday and Sunday
                	// return next Monday, so Friday (5) steps forward 3 days.
                	if (aCurrentDay < 5)
                		aResult = Utils.currentDate() + Const.Date.INTERVAL_1D;
                	else
                		aResult = getDate(DATEFDNW);                		
                }
                else if (aValue.equalsIgnoreCase(DATEPWD)) {
                	// Monday goes through DATELDPWW: on a Monday DATEFDPWW is last week's Monday,
                	// and 4 days later is last Friday, 3 days back. Sunday steps back 2 days to
                	// Friday. Saturday and Tuesday to Friday step back 1 day, so Saturday also
                	// yields Friday.
                	if (aCurrentDay == 1)
                		aResult = getDate(DATELDPWW);
                	else if (aCurrentDay == 7)
                    	aResult = Utils.currentDate() - 2 * Const.Date.INTERVAL_1D;
                	else
                    	aResult = Utils.currentDate() - Const.Date.INTERVAL_1D;
                }
                else if (aValue.startsWith(DATEADD)) {
                    int aiDay = 0;
                    int aiMonth = 0;
                    int aiYear = 0;
                    
                    // Format: %DATEADD<days>D<months>M<years>Y%
                    String[] aValues = aValue.substring(8).split("[DMY%]");
                    
                    // Parts are read by position, not by the letter after them. "%DATEADD5D1M%"
                    // leaves "5D1M%", which splits into ["5", "1"] because String.split drops
                    // trailing empty strings, so days = 5 and months = 1. "%DATEADD1M%" gives
                    // ["1"] and is read as 1 day. The bare prefix leaves "", which splits into
                    // [""], and that empty part is passed to Utils.strToIntDef with the default 0.
                    if (aValues != null && aValues.length > 0) {
                    	aiDay = Utils.strToIntDef(aValues[0], 0);
                    	
                    	if (aValues.length > 1) {
                    		aiMonth = Utils.strToIntDef(aValues[1], 0);                    		
                    	}
                    	
                    	if (aValues.length > 2) {
                    		aiYear = Utils.strToIntDef(aValues[2], 0);                    		
                    	}
                    	
                    	// Days, months and years go to Utils.changeDate in that order, applied to
                    	// aResult, which still holds the value taken from Utils.currentDate() at
                    	// the start.
                    	aResult = Utils.changeDate(aResult, aiDay, aiMonth, aiYear);                    	
                    }
                }
                
        		return aResult;
        	}
        }

    }

    /**
     * Ids are fixed numbers, not positions: 95 and 101 to 109 are unassigned, and T_MAX is the
     * largest id (135), not a count. An array indexed by id needs T_MAX + 1 slots.
     */
    public static final class TableId {
        public static final int T_DOKUMENTOP = 0;
        public static final int T_DOKUMENTY = 1;
        public static final int T_DOKUMENTYBLB = 2;
        public static final int T_FAKDETAIL = 3;
        public static final int T_FAKHEAD = 4;
        public static final int T_FAKWPLATY = 5;
        public static final int T_FAXBODY = 6;
        public static final int T_FAXDETAIL = 7;
        public static final int T_FAXERROR = 8;
        public static final int T_FAXHEAD = 9;
        public static final int T_FORMPRODDETAIL = 10;
        public static final int T_GRUPYADRESATOW = 11;
        public static final int T_GRUPYETAPU = 12;
        public static final int T_GRUPYINWESTYCJI = 13;
        public static final int T_GRUPYKONTRAHENTOW = 14;
        public static final int T_GRUPYPROJEKGRKONTRAH = 15;
        public static final int T_GRUPYTOWAROWE = 16;
        public static final int T_GRUPYUZYTKOWNIKOW = 17;
        public static final int T_HISTORIA = 18;
        public static final int T_HZ = 19;
        public static final int T_HZSLOWNIK = 20;
        public static final int T_INWESTYCJA = 21;
        public static final int T_INWESTYCJAETAP = 22;
        public static final int T_KONFIGURACJA = 23;
        public static final int T_KONTAKTY = 24;
        public static final int T_KONTRAHENT = 25;
        public static final int T_KORESPONDENCJA = 26;
        /**
         * getMap registers this id under "KORESPONDENCJADZIENNIK", without the _OK at the end of
         * the constant's name; T_WIADOMOSCHEAD_OK is stored the same way, under "WIADOMOSCHEAD".
         */
        public static final int T_KORESPONDENCJADZIENNIK_OK = 27;
        public static final int T_MATDETAIL = 28;
        public static final int T_MATHEAD = 29;
        public static final int T_MODYFIKACJE = 30;
        public static final int T_NOTATKI = 31;
        public static final int T_OBDOKHEAD = 32;
        public static final int T_OPERATOR = 33;
        public static final int T_POCZTAHEAD = 34;
        public static final int T_POLADODATKOWE = 35;
        public static final int T_POWIADOMIENIA = 36;
        public static final int T_REPINFO = 37;
        public static final int T_REPZMIANY = 38;
        public static final int T_SESJE = 39;
        public static final int T_SESJELOG = 40;
        public static final int T_SLOWNIK = 41;
        public static final int T_TOWARY = 42;
        public static final int T_TYP = 43;
        public static final int T_WIADOMOSCBODY = 44;
        public static final int T_WIADOMOSCHEAD_OK = 45;
        public static final int T_ZADANIA = 46;
        public static final int T_ZADANIAOP = 47;
        public static final int T_ZALACZNIKI = 48;
        public static final int T_ZALACZNIKIBLB = 49;
        public static final int T_ZAMCARGO = 50;
        public static final int T_ZAMDETAIL = 51;
        public static final int T_ZAMHEAD = 52;
        public static final int T_ZAMMAGAZYN = 53;
        public static final int T_ZAMPRODDETAIL = 54;
        public static final int T_ZAMPRODHEAD = 55;
        public static final int T_ZAMSERIAL = 56;
        public static final int T_ZASOBY = 57;
        public static final int T_ZASOBYREZERWACJE = 58;
        public static final int T_SLOWNIKDETAIL = 59;
        public static final int T_URZADZENIA = 60;
        public static final int T_INSTALACJE = 61;
        public static final int T_URZADZENIADANE = 62;
        public static final int T_PRZEGLADY = 63;
        public static final int T_KONTRAHENCIINSTALACJE = 64;
        public static final int T_MIEJSCAINSTALACJI = 65;
        public static final int T_OPERATORZYPOWIAZANI = 66;
        public static final int T_MONITOROWANEPOLA = 67;
        public static final int T_PARAMETRY = 68;
        public static final int T_POCZTAKONF = 69;
        public static final int T_WYDRUKI = 70;
        public static final int T_WYDRUKILOG = 71;
        public static final int T_WYDRUKISEL = 72;
        public static final int T_GRUPYUPRAWNIEN = 73;
        public static final int T_TOWARYOPISY = 74;
        public static final int T_ZWHARMONOGRAMY = 75;
        public static final int T_ZWLOG = 76;
        public static final int T_ZWZADANIA = 77;
        public static final int T_ZASOBYREZERWACJEDETAIL = 78;
        public static final int T_MAGHEAD = 79;
        public static final int T_MAGDETAIL = 80;
        public static final int T_EKSPKONF = 81;
        public static final int T_EKSPHEAD = 82;
        public static final int T_EKSPDETAIL = 83;
        public static final int T_TOWARYKODY = 84;
        public static final int T_CTIKONF = 85;
        public static final int T_WALUTY = 86;
        public static final int T_KURSY = 87;
        public static final int T_KURSYWALUT = 88;
        public static final int T_KOLORY = 89;
        public static final int T_ZAMDETAILDOST = 90;
        public static final int T_QUICKSEARCH = 91;
        public static final int T_OPERATORZYPODWLADNI = 92;
        public static final int T_GRIDLAYOUT = 93;
        public static final int T_ADRESYEMAIL = 94;
        public static final int T_INWESTYCJATOWARY = 96;
        public static final int T_ZAMWPLATY = 97;
        public static final int T_TOWARYPOWIAZANE = 98;
        public static final int T_POCZTAPRZYP = 99;
        public static final int T_KONTRAHENTTOWARY = 100;
        public static final int T_PLANY = 110;
        public static final int T_PLANY_OKRESY = 111;
        public static final int T_PLANY_MNOZNIKI = 112;
        public static final int T_PLANY_WAGI = 113;
        public static final int T_PLANY_POZYCJE = 114;
        public static final int T_PLANY_OPERATORZY = 115;
        public static final int T_PLANY_KONTRAHENCI = 116;
        public static final int T_PLANY_TOWARY = 117;
        public static final int T_ZADANIAPRACE = 118;
        public static final int T_ZADANIATOWARY = 119;
        public static final int T_OPERATORZYOFERTY = 120;
        public static final int T_IMPEKSP = 121;
        public static final int T_AKCJE = 122;
        public static final int T_POLACZENIA = 123;
        public static final int T_REGULY = 124;
        public static final int T_APLIKACJE = 125;
        public static final int T_KSEFKONF = 126;
        public static final int T_KSEF = 127;
        public static final int T_AIKONF = 128;
        public static final int T_AILOG = 129;
        public static final int T_AICHATHEAD = 130;
        public static final int T_AICHATDETAIL = 131;
        public static final int T_AIAKCJE = 132;
        public static final int T_AITOOLHEAD = 133;
        public static final int T_AITOOLDETAIL = 134;
        public static final int T_AITOOLGRUPY = 135;
        
        public static final int T_MAX = 135;
        
        /**
         * Null until the first getMap call; after that it holds the one map every later call
         * returns.
         */
        private static HashMap<String, Integer> _map = null;
        
        /**
         * Keys are upper-case table names, the T_ constant's name without its prefix, each mapped
         * to that constant's id. The same map object is handed out on each call, so a put or
         * remove by a caller changes what getId returns from then on.
         */
        public static HashMap<String, Integer> getMap() {
            if (_map == null) {
                _map = new HashMap<String, Integer>();
                _map.put("DOKUMENTOP", T_DOKUMENTOP);
                _map.put("DOKUMENTY", T_DOKUMENTY);
                _map.put("DOKUMENTYBLB", T_DOKUMENTYBLB);
                _map.put("FAKDETAIL", T_FAKDETAIL);
                _map.put("FAKHEAD", T_FAKHEAD);
                _map.put("FAKWPLATY", T_FAKWPLATY);
                _map.put("FAXBODY", T_FAXBODY);
                _map.put("FAXDETAIL", T_FAXDETAIL);
                _map.put("FAXERROR", T_FAXERROR);
                _map.put("FAXHEAD", T_FAXHEAD);
                _map.put("FORMPRODDETAIL", T_FORMPRODDETAIL);
                _map.put("GRUPYADRESATOW", T_GRUPYADRESATOW);
                _map.put("GRUPYETAPU", T_GRUPYETAPU);
                _map.put("GRUPYINWESTYCJI", T_GRUPYINWESTYCJI);
                _map.put("GRUPYKONTRAHENTOW", T_GRUPYKONTRAHENTOW);
                _map.put("GRUPYPROJEKGRKONTRAH", T_GRUPYPROJEKGRKONTRAH);
                _map.put("GRUPYTOWAROWE", T_GRUPYTOWAROWE);
                _map.put("GRUPYUZYTKOWNIKOW", T_GRUPYUZYTKOWNIKOW);
                _map.put("HISTORIA", T_HISTORIA);
                _map.put("HZ", T_HZ);
                _map.put("HZSLOWNIK", T_HZSLOWNIK);
                _map.put("INWESTYCJA", T_INWESTYCJA);
                _map.put("INWESTYCJAETAP", T_INWESTYCJAETAP);
                _map.put("KONFIGURACJA", T_KONFIGURACJA);
                _map.put("KONTAKTY", T_KONTAKTY);
                _map.put("KONTRAHENT", T_KONTRAHENT);
                _map.put("KORESPONDENCJA", T_KORESPONDENCJA);
                _map.put("KORESPONDENCJADZIENNIK", T_KORESPONDENCJADZIENNIK_OK);
                _map.put("MATDETAIL", T_MATDETAIL);
                _map.put("MATHEAD", T_MATHEAD);
                _map.put("MODYFIKACJE", T_MODYFIKACJE);
                _map.put("NOTATKI", T_NOTATKI);
                _map.put("OBDOKHEAD", T_OBDOKHEAD);
                _map.put("OPERATOR", T_OPERATOR);
                _map.put("POCZTAHEAD", T_POCZTAHEAD);
                _map.put("POLADODATKOWE", T_POLADODATKOWE);
                _map.put("POWIADOMIENIA", T_POWIADOMIENIA);
                _map.put("REPINFO", T_REPINFO);
                _map.put("REPZMIANY", T_REPZMIANY);
                _map.put("SESJE", T_SESJE);
                _map.put("SESJELOG", T_SESJELOG);
                _map.put("SLOWNIK", T_SLOWNIK);
                _map.put("TOWARY", T_TOWARY);
                _map.put("TYP", T_TYP);
                _map.put("WIADOMOSCBODY", T_WIADOMOSCBODY);
                _map.put("WIADOMOSCHEAD", T_WIADOMOSCHEAD_OK);
                _map.put("ZADANIA", T_ZADANIA);
                _map.put("ZADANIAOP", T_ZADANIAOP);
                _map.put("ZALACZNIKI", T_ZALACZNIKI);
                _map.put("ZALACZNIKIBLB", T_ZALACZNIKIBLB);
                _map.put("ZAMCARGO", T_ZAMCARGO);
                _map.put("ZAMDETAIL", T_ZAMDETAIL);
                _map.put("ZAMHEAD", T_ZAMHEAD);
                _map.put("ZAMMAGAZYN", T_ZAMMAGAZYN);
                _map.put("ZAMPRODDETAIL", T_ZAMPRODDETAIL);
                _map.put("ZAMPRODHEAD", T_ZAMPRODHEAD);
                _map.put("ZAMSERIAL", T_ZAMSERIAL);
                _map.put("ZASOBY", T_ZASOBY);
                _map.put("ZASOBYREZERWACJE", T_ZASOBYREZERWACJE);
                _map.put("SLOWNIKDETAIL", T_SLOWNIKDETAIL);
                _map.put("URZADZENIA", T_URZADZENIA);
                _map.put("INSTALACJE", T_INSTALACJE);
                _map.put("URZADZENIADANE", T_URZADZENIADANE);
                _map.put("PRZEGLADY", T_PRZEGLADY);
                _map.put("KONTRAHENCIINSTALACJE", T_KONTRAHENCIINSTALACJE);
                _map.put("MIEJSCAINSTALACJI", T_MIEJSCAINSTALACJI);
                _map.put("OPERATORZYPOWIAZANI", T_OPERATORZYPOWIAZANI);
                _map.put("MONITOROWANEPOLA", T_MONITOROWANEPOLA);
                _map.put("PARAMETRY", T_PARAMETRY);
                _map.put("POCZTAKONF", T_POCZTAKONF);
                _map.put("WYDRUKI", T_WYDRUKI);
                _map.put("WYDRUKILOG", T_WYDRUKILOG);
                _map.put("WYDRUKISEL", T_WYDRUKISEL);
                _map.put("GRUPYUPRAWNIEN", T_GRUPYUPRAWNIEN);
                _map.put("TOWARYOPISY", T_TOWARYOPISY);
                _map.put("ZWHARMONOGRAMY", T_ZWHARMONOGRAMY);
                _map.put("ZWLOG", T_ZWLOG);
                _map.put("ZWZADANIA", T_ZWZADANIA);
                _map.put("ZASOBYREZERWACJEDETAIL", T_ZASOBYREZERWACJEDETAIL);
                _map.put("MAGHEAD", T_MAGHEAD);
                _map.put("MAGDETAIL", T_MAGDETAIL);
                _map.put("EKSPKONF", T_EKSPKONF);
                _map.put("EKSPHEAD", T_EKSPHEAD);
                _map.put("EKSPDETAIL", T_EKSPDETAIL);
                _map.put("TOWARYKODY", T_TOWARYKODY);
                _map.put("CTIKONF", T_CTIKONF);
                _map.put("WALUTY", T_WALUTY);
                _map.put("KURSY", T_KURSY);
                _map.put("KURSYWALUT", T_KURSYWALUT);
                _map.put("KOLORY", T_KOLORY);
                _map.put("ZAMDETAILDOST", T_ZAMDETAILDOST);
                _map.put("QUICKSEARCH", T_QUICKSEARCH);
                _map.put("OPERATORZYPODWLADNI", T_OPERATORZYPODWLADNI);
                _map.put("GRIDLAYOUT", T_GRIDLAYOUT);
                _map.put("ADRESYEMAIL", T_ADRESYEMAIL);
                _map.put("INWESTYCJATOWARY", T_INWESTYCJATOWARY);
                _map.put("ZAMWPLATY", T_ZAMWPLATY);
                _map.put("TOWARYPOWIAZANE", T_TOWARYPOWIAZANE);
                _map.put("POCZTAPRZYP", T_POCZTAPRZYP);
                _map.put("KONTRAHENTTOWARY", T_KONTRAHENTTOWARY);
                _map.put("PLANY", T_PLANY);
                _map.put("PLANY_OKRESY", T_PLANY_OKRESY);
                _map.put("PLANY_MNOZNIKI", T_PLANY_MNOZNIKI);
                _map.put("PLANY_WAGI", T_PLANY_WAGI);
                _map.put("PLANY_POZYCJE", T_PLANY_POZYCJE);
                _map.put("PLANY_OPERATORZY", T_PLANY_OPERATORZY);
                _map.put("PLANY_KONTRAHENCI", T_PLANY_KONTRAHENCI);
                _map.put("PLANY_TOWARY", T_PLANY_TOWARY);
                _map.put("ZADANIAPRACE", T_ZADANIAPRACE);
                _map.put("ZADANIATOWARY", T_ZADANIATOWARY);
                _map.put("OPERATORZYOFERTY", T_OPERATORZYOFERTY);
                _map.put("IMPEKSP", T_IMPEKSP);
                _map.put("AKCJE", T_AKCJE);
                _map.put("POLACZENIA", T_POLACZENIA);
                _map.put("REGULY", T_REGULY);
                _map.put("APLIKACJE", T_APLIKACJE);
                _map.put("KSEFKONF", T_KSEFKONF);
                _map.put("KSEF", T_KSEF);
                _map.put("AIKONF", T_AIKONF);
                _map.put("AILOG", T_AILOG);
                _map.put("AICHATHEAD", T_AICHATHEAD);
                _map.put("AICHATDETAIL", T_AICHATDETAIL);
                _map.put("AIAKCJE", T_AIAKCJE);
                _map.put("AITOOLHEAD", T_AITOOLHEAD);
                _map.put("AITOOLDETAIL", T_AITOOLDETAIL);
                _map.put("AITOOLGRUPY", T_AITOOLGRUPY);
            }
            return _map;
        }
        
        /**
         * The argument is upper-cased before lookup, so "zamhead" and "ZamHead" both give 52. An
         * argument that Utils.isEmpty reports as empty, or a name not in the map, gives -1, a
         * value no table id uses.
         */
        public static int getId(String aTable) {
            if (!Utils.isEmpty(aTable) && getMap().containsKey(aTable.toUpperCase()))
                return getMap().get(aTable.toUpperCase());
            else
                return -1;
        }
        
        /**
         * Returns a bit position 0 to 11 for twelve table ids and -1 for any other:
         * getBit(T_ZAMHEAD) is 3, getBit(T_TOWARY) is -1. The positions are distinct, so each of
         * these tables can own one bit of an int mask.
         */
        public static int getBit(int aiTableId) {
            int result = -1;
            switch (aiTableId) {
                case T_KORESPONDENCJA: result = 0; break;
                case T_ZADANIA: result = 1; break;
                case T_INWESTYCJA: result = 2; break;
                case T_ZAMHEAD: result = 3; break;
                case T_INSTALACJE: result = 4; break;
                case T_KONTAKTY: result = 5; break;
                case T_MATHEAD: result = 6; break;
                case T_ZASOBYREZERWACJE: result = 7; break;
                case T_KONTRAHENT: result = 8; break;
                case T_KORESPONDENCJADZIENNIK_OK: result = 9; break;
                case T_FAKHEAD: result = 10; break;
                case T_FAKWPLATY: result = 11; break;
            }
            return result;
        }
        
        /**
         * final fixes only the array reference; its elements can still be reassigned by any
         * caller, so users must treat it as read-only. The same holds for every public array in
         * this file.
         */
        public static final int[] PRINTOUTS = new int[] {
            T_DOKUMENTY,
            T_FAKDETAIL,
            T_FAKHEAD,
            T_GRUPYADRESATOW,
            T_GRUPYINWESTYCJI,
            T_INWESTYCJA,
            T_INWESTYCJAETAP,
            T_KONTAKTY,
            T_KONTRAHENT,
            T_KORESPONDENCJADZIENNIK_OK,
            T_MATHEAD,
            T_TOWARY,
            T_ZADANIA,
            T_ZAMHEAD,
            T_ZASOBY,
            T_ZASOBYREZERWACJE,
            T_URZADZENIA,
            T_INSTALACJE,
            T_PRZEGLADY,
            T_MIEJSCAINSTALACJI,
            T_ZASOBYREZERWACJEDETAIL,
            T_MAGHEAD
        };
    }

    /**
     * DATA, GROUPHEADER and GROUPFOOTER are 0, 1 and 2, contiguous from zero; NONE sits below them
     * at -1.
     */
    public static final class ItemViewType {
    	public static final int NONE = -1;
        public static final int DATA = 0;
        public static final int GROUPHEADER = 1;
        public static final int GROUPFOOTER = 2;
    }
    
    /**
     * Four kinds of summary, 0 to 3, without gaps.
     */
    public static final class SummaryType {
        public static final int SUM = 0;
        public static final int AVG = 1;
        public static final int MIN = 2;
        public static final int MAX = 3;
    }
    
    /**
     * UNKNOWN (0) is left out of VALUETYPES, which lists the 14 other types in value order from 1
     * to 14.
     */
    public static final class ValueTypes {
        public static final int UNKNOWN = 0;
        public static final int STRING = 1;
        public static final int INTEGER = 2;
        public static final int BOOLEAN = 3;
        public static final int DOUBLE = 4;
        public static final int CURRENCY = 5;
        public static final int DATE = 6;
        public static final int TIME = 7;
        public static final int DATETIME = 8;
        public static final int BLOB = 9;
        public static final int MEMO = 10;
        public static final int WIDESTRING = 11;
        public static final int INTEGERARRAY = 12;
        public static final int WIDEMEMO = 13;
        public static final int STRINGARRAY = 14;
        
        public static final int[] VALUETYPES = {
            STRING,
            INTEGER,
            BOOLEAN,
            DOUBLE,
            CURRENCY,
            DATE,
            TIME,
            DATETIME,
            BLOB,
            MEMO,
            WIDESTRING,
            INTEGERARRAY,
            WIDEMEMO,
            STRINGARRAY
        };
        
        /**
         * True for the four text types STRING, MEMO, WIDESTRING and WIDEMEMO. STRINGARRAY and BLOB
         * return false.
         */
        public static boolean isString(int aiValueType) {
            return aiValueType == STRING || aiValueType == WIDEMEMO || aiValueType == WIDESTRING || aiValueType == MEMO;
        }
        
        /**
         * True only for DATE, TIME and DATETIME. INTEGER and INTEGERARRAY return false even though
         * they also hold whole numbers.
         */
        public static boolean isLong(int aiValueType) {
            return aiValueType == DATE || aiValueType == TIME || aiValueType == DATETIME;
        }
        
        /**
         * Returns the constant's own name for 0 to 14. Any other value gives a Polish message with
         * the number in parentheses, so 99 yields text ending in "(99)". The case order differs
         * from value order (BOOLEAN comes before INTEGER), but each value has exactly one case.
         */
        public static String getTypeName(int aiValueType) {
    		String aResult = "";
    		switch (aiValueType) {
        		case UNKNOWN: 
        			aResult = "UNKNOWN";
    			break;
        		case STRING: 
        			aResult = "STRING";
    			break;
        		case BOOLEAN: 
        			aResult = "BOOLEAN";
    			break;
        		case INTEGER: 
        			aResult = "INTEGER";
    			break;
        		case DOUBLE: 
        			aResult = "DOUBLE";
    			break;
        		case CURRENCY: 
        			aResult = "CURRENCY";
    			break;
        		case DATE: 
        			aResult = "DATE";
    			break;
        		case TIME: 
        			aResult = "TIME";
    			break;
        		case DATETIME: 
        			aResult = "DATETIME";
    			break;
        		case BLOB: 
        			aResult = "BLOB";
    			break;
        		case MEMO: 
        			aResult = "MEMO";
    			break;
        		case WIDESTRING: 
        			aResult = "WIDESTRING";
    			break;
        		case INTEGERARRAY: 
        			aResult = "INTEGERARRAY";
    			break;
        		case WIDEMEMO: 
        			aResult = "WIDEMEMO";
    			break;
        		case STRINGARRAY: 
        			aResult = "STRINGARRAY";
    			break;
        		default: 
        			aResult = "Nieokre\u015blony typ danych (" + aiValueType + ")";
        		break;
    		}
    		return aResult;
    	}
    }
    
    /**
     * Distinct values 0 to 23; NONE (0) is the only one without a type-related prefix in its name
     * apart from DETAIL (15).
     */
    public static final class SubTypes {
        public static final int NONE = 0;
        public static final int INT_PROGRESS = 1;
        public static final int STR_ANYCASE = 2;
        public static final int STR_UPPERCASE = 3;
        public static final int STR_LOWERCASE = 4;
        public static final int DBL_PROC = 5;
        public static final int INT_BIT = 6;
        public static final int INT_COLOR = 7;
        public static final int INT_COLOR_PICKER = 8;
        public static final int STR_NUMBER = 9;
        public static final int INT_TIMER = 10;
        public static final int INT_FILESIZE = 11;
        public static final int MEMO_HTML = 12;
        public static final int BLOB_SIGNATURE = 13;
        public static final int BLOB_FOTO = 14;
        public static final int DETAIL = 15;
        public static final int DBL_LNG = 16;
        public static final int DBL_LAT = 17;
        public static final int STR_URI = 18;
        public static final int INT_SPINL = 19;
        public static final int INT_SPINR = 20;
        public static final int STR_FILENAME = 21;
        public static final int BLOB_FILE = 22;
        public static final int STR_LINK = 23;
    }
    
    /**
     * GREATER (3) is declared after LESSOREQUAL (4), but the values run 0 to 11 without gaps, and
     * CONDITION is indexed by them, as the CONDITION[EQUAL] lookups below show. So
     * CONDITION_VAL[i] == i for every i, and the two arrays line up position for position.
     */
    public static final class FilterCondition {
        public static final int SPECIAL = 0;
        public static final int EQUAL = 1;
        public static final int LESS = 2;
        public static final int LESSOREQUAL = 4;
        public static final int GREATER = 3;
        public static final int GREATEROREQUAL = 5;
        public static final int NOTEQUAL = 6;
        public static final int STARTING = 7;
        public static final int CONTAINING = 8;
        public static final int LIKE = 9;
        public static final int EMPTY = 10;
        public static final int NOTEMPTY = 11;
        
        /**
         * Index 0 belongs to SPECIAL and has an empty label.
         */
        public static final String[] CONDITION = new String[] {
            "",
            "równy",
            "mniejszy",
            "większy",
            "mniejszy lub równy",
            "większy lub równy",
            "różny",
            "zaczyna się",
            "zawiera",
            "pasuje do",
            "pusty",
            "nie pusty"
        };
        
        public static final int[] CONDITION_VAL = new int[] {
            SPECIAL,
            EQUAL,
            LESS,
            GREATER,
            LESSOREQUAL,
            GREATEROREQUAL,
            NOTEQUAL,
            STARTING,
            CONTAINING,
            LIKE,
            EMPTY,
            NOTEMPTY,
        };
        
        /**
         * Each label array pairs with the _VAL array of the same name by position:
         * CONDITION_INTEGER[2] labels CONDITION_INTEGER_VAL[2], which is GREATER. A new condition
         * has to go into both arrays at the same index, or labels and values shift apart.
         */
        public static final String[] CONDITION_BOOLEAN = new String[] {
            CONDITION[EQUAL]
        };
        
        public static final int[] CONDITION_BOOLEAN_VAL = new int[] {
            EQUAL
        };
        
        public static final String[] CONDITION_INTEGER = new String[] {
            CONDITION[EQUAL],
            CONDITION[LESS],
            CONDITION[GREATER],
            CONDITION[LESSOREQUAL],
            CONDITION[GREATEROREQUAL],
            CONDITION[NOTEQUAL]
        };
        
        public static final int[] CONDITION_INTEGER_VAL = new int[] {
            EQUAL,
            LESS,
            GREATER,
            LESSOREQUAL,
            GREATEROREQUAL,
            NOTEQUAL
        };
        
        public static final String[] CONDITION_INTEGER_LOOKUP = new String[] {
            CONDITION[EQUAL],
            CONDITION[NOTEQUAL]
        };
        
        public static final int[] CONDITION_INTEGER_LOOKUP_VAL = new int[] {
            EQUAL,
            NOTEQUAL
        };
        
        /**
         * CONDITION_DATE and CONDITION_FLOAT are the very same array objects as CONDITION_INTEGER,
         * and likewise for the _VAL arrays, so dates and floats offer the same six conditions. An
         * element written through one name shows through the others.
         */
        public static final String[] CONDITION_DATE = CONDITION_INTEGER;
        
        public static final int[] CONDITION_DATE_VAL = CONDITION_INTEGER_VAL;
        
        public static final String[] CONDITION_FLOAT = CONDITION_INTEGER;
        
        public static final int[] CONDITION_FLOAT_VAL = CONDITION_INTEGER_VAL;
        
        /**
         * Uses its own labels for STARTING, CONTAINING and LIKE instead of CONDITION's, while
         * EQUAL, NOTEQUAL, EMPTY and NOTEMPTY reuse CONDITION entries. Positions match
         * CONDITION_STRING_VAL one for one.
         */
        public static final String[] CONDITION_STRING = new String[] {
            CONDITION[EQUAL],
            CONDITION[NOTEQUAL],
            "zaczynający się",
            "zawierający",
            "jak",
            CONDITION[EMPTY],
            CONDITION[NOTEMPTY]
        };
        
        public static final int[] CONDITION_STRING_VAL = new int[] {
            EQUAL,
            NOTEQUAL,
            STARTING,
            CONTAINING,
            LIKE,
            EMPTY,
            NOTEMPTY
        };
        
        /**
         * MEMO fields share the string arrays themselves, not copies, so they offer the same seven
         * conditions.
         */
        public static final String[] CONDITION_MEMO = CONDITION_STRING;
        
        public static final int[] CONDITION_MEMO_VAL = CONDITION_STRING_VAL;
      
    }
    
    /**
     * Each right is a two-element array: index 0 holds the code, a letter prefix followed by a
     * number, and index 1 the description text. The codes in this class are all distinct, so a
     * right can be identified by index 0 alone.
     */
    public static final class Rights {
        public static final String[] UPR_TOWARY_POPRAWA_MAX_RABAT = new String[] { "m21", "Edycja pola maksymalny rabat" };
        public static final String[] UPR_TOWARY_POPRAWA_ILOSC = new String[] { "m20", "Poprawa pola ilość" };
        public static final String[] UPR_TOWARY_INFO_CENA_ZAKUPU = new String[] { "m18", "Dostęp do informacji o cenie zakupu" };
        public static final String[] UPR_TOWARY_POWIAZANE = new String[] { "m22", "Dostęp do informacji o towarach powiązanych" };
        public static final String[] UPR_TOWARY_POWIAZANE_DODAWANIE = new String[] { "m23", "Dodawanie towarów powiązanych" };
        public static final String[] UPR_TOWARY_POWIAZANE_USUWANIE = new String[] { "m24", "Usuwanie towarów powiązanych" };
        public static final String[] UPR_TOWARY_POWIAZANE_MODYFIKACJA = new String[] { "m25", "Modyfikacja towarów powiązanych" };
        
        public static final String[] UPR_PROJEKTY_DODAWANIE_PROJEKTOW = new String[] { "p0", "Dodawanie projektów" };
        public static final String[] UPR_PROJEKTY_DODAWANIE_ETAPOW = new String[] { "p1", "Dodawanie etapów projektowych" };
        public static final String[] UPR_PROJEKTY_DOSTEP_DO_WARTOSCI_PROJEKTU_ETAPU = new String[] { "p13", "Dostęp do danych dotyczących wartości projektu/etapu" };
        public static final String[] UPR_PROJEKTY_USUWANIE_ETAPOW = new String[] { "p16", "Usuwanie etapów projektu" };
        public static final String[] UPR_PROJEKTY_USUWANIE = new String[] { "p17", "Usuwanie projektów" };
        
        public static final String[] UPR_SERWIS_INSTALACJE_REJESTR = new String[] { "se1", "Rejestr instalacji" };
        public static final String[] UPR_SERWIS_INSTALACJE_NOWA = new String[] { "se2", "Dodawanie nowej instalacji" };
        public static final String[] UPR_SERWIS_INSTALACJE_EDYCJA = new String[] { "se3", "Edycja danych instalacji" };
        public static final String[] UPR_SERWIS_INSTALACJE_PODGLAD = new String[] { "se4", "Podgląd danych instalacji" };
        public static final String[] UPR_SERWIS_INSTALACJE_USUWANIE = new String[] { "se15", "Usuwanie instalacji" };
        
        public static final String[] UPR_SERWIS_URZADZENIA_REJESTR = new String[] { "se5", "Rejestr urządzeń" };
        public static final String[] UPR_SERWIS_URZADZENIA_NOWA = new String[] { "se6", "Dodawanie nowego urządzenia" };
        public static final String[] UPR_SERWIS_URZADZENIA_EDYCJA = new String[] { "se7", "Edycja danych urządzenia" };
        public static final String[] UPR_SERWIS_URZADZENIA_PODGLAD = new String[] { "se8", "Podgląd danych urządzenia" };
        public static final String[] UPR_SERWIS_URZADZENIA_NOWE_DANE = new String[] { "se9", "Wprowadzanie nowych danych urządzenia" };
        public static final String[] UPR_SERWIS_URZADZENIA_USUWANIE = new String[] { "se16", "Usuwanie urządzenia" };
        public static final String[] UPR_SERWIS_URZADZENIA_ZMIANA_INSTALACJI = new String[] { "se19", "Zmiana instalacji przypisanej do urządzenia" };
        public static final String[] UPR_SERWIS_ZMIANA_W_ZADANIU = new String[] { "se22", "Zmiana instalacji i urządzenia w zadaniu" };
        
        public static final String[] UPR_SERWIS_PRZEGLADY_REJESTR = new String[] { "se10", "Rejestr serwisów" };
        public static final String[] UPR_SERWIS_PRZEGLADY_NOWA = new String[] { "se11", "Dodawanie nowego serwisu" };
        public static final String[] UPR_SERWIS_PRZEGLADY_EDYCJA = new String[] { "se12", "Edycja serwisu" };
        public static final String[] UPR_SERWIS_PRZEGLADY_PODGLAD = new String[] { "se13", "Podgląd serwisu" };
        public static final String[] UPR_SERWIS_PRZEGLADY_USUWANIE = new String[] { "se17", "Usuwanie serwisu" };
        public static final String[] UPR_SERWIS_PRZEGLAD_OKRESOWY = new String[] { "se20", "Możliwość wprowadzenia serwisu \"przegląd okresowy\"'" };
        
        public static final String[] UPR_PROJEKTY_TOWARY_DODWANIE = new String[] { "p19", "Wiązanie produktów z projektem" };
        public static final String[] UPR_PROJEKTY_TOWARY_USUWANIE = new String[] { "p20", "Usuwanie produktów z projektu" };
        public static final String[] UPR_PROJEKTY_TOWARY_PRZEGLADANIE = new String[] { "p21", "Dostęp do informacji o produktach powiązanych)" };
        
        public static final String[] UPR_KONTRAHENCI_TOWARY_DODWANIE = new String[] { "k22", "Wiązanie produktów z kontrahentem" };
        public static final String[] UPR_KONTRAHENCI_TOWARY_USUWANIE = new String[] { "k23", "Usuwanie produktów z kontrahenta" };
        public static final String[] UPR_KONTRAHENCI_TOWARY_PRZEGLADANIE = new String[] { "k24", "Dostęp do informacji o produktach powiązanych (kartoteka kontrahenta)" };
        
        public static final String[] UPR_KONTRAHENCI_POWIAZANI_DODAWANIE = new String[] { "k28", "Dodawanie kontrahentów powiązanych" };
        public static final String[] UPR_KONTRAHENCI_POWIAZANI_USUWANIE = new String[] { "k29", "Usuwanie kontrahentów powiązanych" };
        public static final String[] UPR_KONTRAHENCI_POWIAZANI_PRZEGLADANIE = new String[] { "k30", "Dostęp do informacji o kontrahentach powiązanych (kartoteka kontrahenta)" };
        
        public static final String[] UPR_DOKUMENTY_DODAWANIE = new String[] { "q0", "Dodawanie dokumentów" };
        public static final String[] UPR_DOKUMENTY_DOSTEP_DO_WSZYSTKICH = new String[] { "q1", "Dostęp do wszystkich dokumentów" };
        public static final String[] UPR_DOKUMENTY_POPRAWA_KAZDEGO_DOKUMENTU = new String[] { "q2", "Poprawa każdego dokumentu" };
        public static final String[] UPR_DOKUMENTY_POPRAWA_DOKUMENTU = new String[] { "q5", "Poprawa dokumentu" };
        public static final String[] UPR_DOKUMENTY_NOWE_WERSJE_DOKUMENTU = new String[] { "q6", "Nowe wersje dokumentu" };
        public static final String[] UPR_DOKUMENTY_USUWANIE_WSZYSTKICH_DOKUMENTOW = new String[] { "q7", "Usuwanie wszystkich dokumentów" };
        public static final String[] UPR_DOKUMENTY_USUWANIE_DOKUMENTU = new String[] { "q8", "Usuwanie dokumentów" };
        
        public static final String[] UPR_PLANY_REJESTR = new String[] { "pl0", "Dostęp do rejestru planów" };
        public static final String[] UPR_PLANY_DOSTEP_DO_WSZYSTKICH = new String[] { "pl1", "Dostęp do wszystkich planów" };
        public static final String[] UPR_PLANY_DOSTEP_DO_PODWLADNYCH = new String[] { "pl7", "Dostęp do planów swoich podwładnych" };
        public static final String[] UPR_PLANY_DODAWANIE = new String[] { "pl2", "Dodawanie planów" };
        public static final String[] UPR_PLANY_EDYCJA = new String[] { "pl3", "Edycja planów (warunków, mnożników, kontrahentów, towarów)" };
        public static final String[] UPR_PLANY_USUWANIE = new String[] { "pl4", "Usuwanie planów" };
        public static final String[] UPR_PLANY_EKSPORT = new String[] { "pl5", "Eksport planów" };
        public static final String[] UPR_PLANY_KONFIGURACJA = new String[] { "pl6", "Konfiguracja planów (wskaźniki, mnożniki podstawowe, okresy)" };
        
        public static final String[] UPR_ZADANIAPRACE_REJESTR_PRAC = new String[] { "zp1", "Dostęp do informacji o zarejestrowanych pracach w zadaniu" };
        public static final String[] UPR_ZADANIAPRACE_DOSTEP_DO_WSZYSTKICH = new String[] { "zp2", "Dostęp do wszystkich zarejestrowanych prac" };
        public static final String[] UPR_ZADANIAPRACE_DODAWANIE = new String[] { "zp3", "Dodawanie prac do zadania" };
        public static final String[] UPR_ZADANIAPRACE_DODAWANIE_DLA_WSZYSTKICH = new String[] { "zp4", "Dodawanie prac do zadania dla wszystkich" };
        public static final String[] UPR_ZADANIAPRACE_EDYCJA = new String[] { "zp5", "Edycja zarejestrowanych prac" };
        public static final String[] UPR_ZADANIAPRACE_EDYCJA_DLA_WSZYSTKICH = new String[] { "zp6", "Edycja zarejestrowanych prac dla wszystkich" };
        public static final String[] UPR_ZADANIAPRACE_USUWANIE = new String[] { "zp7", "Usuwanie zarejestrowanych prac" };
        public static final String[] UPR_ZADANIAPRACE_USUWANIE_DLA_WSZYSTKICH = new String[] { "zp8", "Usuwanie zarejestrowanych prac dla wszystkich" };
        public static final String[] UPR_ZADANIAPRACE_ROZLICZANIE = new String[] { "zp9", "Edycja pola Rozliczono" };
        public static final String[] UPR_ZADANIAPRACE_DOSTEP_DO_STAWKI = new String[] { "zp10", "Dostęp do informacji o stawce" };
        public static final String[] UPR_ZADANIAPRACE_DOSTEP_DO_KOSZTU_ZYSKU = new String[] { "zp11", "Dostęp do informacji o cenie zakupu i zysku" };

        public static final String[] UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR = new String[] { "f11", "Dostęp do rejestru faktur" };
        public static final String[] UPR_FAKTURY_DOSTEP_REJESTRU_WPLAT = new String[] { "f8", "Dostęp do rejestru wpłat" };
        public static final String[] UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR_SZCZEGOLY = new String[] { "f12", "Dostęp do rejestru faktur szczegóły" };
        
        public static final String[] UPR_ZALACZNIKI_EDYCJA_OPISU_UWAG = new String[] { "a41", "Edycja opisu i uwag załączników" };
        public static final String[] UPR_ADMINISTRACJA_WSZYSTKIE_ZALACZNIKI_RZ = new String[] { "a5", "Dostęp do wszystkich załączników - Rejestr załączników" };
        public static final String[] UPR_ADMINISTRACJA_USUN_PRZYWROC_SLOWNIK = new String[] { "a9", "Usuwanie przywracanie zmiennych słownikowych" };
        
        
        public static final String[] UPR_ZADANIATOWARY_REJESTR = new String[] { "zt1", "Dostęp do informacji o towarach powiązanych" };
        public static final String[] UPR_ZADANIATOWARY_DODAWANIE = new String[] { "zt2", "Wiązanie towarów z zadaniem" };
        public static final String[] UPR_ZADANIATOWARY_EDYCJA = new String[] { "zt3", "Edycja towarów powiązanych" };
        public static final String[] UPR_ZADANIATOWARY_USUWANIE = new String[] { "zt4", "Usuwanie towarów powiązanych" };
        public static final String[] UPR_ZADANIATOWARY_DOSTEP_DO_KOSZTU_ZYSKU = new String[] { "zt5", "Dostęp do informacji o cenie zakupu i zysku" };
        
        public static final String[] UPR_ZAMOWIENIA_REJESTR = new String[] { "z33", "Dostęp do rejestru zamówień" };
        public static final String[] UPR_ZAMOWIENIA_SZCZEGOLY_REJESTR = new String[] { "z34", "Dostęp do rejestru zamówień szczegóły" };
        public static final String[] UPR_ZAMOWIENIA_DODAWANIE = new String[] { "z0", "Dodawanie zamówień/ofert" };
        public static final String[] UPR_ZAMOWIENIA_POPRAWA_ZAMOWIENIA = new String[] { "z2", "Poprawa zamówienia" };
        public static final String[] UPR_ZAMOWIENIA_POPRAWA_WSZYSTKICH_ZAMOWIEN = new String[] { "z3", "Poprawa wszystkich zamówień" };
        public static final String[] UPR_ZAMOWIENIA_DO_WSZYSTKICH_KONTRAHENTOW = new String[] { "z4", "Zamówienia związane ze wszystkimi kontrahentami" };
        public static final String[] UPR_ZAMOWIENIA_DO_WSZYSTKICH_ETAPOW = new String[] { "z5", "Zamówienia związane ze wszystkimi etapami" };
        public static final String[] UPR_ZAMOWIENIA_EXPORT_REJESTR = new String[] { "z6", "Eksport rejestr zamówień" };
        public static final String[] UPR_ZAMOWIENIA_SZCZEGOLY_EKSPORT_REJESTR = new String[] { "z7", "Zamówienia związane ze wszystkimi etapami" };
        public static final String[] UPR_ZAMOWIENIA_AKCEPTACJA = new String[] { "z8", "Zmiana statusu - akceptacja zamówienia" };
        public static final String[] UPR_ZAMOWIENIA_REALIZACJA_ODBIOR = new String[] { "z9", "Zmiana stanu - Rozpoczęcie realizacji / Do odbioru zamówienia" };
        public static final String[] UPR_ZAMOWIENIA_ANULOWANIE_WSTRZYMANIE = new String[] { "z10", "Zmiana statusu - Anulowanie / Wstrzymane / Wznowienie zamówienia" };
        public static final String[] UPR_ZAMOWIENIA_DOSTEP_DO_WSZYSTKICH_RZ = new String[] { "z1", "Dostęp do wszystkich zamówień - Rejestry zamówień" };
        public static final String[] UPR_ZAMOWIENIA_DOSTEP_DO_POWIAZANYCH_RZ = new String[] { "z14", "Dostęp do zamówień powiązanych - Rejestry zamówień" };
        public static final String[] UPR_ZAMOWIENIA_DOSTEP_DO_WSZYSTKICH_KK = new String[] { "z15", "Dostęp do wszystkich zamówień - Kartoteka kontrahenta" };
        public static final String[] UPR_ZAMOWIENIA_DOSTEP_DO_POWIAZANYCH_KK = new String[] { "z16", "Dostęp do zamówień powiązanych - Kartoteka kontrahenta" };
        public static final String[] UPR_ZAMOWIENIA_DOSTEP_DO_WSZYSTKICH_KP = new String[] { "z17", "Dostęp do wszystkich zamówień - Kartoteka projektu" };
        public static final String[] UPR_ZAMOWIENIA_DOSTEP_DO_POWIAZANYCH_KP = new String[] { "z18", "Dostęp do zamówień powiązanych - Kartoteka projektu" };
        public static final String[] UPR_ZAMOWIENIA_ZMIANA_KONTRAHENTA_OFERTY = new String[] { "z19", "Zmiana kontrahenta na ofercie" };
        public static final String[] UPR_ZAMOWIENIA_POPRAWA_W_BAZACH_ZDALNYCH = new String[] { "z21", "Poprawa zamówień utworzonych w innych bazach" };
        public static final String[] UPR_ZAMOWIENIA_POPRAWA_GR_MANAGER = new String[] { "z23", "Poprawa zamówień dla grupy uprawnionych" };
        public static final String[] UPR_ZAMOWIENIA_INFO_ZYSK = new String[] { "z24", "Dostęp do informacji o cenie zakupu, marży i zysku" };
        public static final String[] UPR_ZAMOWIENIA_SPRZEDAZ_PONIZEJ_CENY_ZAKUPU = new String[] { "z25", "Sprzedaż poniżej ceny zakupu" };
        public static final String[] UPR_ZAMOWIENIA_ZMIANA_CENY_ZAKUPU = new String[] { "z26", "Zmiana ceny zakupu towaru na zamówieniu" };
        public static final String[] UPR_ZAMOWIENIA_ZMIANA_NAZWY_TOWARU = new String[] { "z27", "Zmiana nazwy towaru na zamówieniu" };
        public static final String[] UPR_ZAMOWIENIA_CZESCIOWA_REALIZACJA = new String[] { "z13", "Częściowa realizacja zamówień" };
        public static final String[] UPR_ZAMOWIENIA_ZMIANA_GRUPY_CENOWEJ = new String[] { "z28", "Możliwość zmiany grupy cenowej na zamówieniu" };
        public static final String[] UPR_ZAMOWIENIA_ZMIANA_CENY_WYJSCIOWEJ = new String[] { "z29", "Możliwość zmiany ceny wyjściowej" };
        public static final String[] UPR_ZAMOWIENIA_SPRZEDAZ_PONIZEJ_MAX_RABATU = new String[] { "z22", "Sprzedaż poniżej maksymalnego rabatu" };
        
        public static final String[] UPR_KONTRAHENCI_MONIT_FAKTURY_ZALEGLOSCI = new String[] { "k21", "Monit o zaległościach" };

        public static final String[] UPR_ZASOBY_DODAWANIE_REZERWACJI = new String[] { "zas2", "Dodawanie rezerwacji zasobów" };
        public static final String[] UPR_ZASOBY_DOSTEP_DO_REJESTROW = new String[] { "zas0", "Dostęp do rejestru zasobów i rezerwacji" };
        public static final String[] UPR_ZASOBY_REZERWACJE_STATUS_NIEZATWIERDZONA = new String[] { "zas7", "Zmiana statusu rezerwacji na 'nie zatwierdzona'" };
        public static final String[] UPR_ZASOBY_REZERWACJE_STATUS_ZATWIERDZONA = new String[] { "zas8", "Zmiana statusu rezerwacji na 'zatwierdzona'" };
        public static final String[] UPR_ZASOBY_REZERWACJE_STATUS_ANULOWANA = new String[] { "zas9", "Zmiana statusu rezerwacji na 'anulowana'" };
        public static final String[] UPR_ZASOBY_DOSTEP_DO_WSZYSTKICH = new String[] { "zas13", "Dostęp do wszystkich zasobów" };
        public static final String[] UPR_ZASOBY_DOSTEP_DO_PODWLADNYCH = new String[] { "zas14", "Dostęp do zasobów podwładnych" };
        public static final String[] UPR_ZASOBY_REZERWACJE_DOSTEP_DO_WSZYSTKICH = new String[] { "zas15", "Dostęp do wszystkich rezerwacji zasobów" };
        public static final String[] UPR_ZASOBY_REZERWACJE_DOSTEP_DO_PODWLADNYCH = new String[] { "zas16", "Dostęp do rezerwacji zasobów podwładnych" };
        public static final String[] UPR_ZASOBY_EDYCJA_REZERWACJI = new String[] { "zas19", "Edycja rezerwacji zasobów" };

        public static final String[] UPR_KONTAKTY_POPRAWA_DOWOLNEJ_OSOBY_KONTAKTOWEJ = new String[] { "k7", "Poprawa danych dowolnej osoby kontaktowej" };
        public static final String[] UPR_KONTAKTY_POPRAWA_OSOBY_KONTAKTOWEJ = new String[] { "k25", "Poprawa danych osób kontaktowych" };
        public static final String[] UPR_KONTAKTY_USUWANIE = new String[] { "k11", "Usuwanie osób kontaktowych" };
        public static final String[] UPR_KONTAKTY_PODGLAD_HASLA = new String[] { "k13", "Podgląd hasła www osoby kontaktowej" };
        public static final String[] UPR_KONTAKTY_NADAWANIE_HASLA = new String[] { "k14", "Nadawanie i poprawa loginu i hasła www osoby kontaktowej" };

        public static final String[] UPR_KONTRAHENCI_USUWANIE = new String[] { "k10", "Usuwanie kontrahentów" };
        public static final String[] UPR_KONTRAHENCI_ZMIANA_STATUSU = new String[] { "k12", "Zmiana statusu kontrahenta" };
        public static final String[] UPR_KONTRAHENCI_ZMIANA_PROWADZACEGO = new String[] { "k16", "Zmiana prowadzącego kontrahenta" };
        public static final String[] UPR_KONTRAHENCI_ZMIANA_UPRAWNIENI = new String[] { "k17", "Zmiana grupy osób uprawnionych do danych kontrahenta" };
        public static final String[] UPR_KONTRAHENCI_ZMIANA_GRUPY_CENOWEJ = new String[] { "k19", "Możliwość zmiany grupy cenowej kontrahenta" };

        public static final String[] UPR_ZADANIA_DODAWANIE = new String[] { "d0", "Dodawanie zadań" };
        public static final String[] UPR_ZADANIA_POPRAWA_ZAKONCZONYCH = new String[] { "d7", "Poprawa kontrahenta, wartości, etapu w zakończonych zadaniach" };
        public static final String[] UPR_ZADANIA_CEDOWANIE_ZADANIA = new String[] { "d8", "Możliwość cedowania zadania" };
        public static final String[] UPR_ZADANIA_ZMIANA_WARTOSCI = new String[] { "d9", "Możliwość zmiany wartości zadania" };
        public static final String[] UPR_ZADANIA_USUWANIE_ZADAN = new String[] { "d10", "Usuwanie zadań" };
        public static final String[] UPR_ZADANIA_USUWANIE_WSZYSTKICH_ZADAN = new String[] { "d11", "Usuwanie wszystkich zadań" };
        public static final String[] UPR_ZADANIA_ZAKANCZANIE = new String[] { "d20", "Zakańczanie zadań" };
        public static final String[] UPR_ZADANIA_ZAKANCZANIE_WSZYSTKICH_ZADAN = new String[] { "d21", "Zakańczanie wszystkich zadań" };
        
        public static final String[] UPR_KORESPONDENCJA_DODAWANIE = new String[] { "l0", "Dodawanie korespondencji" };
        public static final String[] UPR_KORESPONDENCJA_USUWANIE = new String[] { "l10", "Usuwanie korespondencji" };
        public static final String[] UPR_KORESPONDENCJA_USUWANIE_Z_SERWERA = new String[] { "l12", "Usuwanie wiadomości z serwera pocztowego" };
        
    }
    
    /**
     * Constants sharing a name stem form one group of stored values. A String[] with the same stem
     * holds that group's labels, indexed by those values.
     */
    public static final class FieldValues {
        public static final int ZADANIA_COILEDNI_TYDZIEN = 0;
        public static final int ZADANIA_COILEDNI_DWA_TYGODNIE = 1;
        public static final int ZADANIA_COILEDNI_MIESIAC = 2;
        public static final int ZADANIA_COILEDNI_KWARTAL = 3;
        public static final int ZADANIA_COILEDNI_POL_ROKU = 4;
        public static final int ZADANIA_COILEDNI_ROK = 5;
        public static final int ZADANIA_COILEDNI_DZIEN = 6;
        public static final int ZADANIA_COILEDNI_PODANE = 7;

        public static final int ZADANIA_STATUS_NIEROZPOCZETE = 0;
        public static final int ZADANIA_STATUS_WYKONYWANE = 1;
        public static final int ZADANIA_STATUS_ZAKONCZONE = 2;
        public static final int ZADANIA_STATUS_ODLOZONE = 3;

        public static final int ZADANIA_TYPCYKLZADANIA_FAKTYCZNE_ZAKONCZENIE = 0;
        public static final int ZADANIA_TYPCYKLZADANIA_DATA_ROZPOCZECIA = 1;

        public static final int ZASOBYREZERWACJE_STATUS_NIEZATWIERDZONA = 0;
        public static final int ZASOBYREZERWACJE_STATUS_ZATWIERDZONA = 1;
        public static final int ZASOBYREZERWACJE_STATUS_ANULOWANA = 2;
        
        /**
         * Indexed by the ZASOBYREZERWACJE_STATUS_ values 0 to 2, so
         * ZASOBYREZERWACJE_STATUS[ZASOBYREZERWACJE_STATUS_ANULOWANA] is the third label. A stored
         * value outside 0 to 2 throws ArrayIndexOutOfBoundsException when it is looked up.
         */
        public static final String[] ZASOBYREZERWACJE_STATUS = new String[] {
        	"nie zatwierdzona",
        	"zatwierdzona",
        	"anulowana"
        };

        public static final int KORESPONDENCJADZIENNIK_IDTYPU_WYCHODZACA = 0;
        public static final int KORESPONDENCJADZIENNIK_IDTYPU_PRZYCHODZACA = 1;
        
        public static final int KORESPONDENCJADZIENNIK_EMAILTRYB_ODPOWIEDZ = 2;
        public static final int KORESPONDENCJADZIENNIK_EMAILTRYB_PRZESLIJ = 4;
        
        public static final int KORESPONDENCJA_IDTYPU_WYCHODZACA = 0;
        public static final int KORESPONDENCJA_IDTYPU_PRZYCHODZACA = 1;
        
        public static final int KORESPONDENCJA_IDTYPAKCJI_TELEFON = 0;
        public static final int KORESPONDENCJA_IDTYPAKCJI_LIST = 1;
        public static final int KORESPONDENCJA_IDTYPAKCJI_EMAIL = 2;
        public static final int KORESPONDENCJA_IDTYPAKCJI_FAKS = 3;
        public static final int KORESPONDENCJA_IDTYPAKCJI_SPOTKANIE = 4;
        public static final int KORESPONDENCJA_IDTYPAKCJI_SMS = 5;
        public static final int KORESPONDENCJA_IDTYPAKCJI_KOMUNIKATOR = 6;
        
        public static final int SLOWNIK_INFOINTEGER_PRZEGLAD_OKRESOWY = 0;

        /**
         * This pair starts at 1, not 0, unlike most groups here.
         */
        public static final int ZAMHEAD_IDTYPU_OD_ODBIORCY = 1;
        public static final int ZAMHEAD_IDTYPU_DO_DOSTAWCY = 2;
        
        public static final int ZAMHEAD_STATUS_OFERTA = 0;
        public static final int ZAMHEAD_STATUS_ZAAKCEPTOPWANE = 1;
        public static final int ZAMHEAD_STATUS_ANULOWANE = 2;
        public static final int ZAMHEAD_STATUS_WSTRZYMANE = 3;

        public static final int ZAMHEAD_STAN_PRZYJETE = 0;
        public static final int ZAMHEAD_STAN_REALIZOWANE = 1;
        public static final int ZAMHEAD_STAN_ZREALIZ_DO_ODB = 2;
        public static final int ZAMHEAD_STAN_DO_WYJASNIENIA = 3;
        public static final int ZAMHEAD_STAN_ZAMKNIETE = 4;
        
        /**
         * Indexed by the ZAMHEAD_STATUS_ values 0 to 3; ZAMHEAD_STAN below is indexed by the
         * ZAMHEAD_STAN_ values 0 to 4 in the same way.
         */
        public static final String[] ZAMHEAD_STATUS = new String[] {
        	"oferta",
        	"zaakceptowane",
        	"anulowane",
        	"wstrzymane"
        };

        public static final String[] ZAMHEAD_STAN = new String[] {
        	"przyjęte",
        	"realizowane",
        	"zrealizowane",
        	"do wyjaśnienia",
        	"zamknięte"
        };

        public static final int POCZTAHEAD_STATUS_NIEROZPOZNANA = 0;
        public static final int POCZTAHEAD_STATUS_ROZPOZNANA = 1;
        public static final int POCZTAHEAD_STATUS_WIELE = 2;

        public static final int ZAMHEAD_IDTRANSPORTU_ODBOR_WLASNY = 0;
        public static final int ZAMHEAD_IDTRANSPORTU_NASZ_TRANSPORT = 1;
        public static final int ZAMHEAD_IDTRANSPORTU_FIRMA_SPEDYC = 2;
        public static final int ZAMHEAD_IDTRANSPORTU_INNY = 3;

        public static final int ZALACZNIKI_TYPZALACZNIKA_BAZAGONET = 0;
        public static final int ZALACZNIKI_TYPZALACZNIKA_LINK = 1;
        public static final int ZALACZNIKI_TYPZALACZNIKA_DOKUMENTGONET = 2;
        public static final int ZALACZNIKI_TYPZALACZNIKA_FRAGMENT = 3;

        /**
         * Lists the four attachment types 0 to 3 in value order.
         */
        public static final int[] ZALACZNIKI_TYPZALACZNIKA_ALL = new int[] {
            ZALACZNIKI_TYPZALACZNIKA_BAZAGONET,
            ZALACZNIKI_TYPZALACZNIKA_LINK,
            ZALACZNIKI_TYPZALACZNIKA_DOKUMENTGONET,
            ZALACZNIKI_TYPZALACZNIKA_FRAGMENT
        };
        
        /**
         * Both defaults are -1, outside the non-negative range used by most other groups here.
         */
        public static final int KONTRAHENT_INFORMACJAOPCJE_DOMYSLNE = -1;
        public static final int KONTRAHENT_LIMITOPCJE_DOMYSLNE = -1;

        /**
         * These are bit positions, not masks: the mask for ARCHIWIZUJ is 1 << 30 = 1,073,741,824,
         * which still fits in a positive int. Positions 3 to 7 and 11 to 29 are not named here.
         */
        public static final int POCZTAKONF_OPCJE_PRZECZYTANE_BIT = 0;
        public static final int POCZTAKONF_OPCJE_POBIERZ_BIT = 1;
        public static final int POCZTAKONF_OPCJE_USUN_BIT = 2;
        public static final int POCZTAKONF_OPCJE_WYMAGAJ_PRZYPISANIA_BIT = 8;
        public static final int POCZTAKONF_OPCJE_WSTAW_STOPKE_RE_BIT = 9;
        public static final int POCZTAKONF_OPCJE_WSTAW_STOPKE_FW_BIT = 10;
        public static final int POCZTAKONF_OPCJE_ARCHIWIZUJ_BIT = 30;
        
        public static final int ZALACZNIKIAKCJE_WYSLIJ_EMAIL = 0;
        public static final int ZALACZNIKIAKCJE_DOLACZ = 1;
        public static final int ZALACZNIKIAKCJE_UTWORZ = 2;
        
        public static final int WYDRUKI_RODZAJ_POJEDYNCZY = 0;
        public static final int WYDRUKI_RODZAJ_GRUPOWY = 1;
        public static final int WYDRUKI_RODZAJ_OGOLNY = 2;
        public static final int WYDRUKI_RODZAJ_WSZYSTKIE = 3;
        
        /**
         * The ids start at 1; WALUTY_SYMBOL below maps each one to its symbol.
         */
        public static final int WALUTY_ID_PLN = 1;
        public static final int WALUTY_ID_EUR = 2;
        
        public static final String WALUTY_SYMBOL_PLN = "z\u0142";
        public static final String WALUTY_SYMBOL_EUR = "\u20AC";

        /**
         * Three values from -1 to 1, so the unset value is negative.
         */
        public static final int KONTAKTY_PLEC_NIEOKRESLONA = -1;
        public static final int KONTAKTY_PLEC_KOBIETA = 0;
        public static final int KONTAKTY_PLEC_MEZCZYZNA = 1;
        
        public static final int URZADZENIA_RODZAJURZADZENIA_NORMALNE = 0;
        public static final int URZADZENIA_RODZAJURZADZENIA_NADRZEDNE = 1;
        public static final int URZADZENIA_RODZAJURZADZENIA_PODRZEDNE = 2;

        public static final double TOWARY_MAXRABATPROC_BRAK = 1.0d;

        /**
         * Ten labels at positions 0 to 9, read by the stored action number.
         */
        public static final String[] MODYFIKACJE_TYPAKCJI = new String[] {
    		"dodanie",
    		"modyfikacja",
    		"usunięcie",
    		"eksport",
    		"archiwizacja",
    		"dearchiwizacja",
    		"anonimizacja",
    		"prośba o zatwierdzenie",
    		"odrzucenie",
    		"zatwierdzenie"
        };

        /**
         * Ten labels but only nine intervals in WIADOMOSCHEAD_PRZYPOMNIJ_ZA_VALUES: indexes 0 to 8
         * pair up, and the last label, at index 9, has no interval, so that choice must be handled
         * without reading the values array.
         */
        public static final String[] WIADOMOSCHEAD_PRZYPOMNIJ_ZA = new String[] {
        	"5 minut",
        	"10 minut",
        	"15 minut",
        	"30 minut",
        	"1 godzinę",
        	"2 godziny",
        	"3 godziny",
        	"4 godziny",
        	"dobę",
        	"inny dzień ..."
        };

        /**
         * Rising intervals from 5 minutes to one day, in the same order as the labels above.
         */
        public static final long[] WIADOMOSCHEAD_PRZYPOMNIJ_ZA_VALUES = new long[] {
        	Const.Date.INTERVAL_5MIN,
        	Const.Date.INTERVAL_10MIN,
        	Const.Date.INTERVAL_15MIN,
        	Const.Date.INTERVAL_30MIN,
        	Const.Date.INTERVAL_1H,
        	Const.Date.INTERVAL_2H,
        	Const.Date.INTERVAL_3H,
        	Const.Date.INTERVAL_4H,
        	Const.Date.INTERVAL_1D
        };
        
        /**
         * Indexed by the URZADZENIA_RODZAJURZADZENIA_ values 0 to 2.
         */
        public static final String[] URZADZENIA_RODZAJURZADZENIA = new String[] {
        	"normalne",
        	"nadrzędne",
        	"podrzędne"
        };	
        
        /**
         * Returns null for any id other than 1 and 2, so string concatenation with an unknown id
         * produces the text "null".
         */
        public static final String WALUTY_SYMBOL(int aiID) {
            String aResult = null;
            switch (aiID) {
                case WALUTY_ID_PLN: aResult = WALUTY_SYMBOL_PLN; break;
                case WALUTY_ID_EUR: aResult = WALUTY_SYMBOL_EUR; break;
            }
            return aResult;
        }
        	
    }
    
    public static final class Gesture {
        public static final int SWIPE_MIN_DISTANCE = 120;
        public static final int SWIPE_MAX_OFF_PATH = 250;
        public static final int SWIPE_THRESHOLD_VELOCITY = 100;
    }
    
    /**
     * Four modes, 0 to 3.
     */
    public static final class MultiSelectMode {
        public static final int NEVER = 0;
        public static final int ON = 1;
        public static final int OFF = 2;
        public static final int ALWAYS = 3;
    }
    
    /**
     * Five modes, 0 to 4.
     */
    public static final class GetDataMode {
        public static final int EMPTY = 0;
        public static final int ALL = 1;
        public static final int FOR_INSERT = 2;
        public static final int FOR_UPDATE = 3;
        public static final int FOR_VALIDATE = 4;
    }
    
    /**
     * CATEGORY (-1) is outside the 0 to 6 range of the other values and appears in none of the
     * TYPES_FOR_ arrays below; LIST (3) is absent from them as well.
     */
    public static final class ActionTypes {
        public static final int CATEGORY = -1;
        public static final int ADD = 0;
        public static final int EDIT = 1;
        public static final int VIEW = 2;
        public static final int LIST = 3;
        
        
        public static final int USER = 4;

        public static final int USER_MULTI = 5;

        public static final int COPY = 6;
        
        
        /**
         * Each TYPES_FOR_ array is a fixed subset of the values above. TYPES_FOR_CHOOSE lists VIEW
         * before EDIT, while TYPES_FOR_LIST lists EDIT first, so code that walks them sees
         * different orders. The read-only choose set keeps only VIEW and USER, and the empty
         * choose set only ADD.
         */
        public static final int[] TYPES_FOR_LIST = new int[] {
            ADD,
            EDIT,
            VIEW,
            USER,
            USER_MULTI,
            COPY
        };
        
        public static final int[] TYPES_FOR_CHOOSE = new int[] {
            ADD,
            VIEW,
            EDIT,
            USER
        };

        public static final int[] TYPES_FOR_EMPTY_CHOOSE = new int[] {
                ADD
            };

        public static final int[] TYPES_FOR_CHOOSE_READ_ONLY = new int[] {
            VIEW,
            USER
        };

        public static final int[] TYPES_FOR_VIEW = new int[] {
            USER
        };
        
        public static final int[] TYPES_FOR_URL = new int[] {
            USER,
            USER_MULTI
        };
    }

    /**
     * The text values match the Tasks PRINTOUT_ names, but these are strings and those are ints;
     * the two cannot be compared directly.
     */
    public static final class ChooseActivityField {
        public static final String PRINTOUT_OPEN = "open_printout";
        public static final String PRINTOUT_SAVE = "save_printout";
        public static final String PRINTOUT_SEND = "send_printout";
        public static final String PRINTOUT_SHARE = "share_printout";
    }
    
    public static final class ChooseItemField {
        public static final String PRINTOUTS = "printouts";
        public static final String MORE_ACTIONS = "more_actions";
        public static final String AFTERADDEDITITEM_ACTIONS = "afteraddedititem_actions";
    }

    /**
     * INIT_CHECK_INTERVAL and PING_INTERVAL are written as products of 1000, giving 10,000 and
     * 300,000 (10 seconds and 5 minutes read as milliseconds). The three timeouts carry no such
     * factor, so their unit is fixed by the code that uses them.
     */
    public static final class Net {
        public static final int INIT_CHECK_INTERVAL = 1000 * 10;
        public static final int PING_INTERVAL = 1000 * 60 * 5;
        public static final int MAX_PARAM_LENGTH = 18;
        public static final int DEFAULT_CONNECTION_TIMEOUT = 10;
        public static final int DEFAULT_READ_TIMEOUT = 45;
        public static final int DEFAULT_READ_LONG_TIMEOUT = 180;
        public static final int BASE64_FLAGS = 2;
    }
    
    /**
     * Millisecond lengths. Each product is computed in int and then widened to long; the largest,
     * INTERVAL_1D at 86,400,000, is far below Integer.MAX_VALUE (2,147,483,647). A new interval of
     * 25 days or more would overflow unless one factor has an L suffix.
     */
    public static final class Date {
        public static final long INTERVAL_10MIN = 10 * 60 * 1000;
        public static final long INTERVAL_15MIN = 15 * 60 * 1000;
        public static final long INTERVAL_30MIN = 30 * 60 * 1000;
        public static final long INTERVAL_1H = 60 * 60 * 1000;
        public static final long INTERVAL_2H = 2 * 60 * 60 * 1000;
        public static final long INTERVAL_3H = 3 * 60 * 60 * 1000;
        public static final long INTERVAL_4H = 4 * 60 * 60 * 1000;
        public static final long INTERVAL_1D = 24 * 60 * 60 * 1000;
        public static final long INTERVAL_5MIN = 5 * 60 * 1000;
        public static final long INTERVAL_1MIN = 60 * 1000;
        public static final long INTERVAL_1SEC = 1000;
        
        /**
         * 0 milliseconds, the Unix epoch itself.
         */
        public static final long UNIXZERODATE = 0;
        public static final long ZERODATE = -2209165200000L;
        public static final long ALMOSTZERODATE = -2209075200000L;
    }
    
    public static final class Lookup {

        public static final String DBSLOPR = "DBSLOPR";
        public static final String SLPRIO = "SLPRIO";
        
    }
  
    public static final class Ui {
        public static final int WAIT_DELAY = 600;
        public static final int MIN_BYTES = 10000;
        public static final int NOTIFICATION_MESSAGE_ID = 1;
        public static final int COLOR_SEEN = 0x808080;
        public static final int BACKGROUND_SEEN = 0xD8D8D8;
        public static final int INTERVAL_CLOSE = 2500;
        public static final int TRIGGER_SERACH = 500;
        public static final int TRIGGER_TEXT_UPDATE = 1500;
        public static final int TIMER_INTERVAL = 500;
    }
  
    /**
     * Written as products of 1000: MAX_LASTKNOWN_TIME is 600,000 (10 minutes), CURRENTBEST_TIME is
     * 120,000 (2 minutes) and UPDATES_INTERVAL is 5,000 (5 seconds). ACTIVITYITEMMODES holds only
     * ActivityItemModes.ADD (0).
     */
    public static final class Location {
        
    	public static final long MAX_LASTKNOWN_TIME = 10 * 60 * 1000;
    	public static final int MIN_LASTKNOWN_ACCUARCY = 50;
    	public static final long CURRENTBEST_TIME = 2 * 60 * 1000;
        public static final int UPDATES_DISTANCE = 10;
        public static final int UPDATES_INTERVAL = 5 * 1000;
        
        public static final int[] ACTIVITYITEMMODES = new int[] {
            ActivityItemModes.ADD
        };
        
    }

    /**
     * Task ids 1 to 44, each used once. USER (6), LIST_CRITERIA (26) and DETAIL_VIEW (30) with
     * DETAIL_EDIT (29) are declared out of numeric order, so the whole class must be checked for a
     * free number before one is added.
     */
    public static final class Tasks {
        
        public static final int ADD = 1;
        public static final int EDIT = 2;
        public static final int VIEW = 3;
        public static final int LIST = 4;
        public static final int CHOOSE = 5;

        
        public static final int LIST_CRITERIA = 26;

        public static final int USER = 6;
        
        public static final int POBIERZ_DANE_KONTRAHENTA = 7;
        public static final int POBIERZ_DANE_KONTAKTU = 8;
        public static final int POBIERZ_EMAIL_GLOWNY = 9;
        public static final int POBIERZ_NAZWE_OPIS = 10;
        public static final int POBIERZ_MAIL = 11;
        
        public static final int SORT = 12;
        
        public static final int GROUP = 13;
        
        public static final int SUMMARY = 14;
        public static final int SUMMARYGROUP = 15;
        
        public static final int PRINTOUT_OPEN = 16;
        public static final int PRINTOUT_SAVE = 17;
        public static final int PRINTOUT_SEND = 18;
        
        public static final int USERACTION = 19;
        public static final int PRINTOUT_SHARE = 20;
        
        public static final int ZADANIA_ROZPOCZNIJ = 21;
        public static final int ZADANIA_ZAKONCZ = 22;
        public static final int ZADANIA_CEDUJ = 23;
        public static final int ZADANIA_PRZELOZ = 24;
        
        public static final int LOOKUP_CHOOSE = 25;
        
        public static final int MAIL_FORWARD = 27;
        
        public static final int DETAIL_ADD = 28;
        public static final int DETAIL_VIEW = 30;
        public static final int DETAIL_EDIT = 29;
        
        public static final int POBIERZ_PARAMETRY = 31;
        public static final int POBIERZ_DANE_KURSU = 32;
        public static final int POBIERZ_DANE_TOWARU = 33;
        public static final int POBIERZ_CENE_TOWARU = 34;
        public static final int POBIERZ_DANE_ODBIORCY = 35;
        public static final int POBIERZ_STAWKE_VAT = 36;
        public static final int POBIERZ_DANE_WALUTY = 37;
        public static final int POBIERZ_ZDJECIE_TOWARU = 38;
        public static final int POBIERZ_DANE_PROJEKTU = 39;

        public static final int POBIERZ_DANE_KONTRAHENTA_DO_MONITU = 40;
        public static final int POBIERZ_INFOINTEGER = 41;
        
        public static final int POBIERZ_CENE_Z_ZAMOWIENIA = 42;
        public static final int POBIERZ_CENE_Z_FAKTURY = 43;
        public static final int POBIERZ_SLOWNIK_INFOMEMO = 44;
        
    }
    
    /**
     * ADD, EDIT and VIEW have the same values, 0, 1 and 2, as their namesakes in ActionTypes and
     * SaveUserItemActionType.
     */
    public static final class ActivityItemModes {
        public static final int ADD = 0;
        public static final int EDIT = 1;
        public static final int VIEW = 2;
    }

    /**
     * LIST equals ActionTypes.LIST (3). CHOOSE is -2, outside both ranges and distinct from
     * ActionTypes.CATEGORY (-1).
     */
    public static final class ActivityListModes {
        public static final int LIST = 3;
        public static final int CHOOSE = -2;
    }
    
    /**
     * Extra keys are the package name, a dot and a suffix, e.g. "pl.solnelix.gonetdroid.TABLEID".
     * Because PACKAGE is a String, the char '.' is appended as text rather than added as a number.
     * Two values stored under one key overwrite each other, so every suffix must stay unique.
     */
    public static final class Extras {
        /**
         * PARAMS is stored under the suffix "PACKAGE", not "PARAMS". The key text, not the field
         * name, is what has to stay unique, and changing a suffix means values already written
         * under the old key are no longer found.
         */
        public static final String PARAMS = PACKAGE + '.' + "PACKAGE";
        public static final String URL = PACKAGE + '.' + "URL";
        public static final String LICENCE = PACKAGE + '.' + "LICENCE";
        public static final String MESSAGE = PACKAGE + '.' + "MESSAGE";
        public static final String CONNECTED = PACKAGE + '.' + "CONNECTED";
        public static final String LISTENER = PACKAGE + '.' + "LISTENER";
        public static final String SHOWTIME = PACKAGE + '.' + "SHOWTIME";
        public static final String PASSWORDEXPIRE = PACKAGE + '.' + "PASSWORDEXPIRE";
        public static final String TASK = PACKAGE + '.' + "TASK";
        public static final String LASTBACKPRESSED = PACKAGE + '.' + "LASTBACKPRESSED";
        
        public static final String CRASHPROCESSED = PACKAGE + '.' + "CRASHPROCESSED";
    
        public static final String ACTION = PACKAGE + '.' + "ACTION";
        public static final String ACTIONS = PACKAGE + '.' + "ACTIONS";
        public static final String ACTIONID = PACKAGE + '.' + "ACTIONID";
        public static final String GONETURL = PACKAGE + '.' + "GONETURL";
        
        public static final String STARTACTIVITYMODE = PACKAGE + '.' + "STARTACTIVITYMODE";
        
        public static final String TABLEID = PACKAGE + '.' + "TABLEID";
        public static final String TABLEIDS = PACKAGE + '.' + "TABLEIDS";
        public static final String TABLEIDS2 = PACKAGE + '.' + "TABLEIDS2";
        public static final String ID = PACKAGE + '.' + "ID";
        public static final String IDS = PACKAGE + '.' + "IDS";
        public static final String TITLE = PACKAGE + '.' + "TITLE";
        public static final String SUBTITLE = PACKAGE + '.' + "SUBTITLE";
    
        public static final String FIELDS = PACKAGE + '.' + "FIELDS";
        public static final String ACCEPTEDFIELDS = PACKAGE + '.' + "ACCEPTEDFIELDS";
        public static final String FIELD = PACKAGE + '.' + "FIELD";
        
        public static final String WIDTH = PACKAGE + '.' + "WIDTH";
        public static final String HEIGHT = PACKAGE + '.' + "HEIGHT";
    
        public static final String MASTERVALUES = PACKAGE + '.' + "MASTERVALUES";
        
        public static final String ACTIVITYVARS = PACKAGE + '.' + "ACTIVITYVARS";
        public static final String ACTIVITYITEMMODE = PACKAGE + '.' + "ACTIVITYITEMMODE";
        public static final String ACTIVITYLISTMODE = PACKAGE + '.' + "ACTIVITYLISTMODE";
        
        public static final String VALUES = PACKAGE + '.' + "VALUES";
        public static final String VALUE = PACKAGE + '.' + "VALUE";
        public static final String TYPE = PACKAGE + '.' + "TYPE";
        public static final String MODE = PACKAGE + '.' + "MODE";
        
        public static final String MAXLENGTH = PACKAGE + '.' + "MAXLENGTH";
        public static final String MENUID = PACKAGE + '.' + "MENUID";
        public static final String SEARCH = PACKAGE + '.' + "SEARCH";
        
        public static final String CHANGEPASSWORD = PACKAGE + '.' + "CHANGEPASSWORD";
        public static final String SAVEDCHANGEPASSWORD = PACKAGE + '.' + "SAVEDCHANGEPASSWORD";
        public static final String SAVEDPADDWORDEXPIRE = PACKAGE + '.' + "SAVEDPADDWORDEXPIRE";
        
        public static final String ACTIONTYPE = PACKAGE + '.' + "ACTIONTYPE";
        
        public static final String MULTISELECT = PACKAGE + '.' + "MULTISELECT";
        public static final String MULTISELECTMODE = PACKAGE + '.' + "MULTISELECTMODE";

        public static final String ERRORCODE = PACKAGE + '.' + "ERRORCODE";
        
        public static final String FILEBROWSE_FIELD = PACKAGE + '.' + "FILEBROWSE_FIELD";
        public static final String FILEBROWSE_ACTION = PACKAGE + '.' + "FILEBROWSE_ACTION";
        
        public static final String FILEBROWSE_STARTDIR = PACKAGE + '.' + "FILEBROWSE_STARTDIR";
        public static final String FILEBROWSE_FILTEREXT = PACKAGE + '.' + "FILEBROWSE_FILTEREXT";
        public static final String FILEBROWSE_SHOWHIDDEN = PACKAGE + '.' + "FILEBROWSE_SHOWHIDDEN";
        
        public static final String FILEBROWSE_RETURNFILE = PACKAGE + '.' + "FILEBROWSE_RETURNFILE";
        public static final String FILEBROWSE_RETURNDIR = PACKAGE + '.' + "FILEBROWSE_RETURNDIR";
        public static final String FILEBROWSE_RETURNFILENAME = PACKAGE + '.' + "FILEBROWSE_RETURNFILENAME";
        public static final String FILEBROWSE_RETURNFILESIZE = PACKAGE + '.' + "FILEBROWSE_RETURNFILESIZE";
        
        public static final String FILENAME = PACKAGE + '.' + "FILENAME";
        
        public static final String CURRENTCATEGORYID = PACKAGE + '.' + "CURRENTCATEGORYID";
        
        public static final String SOURCETABLEID = PACKAGE + '.' + "SOURCETABLEID";
        public static final String SOURCERECORDID = PACKAGE + '.' + "SOURCERECORDID";

        public static final String GROUPSUMMARY = PACKAGE + '.' + "GROUPSUMMARY";
        
        public static final String GROUPSUMMARYID = PACKAGE + '.' + "GROUPSUMMARYID";

        public static final String SUMMARIES = PACKAGE + '.' + "SUMMARIES";
        public static final String SUMMARYID = PACKAGE + '.' + "SUMMARYID";
        public static final String SUMMARY = PACKAGE + '.' + "SUMMARY";
        
        public static final String FILEACTIONS = PACKAGE + '.' + "FILEACTIONS";
        
        public static final String FROMREC = PACKAGE + '.' + "FROMREC";
        public static final String RECCOUNT = PACKAGE + '.' + "RECCOUNT";
        public static final String GROUPBY = PACKAGE + '.' + "GROUPBY";
        public static final String SORTORDER = PACKAGE + '.' + "SORTORDER";
        public static final String ALLOWREFRESH = PACKAGE + '.' + "ALLOWREFRESH";
        public static final String REFRESH = PACKAGE + '.' + "REFRESH";
        
        public static final String DETAILMODE = PACKAGE + '.' + "DETAILMODE";
        
        public static final String MAILBOX = PACKAGE + '.' + "MAILBOX";
        public static final String MAILBOXID = PACKAGE + '.' + "MAILBOXID";
        
        public static final String SORTDIRECTION = PACKAGE + '.' + "SORTDIRECTION";
        
        public static final String OPTIONS = PACKAGE + '.' + "OPTIONS";
        
        public static final String UIDL = PACKAGE + '.' + "UIDL";
        
        public static final String LOCKID = PACKAGE + '.' + "LOCKID";
        public static final String LOCKIDS = PACKAGE + '.' + "LOCKIDS";
        
        public static final String DETAILITEMS = PACKAGE + '.' + "DETAILITEMS";
        
    	/**
    	 * RECORDID, RECORDSID, RECID and ID are four separate keys; a value put under one is not
    	 * found under another.
    	 */
    	public final static String RECORDID = PACKAGE + '.' + "RECORDID";
    	public final static String RECORDSID = PACKAGE + '.' + "RECORDSID";
    	
    	public final static String CURRENTMAPPING = PACKAGE + '.' + "CURRENTMAPPING";
        
        public final static String ITEMINDEX = PACKAGE + '.' + "ITEMINDEX";
        public final static String RECID = PACKAGE + '.' + "RECID";
        public final static String NAME = PACKAGE + '.' + "NAME";
        public final static String NUMBER = PACKAGE + '.' + "NUMBER";
        public final static String PING = PACKAGE + '.' + "PING";
        
        public final static String HINT = PACKAGE + '.' + "HINT";
        public final static String ICO = PACKAGE + '.' + "ICO";
        
        public final static String FOTOFILE = PACKAGE + '.' + "FOTOFILE";
        public final static String QUALITY = PACKAGE + '.' + "QUALITY";
        
        public final static String SIGN = PACKAGE + '.' + "SIGN";
        public final static String PENWIDTH = PACKAGE + '.' + "PENWIDTH";
        public final static String PENCOLOR = PACKAGE + '.' + "PENCOLOR";
        
        public final static String FOTOFIELD = PACKAGE + '.' + "FOTOFIELD";
        
        public final static String TIMELOAD = PACKAGE + '.' + "TIMELOAD";
        public final static String TIMEPARSE = PACKAGE + '.' + "TIMEPARSE";
        
        public final static String DETAIL = PACKAGE + '.' + "DETAIL";
        
        public final static String DICTIONARY = PACKAGE + '.' + "DICTIONARY";
        
        public final static String CANCELLABLE = PACKAGE + '.' + "CANCELLABLE";
        
        public final static String TMP = PACKAGE + '.' + "TMP";
        
        public final static String FILTERING = PACKAGE + '.' + "FILTERING";
        
        public final static String FILTERVALUEINDEX = PACKAGE + '.' + "FILTERVALUEINDEX";
        public final static String FILTERVALUES = PACKAGE + '.' + "FILTERVALUES";
        public final static String FILTERITEMS = PACKAGE + '.' + "FILTERITEMS";
        
        public final static String LOOKUPCACHE = PACKAGE + '.' + "LOOKUPCACHE";
        public final static String LOOKUPITEMS = PACKAGE + '.' + "LOOKUPITEMS";
        
        public final static String MEMO = PACKAGE + '.' + "MEMO";
        public final static String SUBJECT = PACKAGE + '.' + "SUBJECT";
        
        public final static String BLOBID = PACKAGE + '.' + "BLOBID";
        
        public final static String CATEGORIES = PACKAGE + '.' + "CATEGORIES";
        
        public final static String LOCATION = PACKAGE + '.' + "LOCATION";
        
        public final static String PRINTOUTID = PACKAGE + '.' + "PRINTOUTID";
        
        public final static String CHOOSEITEM = PACKAGE + '.' + "CHOOSEITEM";
        
        public final static String MULTI = PACKAGE + '.' + "MULTI";

        /**
         * Four keys that together describe one printout to send: a table, a record, a subject and
         * an address id.
         */
        public final static String SENDPRINTOUT_TABLEID = PACKAGE + '.' + "SENDPRINTOUT_TABLEID";
        public final static String SENDPRINTOUT_RECORDID = PACKAGE + '.' + "SENDPRINTOUT_RECORDID";
        public final static String SENDPRINTOUT_TEMAT = PACKAGE + '.' + "SENDPRINTOUT_TEMAT";
        public final static String SENDPRINTOUT_IDADRESUEMAIL = PACKAGE + '.' + "SENDPRINTOUT_IDADRESUEMAIL";
        
        public final static String METADATAITEMS = PACKAGE + '.' + "METADATAITEMS";
        
        public final static String VIEWID = PACKAGE + '.' + "VIEWID";
        
        public final static String VIEWDEFINITION = PACKAGE + '.' + "VIEWDEFINITION";

        /**
         * The two notification keys differ only in suffix, so the handler reading them tells the
         * actions apart by that text.
         */
        public static final String CLICK_NOTIFICATION = PACKAGE + '.' + "CLICK_NOTIFICATION";
        public static final String REMOVE_NOTIFICATION =  PACKAGE + '.' + "REMOVE_NOTIFICATION";
        
        public static final String MAPPINGSWITHDATA = PACKAGE + '.' + "MAPPINGSWITHDATA";
    
    }
    
    /**
     * Fixed ids that are not a sequence (12, 13, 59, 64), so they are not positions in any array
     * here.
     */
    public static final class ActionId {
        
    	public final static int ZADANIA = 12;
    	public final static int MOJE_ZADANIA = 13;
        public final static int REZERWACJE = 59;
        public final static int WYSLIJ_EMAIL = 64;
        
    }
    
    /**
     * Each int with a String twin holds the same number (PORT/PORTSTR, REC_COUNT/REC_COUNT_STRING,
     * MAIL_COUNT/MAIL_COUNT_STRING), and a change to one must be made to the other. PORTSTR is the
     * fallback port in Pref.Server.getURL.
     */
    public static final class Default {
        public static final String FIELDID = "id";
        public static final String FIELDARC = "arc";
        public static final String FIELDDELETED = "usuniety";
        
        public static final int PORT = 17848;
        public static final String PORTSTR = "17848";
        
        public static final int REC_COUNT = 25;
        public static final String REC_COUNT_STRING = "25";
        
        public static final int MAIL_COUNT = 50;
        public static final String MAIL_COUNT_STRING = "50";
        public static final int OPTIMAL_MAIL_COUNT = 100;
        
        /**
         * Width and height are both 1536; QUALITY is 85.
         */
        public static final int FOTO_WIDTH = 1536;
        public static final int FOTO_HEIGHT = 1536;
        public static final int QUALITY = 85;
    }
    
    /**
     * The same int/String twin rule holds here. FOTO_FILE_SIZE is 5,242,880 and the upload and
     * download limits are 36,700,160 each, all products that fit in an int.
     */
    public static final class Max {
        public static final int REC_COUNT = 1000;
        public static final String REC_COUNT_STRING = "1000";
        
        public static final int MAIL_COUNT = 1000;
        public static final String MAIL_COUNT_STRING = "1000";
        
        public static final int VALUE_SIZE = 1000;
        
        public static final int FOTO_FILE_SIZE = 5 * 1024 * 1024;
        public static final int UPLOAD_FILE_SIZE = 35 * 1024 * 1024;
        public static final int DOWNLOAD_FILE_SIZE = 35 * 1024 * 1024;
    }
    
    /**
     * Seven actions, 0 to 6, without gaps.
     */
    public static final class FileAction {
        public static final int COPY_TO_CLIPBOARD = 0;
        public static final int CREATE_SMS = 1;
        public static final int PROMPT_FOR_OPEN = 2;
        public static final int AUTO_OPEN = 3;
        public static final int SHARE = 4;
        public static final int DIAL = 5;
        public static final int INTENT = 6;
    }
    
    /**
     * Three modes, 0 to 2.
     */
    public static final class StartActivityMode {
        public static final int DEFAULT = 0;
        public static final int FOR_RESULT = 1;
        public static final int AND_FINISH = 2;
    }
    
    /**
     * ALLOWED lists all eight values 0 to 7 in order, so a value outside that range fails a
     * membership test against it.
     */
    public static final class SaveUserItemActionType {
        public static final int ADD = 0;
        public static final int EDIT = 1;
        public static final int VIEW = 2;
        public static final int LIST = 3;
        public static final int USER = 4;
        public static final int PREVIEW_PRINTOUT = 5;
        public static final int SENT_PRINTOUT = 6;
        public static final int SHARE_PRINTOUT = 7;
        
        public static final int[] ALLOWED = new int[] {
            ADD,
            EDIT,
            VIEW,
            LIST,
            USER,
            PREVIEW_PRINTOUT,
            SENT_PRINTOUT,
            SHARE_PRINTOUT
        };
    }
    
    /**
     * Menu ids and LIST_ORDER_ values are separate sets of numbers that overlap (XTRA and
     * LIST_ORDER_OK are both 10). Within the ids, MODULES and LIST_CRITERIA share 26 and CLEAR and
     * LIST_FIND share 27, and Java rejects duplicate case labels, so one switch cannot hold a case
     * for both members of a pair.
     */
    public static final class Menu {
        public static final int LOGS = 5;
        public static final int TEST = 6;
        public static final int ADD = 7;
        public static final int OK = 8;
        public static final int CANCEL = 9;
        public static final int XTRA = 10;
        public static final int MORE_ACTIONS = 11;
        public static final int EDIT = 12;
        public static final int INTERNALLOG = 13;
        public static final int SELECTALL = 15;
        public static final int UNSELECTALL = 16;
        public static final int XTRAADD = 17;
        public static final int MULTISELECT = 18;
        public static final int REPORT = 19;
        public static final int GROUP = 20;
        public static final int SUMMARYGROUP = 21;
        public static final int SUMMARY = 22;
        
        public static final int PRINT_PREVIEW = 23;
        public static final int PRINT_SAVE = 24;
        public static final int PRINT_SEND = 25;
        
        public static final int MODULES = 26;
        public static final int CLEAR = 27;
        
        public static final int LIST_CRITERIA = 26;
        public static final int LIST_FIND = 27;
        public static final int LIST_LAYOUT = 28;
        public static final int LIST_REFRESH = 29;
        public static final int LIST_SORT = 30;
        public static final int LIST_SETTINGS = 31;
        public static final int LIST_EXPLAIN = 32;
        public static final int LIST_USERACTIONS = 33;
        
        public static final int CRITERIA_INFO = 34;
        public static final int CRITERIA_SAVE = 35;
        public static final int CRITERIA_CLEAR = 36;
        
        public static final int MENU_BASE = 101;
        public static final int EXTRAS = 301;
        public static final int SETTINGS = 998;
        public static final int EXIT = 999;
        public static final int ABOUT = 1000;
        
        /**
         * Order values step by 10 with larger jumps between groups (50 to 110, 130 to 210, 260 to
         * 310), which leaves free numbers between neighbours for a new entry.
         */
        public static final int LIST_ORDER_OK = 10;
        public static final int LIST_ORDER_SEARCH = 20;
        public static final int LIST_ORDER_CRITERIA = 30;
        public static final int LIST_ORDER_REFRESH = 40;
        public static final int LIST_ORDER_ADD = 50;
        public static final int LIST_ORDER_SORT = 110;
        public static final int LIST_ORDER_GROUP = 120;
        public static final int LIST_ORDER_LAYOUT = 130;
        public static final int LIST_ORDER_FIND = 210;
        public static final int LIST_ORDER_MULTISELECT = 220;
        public static final int LIST_ORDER_SELECTALL = 230;
        public static final int LIST_ORDER_UNSELECTALL = 240;
        public static final int LIST_ORDER_EXPLAIN = 250;
        public static final int LIST_ORDER_SETTINGS = 260;
        public static final int LIST_ORDER_SUMMARYGROUP = 310;
        public static final int LIST_ORDER_SUMMARY = 320;
        public static final int LIST_ORDER_5_MULTI = 400;
    }
    
    /**
     * Bit positions 0 to 19 in the licence int. Eleven are private and reach other code only as
     * names through getName and getNames.
     */
    public static final class Licence {
        public static final int LIC_PODSTAWOWA = 0;
        private static final int LIC_PROJEKTY = 1;
        private static final int LIC_ZASOBY = 2;
        private static final int LIC_ZAMOWIENIA = 3;
        private static final int LIC_INTEGRACJA = 4;
        private static final int LIC_SERWIS = 5;
        private static final int LIC_MATERIALY = 6;
        private static final int LIC_WYDRUKI = 7;
        private static final int LIC_REPLIKACJA = 8;
        public static final int LIC_MOBILNA = 9;
        private static final int LIC_SLICAN = 10;
        private static final int LIC_EKSPORT = 11;
        public static final int LIC_MOB_PROJEKTY = 12;
        public static final int LIC_MOB_ZASOBY = 13;
        public static final int LIC_MOB_ZAMOWIENIA = 14;
        public static final int LIC_MOB_INTEGRACJA = 15;
        public static final int LIC_MOB_SERWIS = 16;
        public static final int LIC_MOB_MATERIALY = 17;
        private static final int LIC_PLANY = 18;
        public static final int LIC_MOB_PLANY = 19;
        
        /**
         * Returns the Polish module name for bits 0 to 19; any other value yields an empty string.
         */
        public static String getName(int licenceBit) {
            String aResult = "";
            switch (licenceBit) {
                case LIC_PODSTAWOWA: aResult = "Modu\u0142 podstawowy"; break;
                case LIC_PROJEKTY: aResult = "Modu\u0142 projekt\u00f3w"; break;
                case LIC_ZASOBY: aResult = "Modu\u0142 zasob\u00f3w"; break;
                case LIC_ZAMOWIENIA: aResult = "Modu\u0142 zam\u00f3wie\u0144"; break;
                case LIC_INTEGRACJA: aResult = "Modu\u0142 integracji z FK"; break;
                case LIC_SERWIS: aResult = "Modu\u0142 serwisowy"; break;
                case LIC_MATERIALY: aResult = "Modu\u0142 materia\u0142\u00f3w"; break;
                case LIC_WYDRUKI: aResult = "Modu\u0142 wydruk\u00f3w"; break;
                case LIC_REPLIKACJA: aResult = "Modu\u0142 replikacji"; break;
                case LIC_MOBILNA: aResult = "Modu\u0142 podstawowy (m)"; break;
                case LIC_SLICAN: aResult = "Modu\u0142 CTI"; break;
                case LIC_EKSPORT: aResult = "Modu\u0142 imp/exp kartotek"; break;
                case LIC_MOB_PROJEKTY: aResult = "Modu\u0142 projekt\u00f3w (m)"; break;
                case LIC_MOB_ZASOBY: aResult = "Modu\u0142 zasob\u00f3w (m)"; break;
                case LIC_MOB_ZAMOWIENIA: aResult = "Modu\u0142 zam\u00f3wie\u0144 (m)"; break;
                case LIC_MOB_INTEGRACJA: aResult = "Modu\u0142 integracji z FK (m)"; break;
                case LIC_MOB_SERWIS: aResult = "Modu\u0142 serwisowy (m)"; break;
                case LIC_MOB_MATERIALY: aResult = "Modu\u0142 materia\u0142\u00f3w (m)"; break;
                case LIC_PLANY: aResult = "Modu\u0142 plan\u00f3w i prowizji"; break;
                case LIC_MOB_PLANY: aResult = "Modu\u0142 plan\u00f3w i prowizji (m)"; break;
            }
            return aResult;
        }
        
        // Comma separated, lower case names of all modules whose bits are set in the licence
        public static String getNames(int licence) {
            // This is output order, not bit order: PLANY (18) follows MATERIALY (6), MOB_PLANY
            // (19) follows MOB_MATERIALY (17), and SLICAN (10) and EKSPORT (11) come last. Each of
            // the 20 bits appears exactly once.
            int[] aOrder = new int[] {
                LIC_PODSTAWOWA,
                LIC_PROJEKTY,
                LIC_ZASOBY,
                LIC_ZAMOWIENIA,
                LIC_INTEGRACJA,
                LIC_SERWIS,
                LIC_MATERIALY,
                LIC_PLANY,
                LIC_WYDRUKI,
                LIC_REPLIKACJA,
                LIC_MOBILNA,
                LIC_MOB_PROJEKTY,
                LIC_MOB_ZASOBY,
                LIC_MOB_ZAMOWIENIA,
                LIC_MOB_INTEGRACJA,
                LIC_MOB_SERWIS,
                LIC_MOB_MATERIALY,
                LIC_MOB_PLANY,
                LIC_SLICAN,
                LIC_EKSPORT
            };
            
            StringBuilder sb = new StringBuilder();
            for (int aBit : aOrder) {
                // Each hit is checked through Utils.getBit with the licence and one position, then
                // appended with a trailing ", ".
                if (Utils.getBit(licence, aBit))
                    sb.append(getName(aBit).toLowerCase() + ", ");
            }
            
            String aResult = sb.toString();
            // Every name is followed by ", ", so dropping the last two characters removes only the
            // final separator. With no bit reported the builder is empty and "" is returned; with
            // bits 0 and 9 reported the two names come back joined by a single ", ".
            return aResult.length() > 0 ? aResult.substring(0, aResult.length() - 2) : "";
        }
    }
    
    /**
     * Each String constant is a parameter key equal to its own name; the int constants right after
     * a key are the values that parameter takes.
     */
    public static final class Params {
        public static final String C_KNF_DOKUMENTY_OPIS_Z_NAZWY = "C_KNF_DOKUMENTY_OPIS_Z_NAZWY";
        public static final String C_KNF_DOMYSLNY_GRUPA_TOWARU = "C_KNF_DOMYSLNY_GRUPA_TOWARU";
        public static final String C_KNF_DOMYSLNY_TERMIN_PLATNOSCI = "C_KNF_DOMYSLNY_TERMIN_PLATNOSCI";
        
        public static final String C_KNF_FAKTURY_SPOSOB_OBL_MARZY = "C_KNF_FAKTURY_SPOSOB_OBL_MARZY";
        public static final int C_KNF_FAKTURY_SPOSOB_OBL_MARZY_ZYSK_DO_CENY_ZAKUPU = 0;
        public static final int C_KNF_FAKTURY_SPOSOB_OBL_MARZY_ZYSK_DO_CENY_SPRZEDAZY = 1;
        
        public static final String C_KNF_INWES_WIAZANIE_GRUP_DO_ETAPU = "C_KNF_INWES_WIAZANIE_GRUP_DO_ETAPU";
        
        public static final String C_KNF_KONTAKTY_IMIONA_MESKIE = "C_KNF_KONTAKTY_IMIONA_MESKIE";
        // Male first names ending in "a", used when the IMIONA_MESKIE parameter is not set
        public static final String C_KNF_KONTAKTY_IMIONA_MESKIE_DEF = "BARNABA" + Str.CRLF + "BONAWENTURA" + Str.CRLF
                + "KUBA" + Str.CRLF + "KOSMA" + Str.CRLF;
        /**
         * Like the other keys here, the text equals the field name, so a search for either finds
         * both.
         */
        public static final String C_KNF_KONTAKTY_WYMAGANY_TELEFONKOMORKOWY = "C_KNF_KONTAKTY_WYMAGANY_TELEFONKOMORKOWY";
        
        public static final String C_KNF_KORESP_DOMYSLNY_TEMAT_DOD = "C_KNF_KORESP_DOMYSLNY_TEMAT_DOD";
        public static final String C_KNF_KORESP_DOMYSLNY_TEMAT_RE = "C_KNF_KORESP_DOMYSLNY_TEMAT_RE";
        
        public static final String C_KNF_MOBILE_WELCOME = "C_KNF_MOBILE_WELCOME";
        
        public static final String C_KNF_MONIT_DOMYSLNA_KWOTA_ZWLOKI = "C_KNF_MONIT_DOMYSLNA_KWOTA_ZWLOKI";
        public static final String C_KNF_MONIT_DOMYSLNA_ZWLOKA = "C_KNF_MONIT_DOMYSLNA_ZWLOKA";
        public static final String C_KNF_MONIT_INFO_KONTRAHENT = "C_KNF_MONIT_INFO_KONTRAHENT";
        public static final String C_KNF_MONIT_PRZETERMINOWANE_PLATNOSCI = "C_KNF_MONIT_PRZETERMINOWANE_PLATNOSCI";
        public static final String C_KNF_MONIT_UWZGLEDNIJ_LIMITKREDYTU_W_ZWLOCE = "C_KNF_MONIT_UWZGLEDNIJ_LIMITKREDYTU_W_ZWLOCE";
        
        public static final String C_KNF_POCZTA_DOMYSLNIE_USUN_SPAM = "C_KNF_POCZTA_DOMYSLNIE_USUN_SPAM";
        
        public static final String C_KNF_SERWIS_ZADANIA_INSTALACJE_ODBIORCY = "C_KNF_SERWIS_ZADANIA_INSTALACJE_ODBIORCY";
        public static final String C_KNF_SERWIS_ZEZWALAJ_NA_ZMIANE_DATYWYMIANY = "C_KNF_SERWIS_ZEZWALAJ_NA_ZMIANE_DATYWYMIANY";
        
        public static final String C_KNF_WIADOMOSC_ODP_TRESC = "C_KNF_WIADOMOSC_ODP_TRESC";
        
        public static final String C_KNF_ZADANIA_FAKTTIMER = "C_KNF_ZADANIA_FAKTTIMER";
        public static final int C_KNF_ZADANIA_FAKTTIMER_BRAK = 0;
        public static final int C_KNF_ZADANIA_FAKTTIMER_PRACE = 1;
        public static final int C_KNF_ZADANIA_FAKTTIMER_CZAS_EDYCJI = 2;
        public static final String C_KNF_ZADANIA_FAKTTIMER_WYMAGAJ = "C_KNF_ZADANIA_FAKTTIMER_WYMAGAJ";
        
        public static final String C_KNF_ZADANIA_GRUPA_CENOWA = "C_KNF_ZADANIA_GRUPA_CENOWA";
        public static final String C_KNF_ZADANIA_OPERATORZY_PRAC = "C_KNF_ZADANIA_OPERATORZY_PRAC";
        public static final String C_KNF_ZADANIA_ROZLICZAJ = "C_KNF_ZADANIA_ROZLICZAJ";
        
        public static final String C_KNF_ZADANIA_ROZLTIMER = "C_KNF_ZADANIA_ROZLTIMER";
        public static final int C_KNF_ZADANIA_ROZLTIMER_BRAK = 0;
        public static final int C_KNF_ZADANIA_ROZLTIMER_PRACE = 1;
        
        public static final String C_KNF_ZADANIA_STAWKA = "C_KNF_ZADANIA_STAWKA";
        
        public static final String C_KNF_ZADANIA_WARTOSC = "C_KNF_ZADANIA_WARTOSC";
        public static final int C_KNF_ZADANIA_WARTOSC_BRAK = 0;
        public static final int C_KNF_ZADANIA_WARTOSC_FAKTWARTOSC = 1;
        public static final int C_KNF_ZADANIA_WARTOSC_ROZLWARTOSC = 2;
        public static final int C_KNF_ZADANIA_WARTOSC_ROZLWARTOSC_ROZLICZONE = 3;
        public static final int C_KNF_ZADANIA_WARTOSC_TOWARY_WARTOSC = 4;
        public static final int C_KNF_ZADANIA_WARTOSC_TOWARY_ZYSK = 5;
        
        public static final String C_KNF_ZAMOWIENIA_DOMYSLNY_RABAT = "C_KNF_ZAMOWIENIA_DOMYSLNY_RABAT";
        public static final int C_KNF_ZAMOWIENIA_DOMYSLNY_RABAT_Z_BRAK = 0;
        public static final int C_KNF_ZAMOWIENIA_DOMYSLNY_RABAT_Z_KONTRAHENTA = 1;
        
        public static final String C_KNF_ZAMOWIENIA_EDYCJA_NUMERU_ZEWN = "C_KNF_ZAMOWIENIA_EDYCJA_NUMERU_ZEWN";
        
        public static final String C_KNF_ZAMOWIENIA_GRUPA_CENOWA = "C_KNF_ZAMOWIENIA_GRUPA_CENOWA";
        public static final int C_KNF_ZAMOWIENIA_GRUPA_CENOWA_DETAL = 0;
        public static final int C_KNF_ZAMOWIENIA_GRUPA_CENOWA_A = 1;
        public static final int C_KNF_ZAMOWIENIA_GRUPA_CENOWA_B = 2;
        public static final int C_KNF_ZAMOWIENIA_GRUPA_CENOWA_C = 3;
        public static final int C_KNF_ZAMOWIENIA_GRUPA_CENOWA_D = 4;
        public static final int C_KNF_ZAMOWIENIA_GRUPA_CENOWA_ZAKUP = 5;
        public static final int C_KNF_ZAMOWIENIA_GRUPA_CENOWA_Z_KONTRAHENTA = 5;
        
        public static final String C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZADANIA = "C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZADANIA";
        public static final int C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZADANIA_NIE = 0;
        public static final int C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZADANIA_OPIS = 1;
        public static final int C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZADANIA_UWAGI = 2;
        public static final int C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZADANIA_NUMER_OBCY = 3;
        public static final int C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZADANIA_NUMER_ZEWN = 4;
        
        public static final String C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZEWN = "C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZEWN";
        
        public static final String C_KNF_ZAMOWIENIA_MAX_RABAT = "C_KNF_ZAMOWIENIA_MAX_RABAT";
        public static final int C_KNF_ZAMOWIENIA_MAX_RABAT_BRAK = 0;
        public static final int C_KNF_ZAMOWIENIA_MAX_RABAT_SUM_KONTRAHENT_TOWAR = 1;
        
        public static final String C_KNF_ZAMOWIENIA_OSTRZEGAJ_PRZY_DUBLACH = "C_KNF_ZAMOWIENIA_OSTRZEGAJ_PRZY_DUBLACH";
        public static final String C_KNF_ZAMOWIENIA_UJEMNA_CENA = "C_KNF_ZAMOWIENIA_UJEMNA_CENA";
        public static final String C_KNF_ZAMOWIENIA_USTAW_DOMYSLNA_GRUPE = "C_KNF_ZAMOWIENIA_USTAW_DOMYSLNA_GRUPE";
    }
    
    /**
     * MODE 0 is the value of Context.MODE_PRIVATE, so the file named by FILE is opened for this
     * app only.
     */
    public static final class Pref {
        public static final String FILE = "pref";
        public static final int MODE = 0;
        
        public static final String SERVER = "screen_pref_server";
        public static final String DATA = "screen_pref_data";
        public static final String NOTIFICATION = "screen_pref_notification";
        
        /**
         * Each prefix ends in an underscore, so the full key is this text followed by whatever
         * suffix the caller adds.
         */
        public static final class ActivityList {
            public static final String MAPPING_ID = "MAPPING_ID_";
            public static final String SUMMARY_ID = "SUMMARY_ID_";
            public static final String GROUPSUMMARY_ID = "GROUPSUMMARY_ID_";
            public static final String GROUPBY = "GROUPBY_";
            public static final String SORTORDER = "SORTORDER_";
            public static final String SORTDIR = "SORTDIR_";
        }
        
        public static final class Cache {
            public static final String CACHE_UI = "pref_cache_cache_ui";
            public static final String CACHE_RESPONSE = "pref_cache_cache_response";
            public static final String CACHE_LOOKUP = "pref_cache_cache_lookup";
            public static final String CACHE_LOOKUPITEMS = "pref_cache_cache_lookupitems";
            
            public static final String CLEAR_ALL = "pref_cache_clear_all";
            public static final String CLEAR_UI = "pref_cache_clear_ui";
            public static final String CLEAR_RESPONSE = "pref_cache_clear_response";
            public static final String CLEAR_LOOKUP = "pref_cache_clear_lookup";
            public static final String CLEAR_LOOKUPITEMS = "pref_cache_clear_lookupitems";
        }
        
        public static final class Data {
            public static final String USE_MOBILE = "pref_data_use_mobile";
            public static final String USE_ROAMING = "pref_data_use_roaming";
        }
        
        public static final class FileBrowser {
            public static final String ORDERBY = "pref_activityfilebrowser_orderby";
        }
        
        public static final class Korespondencja {
            public static final String ASK_FOR_ACTIONS = "pref_korespondencja_ask_for_actions";
            public static final String DEFAULT_MAIL_COUNT = "pref_korespondencja_default_mail_count";
            
            public static final String FORWARD_ATTACHMENTS = "pref_korespondencja_forward_attachments";
            public static final int FORWARD_ATTACHMENTS_NO = 0;
            public static final int FORWARD_ATTACHMENTS_CHOOSE = 1;
            public static final int FORWARD_ATTACHMENTS_ALL = 2;
            public static final String FORWARD_ATTACHMENTS_SELECT = "pref_korespondencja_forward_attachments_select";
        }
        
        public static final class Lists {
            public static final String DEFAULT_REC_COUNT = "pref_lists_default_rec_count";
            public static final String AUTO_REFRESH = "pref_lists_auto_refresh";
            public static final String AUTO_SEARCH = "pref_lists_auto_search";
            public static final String AUTO_LAYOUT = "pref_lists_auto_layout";
            public static final String AUTO_SUMMARY = "pref_lists_auto_summary";
            public static final String LOAD_FILTERS = "pref_lists_load_filters";
        }
        
        public static final class Log {
            public static final String LEVEL = "pref_log_level";
        }
        
        /**
         * CHECK's values are the strings "0", "1" and "2", not ints, so a stored setting matches
         * only if it is exactly one of these texts.
         */
        public static final class Notification {
            public static final String CHECK = "pref_notification_check2";
            public static final String CHECK_NO = "0";
            public static final String CHECK_IFRUNNING = "1";
            public static final String CHECK_ALWAYS = "2";
            
            public static final String LOGIN = "pref_notification_login";
            public static final String PASSWORD = "pref_notification_password";
            public static final String TIME = "pref_notification_time";
            public static final String KIND = "pref_notification_kind";
            public static final String SOUND = "pref_notification_sound";
            public static final String VIBRATE = "pref_notification_vibrate";
            public static final String LIGHTS = "pref_notification_lights";
            public static final String SLEEP_FROM = "pref_notification_sleep_from";
            public static final String SLEEP_TO = "pref_notification_sleep_to";
        }
        
        public static final class Other {
            public static final String VERSION = "pref_other_version";
            public static final String DEFAULT_LOGIN = "pref_other_default_login";
            public static final String DEFAULT_PASSWORD = "pref_other_default_password";
            public static final String DEFAULT_PROFILE_ID = "pref_other_default_profile_id";
            public static final String ALLOW_STORE_PASSWORD = "pref_other_allow_store_password";
            public static final String IMMEDIATE_CALL = "pref_other_immediate_call";
            public static final String PROMPT_FOR_ACTION = "pref_other_prompt_for_action";
            public static final String CALENDAR_VIEW_SHOWN = "pref_other_calendar_view_shown";
            public static final String LAUNCHER_GROUP = "pref_other_launcher_group";
            
            public static final String LAUNCHER_SORT = "pref_other_launcher_sort";
            public static final int LAUNCHER_SORT_DEFAULT = 0;
            public static final int LAUNCHER_SORT_BYNAME = 1;
            public static final int LAUNCHER_SORT_BYTYPE = 2;
            public static final int LAUNCHER_SORT_BYCATEGORY = 3;
        }
        
        /**
         * FIRST is 1 and CNT is 4. Per-server keys are built from NAME, HOST and PORT by the
         * private helpers at the end, while KEY and DB_ID are single keys shared by all slots.
         */
        public static final class Server {
            public static final int FIRST = 1;
            public static final int CNT = 4;
            
            private static final String NAME = "pref_server_name";
            private static final String HOST = "pref_server_address";
            private static final String PORT = "pref_server_port";
            private static final String KEY = "pref_server_key";
            private static final String DB_ID = "pref_server_db_id";
            
            public static final String LAST = "pref_server_last";
            public static final String LAST_NOTIFICATION = "pref_server_last_notification";
            public static final String PICK = "pref_server_pick";
            public static final String INSTALL_HOST = "pref_server_install_host";
            public static final String PREF_SERVER_LICENCE_NUMBER = "pref_server_licence_number";
            
            public static final String CONNECTION_TIMEOUT = "pref_server_connection_timeout";
            public static final String READ_TIMEOUT = "pref_server_read_timeout";
            public static final String READ_LONG_TIMEOUT = "pref_server_read_long_timeout";
            
            public static final String INI_NAME = "Name";
            public static final String INI_HOST = "Host";
            public static final String INI_PORT = "Port";
            public static final String INI_DBID = "DBID";
            private static final String INI_LOCALIZATION = "Localization";
            
            private static final String DEMO_NAME = "demo.example";
            private static final String DEMO_HOST = "203.0.113.10";
            private static final String DEMO_PORT = "61848";
            private static final String DEMO_KEY = "DEMO_KEY_PLACEHOLDER";
            private static final String DEMO_DB_ID = "900000000";
            private static final String DEMO_LOGIN = "demo";
            private static final String DEMO_PASSWORD = "demo";
            
            /**
             * false until initDemo runs; nothing in this class sets it back.
             */
            private static boolean demoServer = false;
            
            /**
             * Called once at start when the package carries assets/demo.properties: from then on
             * the demo server's address is shown by its name only.
             */
            public static void initDemo() {
                demoServer = true;
            }
            
            /**
             * Returns the text unchanged when the flag is off or the text is null. The host:port
             * form is replaced first; the other order would turn it into the name followed by the
             * port, which the second replace no longer matches.
             */
            public static String hideDemoAddress(String text) {
                if (!demoServer || text == null) return text;
                return text.replace(DEMO_HOST + ":" + DEMO_PORT, DEMO_NAME).replace(DEMO_HOST, DEMO_NAME);
            }
            
            public static String getDemoLogin() {
                return DEMO_LOGIN;
            }
            
            public static String getDemoPassword() {
                return DEMO_PASSWORD;
            }
            
            public static String getDemoName() {
                return DEMO_NAME;
            }
            
            /**
             * Reads the slot-independent database id key.
             */
            public static String getDBID(SharedPreferences p) {
                return p.getString(DB_ID, "");
            }
            
            /**
             * commit() writes before returning; its boolean result is not checked here. Every
             * setter below works the same way.
             */
            public static void setDBID(SharedPreferences p, String DBID) {
                SharedPreferences.Editor editor = p.edit();
                editor.putString(DB_ID, DBID);
                editor.commit();
            }
            
            public static String getKey(SharedPreferences p) {
                return p.getString(KEY, "");
            }
            
            public static void setKey(SharedPreferences p, String key) {
                SharedPreferences.Editor editor = p.edit();
                editor.putString(KEY, key);
                editor.commit();
            }
            
            /**
             * True only when the name, host and port stored for that slot are all non-empty.
             */
            public static boolean hasURL(SharedPreferences p, int number) {
                return !p.getString(Name(number), "").equals("")
                        && !p.getString(Host(number), "").equals("")
                        && !p.getString(Port(number), "").equals("");
            }
            
            public static String getURL(SharedPreferences p, int number) {
                return "https://" + p.getString(Host(number), "") + ":" + p.getString(Port(number), Default.PORTSTR);
            }
            
            public static String getName(SharedPreferences p, int number) {
                return p.getString(Name(number), "");
            }
            
            /**
             * Each setter commits one key on its own, so storing a name, host and port is three
             * separate writes.
             */
            public static void setName(SharedPreferences p, String name, int number) {
                SharedPreferences.Editor editor = p.edit();
                editor.putString(Name(number), name);
                editor.commit();
            }
            
            public static void setHost(SharedPreferences p, String host, int number) {
                SharedPreferences.Editor editor = p.edit();
                editor.putString(Host(number), host);
                editor.commit();
            }
            
            public static void setPort(SharedPreferences p, String port, int number) {
                SharedPreferences.Editor editor = p.edit();
                editor.putString(Port(number), port);
                editor.commit();
            }
            
            /**
             * Joins without an underscore, so slot 3 gives "Localization3", unlike the pref keys
             * such as "pref_server_name_3".
             */
            public static String INILocalization(int number) {
                return INI_LOCALIZATION + number;
            }
            
            /**
             * No range check: slot 2 gives "pref_server_name_2", and 0 or 99 build keys just the
             * same. Host and Port below follow the same pattern.
             */
            private static String Name(int number) {
                return NAME + "_" + number;
            }
            
            private static String Host(int number) {
                return HOST + "_" + number;
            }
            
            private static String Port(int number) {
                return PORT + "_" + number;
            }
        }
        
        public static final class Session {
            public static final String ID = "pref_session_id";
            public static final String USERID = "pref_session_userid";
            public static final String LOGIN = "pref_session_login";
            public static final String PASSWORD = "pref_session_password";
            public static final String PASSWORDEXPIRE = "pref_session_passwordexpire";
            public static final String FIRSTNAME = "pref_session_firstname";
            public static final String SURNAME = "pref_session_surname";
            public static final String EMAIL = "pref_session_email";
            public static final String EMAILFOOTER = "pref_session_footer";
            public static final String EMAILOPTIONS = "pref_session_options";
            public static final String ACTIVEMAILBOXLIST = "pref_session_activemailboxlist";
            public static final String RIGHTS = "pref_session_rights";
            public static final String SERVERVERSION = "pref_session_serverversion";
            
            public static final String LICENCE = "pref_session_licence";
            public static final String LICENCENAME = "pref_session_licencename";
            public static final String LICENCENUMBER = "pref_session_licencenumber";
            public static final String LICENCESUPPORTDATE = "pref_session_licencesupportdate";
            
            /**
             * Unlike the other session keys, this one has no pref_session_ prefix.
             */
            public static final String WELCOME = "welcome";
        }
        
        public static final class Zamowienia {
            public static final String TYLKO_NIEZEROWE = "pref_zamowienia_tylko_niezerowe";
            public static final String USTAW_MAGAZYN = "pref_zamowienia_ustaw_magazyn";
        }
    }
    
}
