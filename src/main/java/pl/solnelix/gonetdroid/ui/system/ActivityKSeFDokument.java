/*
 * Shows and edits one document record. The HTML field is shown without a caption. When a
 * contractor is picked for one of three link fields, the picker's NIP filter is filled with the
 * digits of the matching NIP field. Share, send, hide and reject are offered as context actions.
 * In edit mode, the first change to the "ukryty" or "odrzucony" flag saves that flag's starting
 * value, date and operator. Each later change either restores that saved state or stamps the
 * current time and user, so the date and operator always follow the flag. The subtitle and
 * recent-item name come from the invoice number.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.Intent;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityKSeFDokument extends ActivityItem {
    private static final String HTML = "html";
    private static final String IDKONTRAHENTAKSEF = "idkontrahenta";
    private static final String IDODBIORCY = "idodbiorcy";
    private static final String NIPKSEF="nipksef";
    private static final String IDKONTRAHENTAPOWIAZANEGO = "idkontrahentapowiazanego";
    private static final String NIPODBIORCY="nipodbiorcy";
    private static final String FILTR_NIP = "nipspecial";
    private static final String FILTR_OPIEKUN = "idmanagera";
    private static final String KONTRAHENT="kontrahent";
    private static final String NUMERFV = "numerfv";
    private static final int MENU_UDOSTEPNIJ = 302;
    private static final int MENU_WYSLIJ = 303;
    private static final int MENU_UKRYJ = 304;
    private static final int MENU_ODRZUC = 305;
    private static final String DATAUKR = "dataukr",DATAODR = "dataodr";
    private static final String OPERATORUKR = "operatorukr",OPERATORODR = "operatorodr";
    /**
     * Null means the starting state has not been captured yet. It is filled at most once per flag,
     * on the first onBeforeSetValue for that flag in edit mode.
     */
    private Boolean ukrytyStart = null,odrzuconyStart = null;
    private Long dataUkrStart = null,dataOdrStart = null;
    private String operatorUkrStart = "",operatorOdrStart = "";

    @Override protected boolean hideCaption(MetadataItem item) {
        return item.is(HTML);
    }

    @Override
    protected FilterValues onGetListFilterValues(int tableId, int activityListTableId, String code, FilterValues defaultFilterValues,Intent intent,int filterItemAdapterLayout) {
        // Applies only when the contractor table is opened in choose mode with default filters and
        // a field code. Any other case goes straight to super.
        if (tableId == Const.TableId.T_KONTRAHENT && activityListTableId == Const.ActivityListModes.CHOOSE
                && defaultFilterValues != null && code != null) {
            String nip = "";
            // The receiver field uses the receiver NIP. The contractor field and the
            // linked-contractor field both use the NIPKSEF value.
            if (code.equals(IDODBIORCY)) nip = nipCyfry(getValueString(NIPODBIORCY));
            else if (code.equals(IDKONTRAHENTAKSEF) || code.equals(IDKONTRAHENTAPOWIAZANEGO)) {
                nip = nipCyfry(getValueString(NIPKSEF));
            }
            FilterValue fNip = defaultFilterValues.getFilterValue(FILTR_NIP);
            // If the NIP has no digits or the NIP filter is missing, this falls through to super's
            // defaults.
            if (!Utils.isEmpty(nip) && fNip != null) {
                fNip.setValue(nip, 1);
                fNip.setDisplayValue(nip);
                // Turns off the manager filter and clears every filter's search text, so the list
                // is narrowed by the NIP filter. For example, "PL 123-456-78-90" filters on
                // "1234567890".
                fNip.setActive(true);
                FilterValue fStale = defaultFilterValues.getFilterValue(FILTR_OPIEKUN);
                if (fStale != null) fStale.setActive(false);
                for (FilterValue item : defaultFilterValues.getItems()) item.setSearch("");
                return defaultFilterValues;
            }
        }
        return super.onGetListFilterValues(tableId, activityListTableId, code, defaultFilterValues, intent, filterItemAdapterLayout);
    }

    /**
     * Keeps only the ASCII digits 0 to 9, in order. A null input gives "", which the caller treats
     * as "no NIP".
     */
    private String nipCyfry(String nip) {
        if (nip != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nip.length(); i++) {
                char c = nip.charAt(i);
                if (c >= '0' && c <= '9') sb.append(c);
            }
            return sb.toString();
        } else return "";
    }

    @Override protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();
        addContextAction(MENU_UDOSTEPNIJ, "Udostępnij", "Udostępnij PDF dokumentu", 988, ContextAction.EXTRA, false, false, true);
        addContextAction(MENU_WYSLIJ, "Wyślij", "Wyślij dokument e-mailem", 850, ContextAction.EXTRA, false, false, true);
        addContextAction(MENU_UKRYJ, "Ukryj", "Ukryj dokument", 222, ContextAction.EXTRA, false, false, true, KSeFAkcje.PRAWO_UKRYWANIE);
        addContextAction(MENU_ODRZUC, "Odrzuć", "Odrzuć dokument", 129, ContextAction.EXTRA, false, false, true, KSeFAkcje.PRAWO_ODRZUCANIE);
	}
	@Override public boolean onExtrasClick(int menuItemId, int menuClipboardId) {
		// The base class gets the click first. These ids are handled only when it returns false.
		if(super.onExtrasClick(menuItemId,menuClipboardId)) return true;
		else {
			switch(menuItemId) {
			case MENU_UDOSTEPNIJ:		KSeFAkcje.pobierz(this,getRecordId(),2); return true;
			case MENU_WYSLIJ:			KSeFAkcje.pobierz(this,getRecordId(),3); return true;
			case MENU_UKRYJ:
			case MENU_ODRZUC:
                // On a successful save, the shared T_KSEF list is refreshed and this screen closes
                // instead of reloading.
                KSeFAkcje.zapytajIZapisz(this,getRecordId(),menuItemId==MENU_UKRYJ ? "ukryty" : "odrzucony",new KSeFAkcje.PoZapisie() {
                    @Override public void run(boolean dokonano) {
                        if(dokonano) {
                            ActivityList.refresh(Const.TableId.T_KSEF);
                            finish();
                        }
                    }

                });

				return true;
			default:					return false;
			}
		}
	}

    @Override
    protected boolean onBeforeSetValue(MetadataItem item, Value value) {
        // The snapshot is taken in the hook that runs before the value is set. It is guarded by
        // the null check, so later edits do not overwrite the starting state.
        if (getMode() == Const.ActivityItemModes.EDIT) {
            if (item.is("ukryty") && ukrytyStart == null) {
                ukrytyStart = getValueBoolean("ukryty");
                dataUkrStart = dataPola(DATAUKR);
                operatorUkrStart = getValueString(OPERATORUKR);
            } else if(item.is("odrzucony") && odrzuconyStart == null) {
                odrzuconyStart = getValueBoolean("odrzucony");
                dataOdrStart = dataPola(DATAODR);
                operatorOdrStart = getValueString(OPERATORODR);
            }
        }
        return super.onBeforeSetValue(item, value);
    }

    @Override
    protected void onAfterSetValue(MetadataItem item) {
        // Super runs first, so getValueBoolean in ustawOznaczenie sees the newly set flag.
        super.onAfterSetValue(item);
        if (getMode() == Const.ActivityItemModes.EDIT) {
            if (item.is("ukryty")) ustawOznaczenie("ukryty",DATAUKR,OPERATORUKR,ukrytyStart,dataUkrStart,operatorUkrStart);
            else if (item.is("odrzucony")) ustawOznaczenie("odrzucony",DATAODR,OPERATORODR,odrzuconyStart,dataOdrStart,operatorOdrStart);
        }
    }

    private Long dataPola(String nazwaPola) {
        // Returns null when the field is missing or empty, and a boxed long otherwise. The null
        // later means "clear the date" on restore.
        return fieldExists(nazwaPola) && !isEmpty(nazwaPola) ? Long.valueOf(getValueLong(nazwaPola)) : null;
    }

    /* Przywraca stan początkowy daty i operatora albo ustawia je według bieżącej wartości flagi */
    private void ustawOznaczenie(String nazwaPola,String nazwaDaty,String nazwaOperatora,Boolean poczatek,Long dataPoczatkowa,String operatorPoczatkowy) {
        // Does nothing unless both the date field and the operator field exist.
        if(fieldExists(nazwaDaty) && fieldExists(nazwaOperatora)) {
            boolean teraz = getValueBoolean(nazwaPola);
            // Example: the flag starts false and the user ticks it. The values differ, so the date
            // and user are stamped. If the user unticks it again, the flag matches the start, so
            // the saved date (or empty) and operator come back. The null check comes before the
            // unboxing compare.
            if(poczatek!=null && poczatek==teraz) {
                if(dataPoczatkowa==null) setValueEmpty(nazwaDaty);
                else setValueLong(nazwaDaty,dataPoczatkowa);
                setValueString(nazwaOperatora,operatorPoczatkowy==null ? "" : operatorPoczatkowy);
            } else {
                if(teraz) {
                    setValueLong(nazwaDaty,System.currentTimeMillis());
                    setValueString(nazwaOperatora,getSession().getUserName());
                } else {
                    setValueEmpty(nazwaDaty);
                    setValueString(nazwaOperatora,"");
                }
            }
            // Redraws both controls, since they were changed in code and not by the user.
            refreshControl(nazwaDaty);
            refreshControl(nazwaOperatora);
        }
    }

	/* Pomocnicze */
	@Override protected String getSubtitle() {
		return getValueString(NUMERFV);
	}
	@Override protected String getRecentName() {
		String numer = getValueString(NUMERFV);
		// Checks whether the field is empty rather than the string, and falls back to the base
		// recent name.
		if(isEmpty(NUMERFV)) numer = super.getRecentName();
		return numer;
	}
	@Override protected String getRecentDetails() {
		return getDisplayText(KONTRAHENT);
	}
}
