/*
 * A form for one inspection record that shows and edits its fields. It adds delete, archive and
 * message actions, and keeps the device, installation, counter and next-inspection dates
 * consistent. Setting the device or installation changes which date fields are shown and required.
 * In add mode, picking a device fetches its installation and counter from the server. Picking the
 * type then sends a second request that decides which next-inspection date is mandatory, and can
 * prefill the device date from the device's period.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.Intent;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityPrzeglad extends ActivityItem
{

    public static final String IDURZADZENIA = "idurzadzenia";
    public static final String LICZNIK = "licznik";
    public static final String IDINSTALACJI = "idinstalacji";
    private static final String ARC = "arc";
    private static final String DATAPRZEGLADU = "dataprzegladu";
    private static final String FAKTTIMER = "fakttimer";
    private static final String WARTOSC = "wartosc";
    private static final String IDSERWISANTA = "idserwisanta";
    private static final String IDTYPU = "idtypu";
    private static final String NASTEPNYPRZEGLADURZADZENIA = "nastepnyprzegladurzadzenia";
    private static final String NASTEPNYPRZEGLADINSTALACJI = "nastepnyprzegladinstalacji";
    private static final String UWAGI = "uwagi";

    @Override
    protected String[] getRequiredFields()
    {
        // ARC must be in this list because the context actions read it to choose between the
        // archive and unarchive entries.
        return new String[] { IDINSTALACJI, IDURZADZENIA, DATAPRZEGLADU, FAKTTIMER, WARTOSC, IDSERWISANTA, IDTYPU,
            NASTEPNYPRZEGLADURZADZENIA, NASTEPNYPRZEGLADINSTALACJI, LICZNIK, UWAGI, ARC };
    }

    @Override
    protected void onGetContextDetailActions()
    {
        // The base actions are added first, and this record's actions are appended after them.
        super.onGetContextDetailActions();
        // Context Actions
        addContextAction(102, "Usuń", "Usuń przegląd", 109, ContextAction.MORE, false, false,
            true, Const.Rights.UPR_SERWIS_PRZEGLADY_USUWANIE);
        // The two checks on ARC are exact opposites, so exactly one of "Do archiwum" and "Z
        // archiwum" is offered.
        if (!getValueBoolean(ARC))
            addContextAction(103, "Do archiwum", "Przenieś do archiwum", 642,
                ContextAction.MORE, false, false, true);
        if (getValueBoolean(ARC))
            addContextAction(104, "Z archiwum", "Usuń z archiwum", 602,
                ContextAction.MORE, false, false, true);

        // Extra actions
        addContextAction(115, "Wiadomości ...",
            "Wyświetl wiadomości wewnętrzne związane z tym przeglądem ...", 949,
            ContextAction.EXTRA, false, true, true);
        addContextAction(116, "Dodaj wiadomość ...", "", 950, ContextAction.ADD, false, true,
            true);
    }

    @Override
    public boolean onExtrasClick(int menu_id, int id)
    {
        boolean result;
        // The base class gets the first chance. If it handles the id, its true result returns at
        // once. Otherwise result starts as false, so ids other than 115 and 116 report not
        // handled.
        if (result = super.onExtrasClick(menu_id, id))
            return result;

        switch (menu_id)
        {
        case 115:
            startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, menu_id);
            result = true;
            break;
        case 116:
            // The new message is linked to this record through its table id and record id.
            dodajWiadomosc("", "", null, getTableId(), getRecordId(), 0);
            result = true;
            break;
        }

        return result;
    }

    @Override
    protected int onGetIco(MetadataItem field, int ico)
    {
        // Only these five fields get fixed icons. Every other field keeps the icon the base class
        // picks.
        return field.is(IDSERWISANTA) ? 666 :

        field.is(FAKTTIMER) ? 928 :

        field.is(DATAPRZEGLADU) ? 627 :

        field.is(WARTOSC) ? 860 :

        field.is(LICZNIK) ? 776 :

        super.onGetIco(field, ico);
    }

    @Override
    protected void onGetMetadataItems()
    {
        super.onGetMetadataItems();
        // Visibility is applied after the base builds the items, so the date controls start in the
        // right state before any value changes.
        wyswietlDatyILicznik();
    }

    private void wyswietlDatyILicznik()
    {
        boolean show;

        // The device's next-date field, and possibly the counter, are shown only in ADD or VIEW
        // mode with a device set.
        show = Utils.in(getMode(), new int[] { Const.ActivityItemModes.ADD, Const.ActivityItemModes.VIEW }) && !isEmpty(IDURZADZENIA);
        setControlShowing(NASTEPNYPRZEGLADURZADZENIA, show);

        // The counter also needs a non-empty caption, so it stays hidden when the item has no
        // caption even if a device is set.
        setControlShowing(LICZNIK, show && !Utils.isEmpty(getItem(LICZNIK).getCaption()));

        // A hidden field is emptied and made optional, so a value or requirement the user cannot
        // see never blocks saving.
        if (!show)
        {
            setValueEmpty(NASTEPNYPRZEGLADURZADZENIA);
            getItem(NASTEPNYPRZEGLADURZADZENIA).setRequired(false);
        }
        // The installation's next-date field is for an inspection of a whole installation. It is
        // shown only in ADD mode with an installation and no device. Example: installation set and
        // device empty shows it, while the device date stays hidden and cleared.
        show = (getMode() == Const.ActivityItemModes.ADD) && !isEmpty(IDINSTALACJI) && isEmpty(IDURZADZENIA);
        setControlShowing(NASTEPNYPRZEGLADINSTALACJI, show);
        if (!show)
        {
            setValueEmpty(NASTEPNYPRZEGLADINSTALACJI);
            getItem(NASTEPNYPRZEGLADINSTALACJI).setRequired(false);
        }
    }

    @Override
    protected void onAfterSetValue(MetadataItem field)
    {
        super.onAfterSetValue(field);

        // Either field can change which date controls apply, so visibility is recomputed on every
        // change to them.
        if (field.is(IDINSTALACJI, IDURZADZENIA))
        {
            wyswietlDatyILicznik();
        }
        // In add mode only, choosing a device asks the server for that device's installation and
        // counter.
        if (getMode() == Const.ActivityItemModes.ADD && field.is(IDURZADZENIA) && !field.isEmpty())
        {
            RequestGetFields rq = new RequestGetFields(Const.TableId.T_URZADZENIA, field.getValue().asInteger());
            rq.add(IDINSTALACJI);
            rq.add(LICZNIK);
            rq.setOnResponseCallback(new OnResponseCallback()
            {
                @Override
                public void onResponse(Response response)
                {
                    if (response.isOK())
                    {
                        ResponseGetFields rp = (ResponseGetFields) response;
                        // The response is read for the device as it is now, because the user may
                        // have changed it while the request was in flight.
                        rp.setCurrent(Const.TableId.T_URZADZENIA, getValueInteger(IDURZADZENIA));
                        // An installation already entered is kept. If the response has no
                        // installation, -1 is stored.
                        if (isEmpty(IDINSTALACJI))
                            setValueIntegerAndRefresh(IDINSTALACJI, rp.getValueInteger(IDINSTALACJI, -1));
                        // The mode is checked again because the reply arrives asynchronously. The
                        // counter falls back to 0 when missing.
                        if (getMode() == Const.ActivityItemModes.ADD)
                            setValueInteger(LICZNIK, rp.getValueInteger(LICZNIK, 0));
                        // The date rules depend on the device and installation, so they are
                        // recomputed once both are known.
                        aktualizujNastepnyPrzeglad();
                    }
                    else
                        processResponseError(response);
                }
            });
            executeRequest(rq);
        }
        // Clearing the type removes both date requirements, because the rule that sets them needs
        // a type.
        if (getMode() == Const.ActivityItemModes.ADD && field.is(IDTYPU) && field.isEmpty())
        {
            getItem(NASTEPNYPRZEGLADINSTALACJI).setRequired(false);
            getItem(NASTEPNYPRZEGLADURZADZENIA).setRequired(false);
        }
        // A type alone is not enough: a device or installation must also be set before the server
        // is asked.
        if (getMode() == Const.ActivityItemModes.ADD && field.is(IDTYPU) && (!field.isEmpty() && (!isEmpty(IDURZADZENIA) || !isEmpty(IDINSTALACJI))))
        {
            aktualizujNastepnyPrzeglad();
        }
    }

    private void aktualizujNastepnyPrzeglad()
    {
        if (!isEmpty(IDTYPU))
        {
            // One request reads the type's dictionary entry. When a device is set, setCurrent
            // switches the record context so the same request also returns that device's period.
            RequestGetFields rq = new RequestGetFields(Const.TableId.T_SLOWNIK, getValueInteger(IDTYPU));
            rq.add("infointeger");
            if (!isEmpty(IDURZADZENIA))
            {
                rq.setCurrent(Const.TableId.T_URZADZENIA, getValueInteger(IDURZADZENIA));
                rq.add("okresprzegladu");
            }
            rq.setOnResponseCallback(new OnResponseCallback()
            {
                @Override
                public void onResponse(Response response)
                {
                    if (response.isOK())
                    {
                        ResponseGetFields rp = (ResponseGetFields) response;
                        rp.setCurrent(Const.TableId.T_SLOWNIK, getValueInteger(IDTYPU));

                        // Both requirements are reset first. A type whose infointeger is not 0, or
                        // is missing (default -1), therefore leaves both dates optional.
                        getItem(NASTEPNYPRZEGLADINSTALACJI).setRequired(false);
                        getItem(NASTEPNYPRZEGLADURZADZENIA).setRequired(false);
                        if (rp.getValueInteger("infointeger", -1) == 0)
                        {
                            // A missing right only raises a toast. The requirements below are
                            // still applied.
                            if (!hasRight(Const.Rights.UPR_SERWIS_PRZEGLAD_OKRESOWY))
                                getApp().toastShort("Brak uprawnień do wprowadzania przeglądów tego typu!!!");
                            if (!isEmpty(IDURZADZENIA))
                            {
                                // The device date is required even when no period is stored. A
                                // period of 0 leaves the date empty for the user to fill in.
                                getItem(NASTEPNYPRZEGLADURZADZENIA).setRequired(true);
                                rp.setCurrent(Const.TableId.T_URZADZENIA, getValueInteger(IDURZADZENIA));
                                int okres = rp.getValueInteger("okresprzegladu", 0);
                                if (okres > 0)
                                    setValueLong(NASTEPNYPRZEGLADURZADZENIA,
                                        Utils.changeDate(Utils.currentDate(), 0, okres, 0));
                            }
                            else
                                getItem(NASTEPNYPRZEGLADINSTALACJI).setRequired(true);
                        }
                    }
                    else
                        processResponseError(response);
                }
            });
            executeRequest(rq);
        }
    }

    @Override
    protected FilterValues onGetListFilterValues(int tableIdList, int modeList, String filter, FilterValues filterValues,
        Intent intent, int menuId)
    {
        // When a device is being chosen, the archive filter is dropped, and the list is limited to
        // the current installation if one is set.
        if (tableIdList == Const.TableId.T_URZADZENIA && modeList == Const.ActivityListModes.CHOOSE)
        {
            filterValues.clear(ARC);
            if (!isEmpty(IDINSTALACJI))
            {
                filterValues.getItems().add(
                    new FilterValue(IDINSTALACJI, 1, Value.getValue(getValueInteger(IDINSTALACJI),
                        2), getDisplayValue(IDINSTALACJI), true, true));
            }
            // A refresh is requested so the list applies the new filter instead of showing old
            // rows.
            intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
        }
        else if (tableIdList == Const.TableId.T_WIADOMOSCHEAD_OK && modeList == Const.ActivityListModes.LIST)
        {
            filterValues.clear(ARC);
            // Message headers are filtered by both object id and table id, because the object id
            // alone could match a record in another table.
            filterValues.getItems().add(
                new FilterValue("idobiektu", 1, Value.getValue(getRecordId(), 2),
                    "Przegląd", true, true));
            filterValues.getItems().add(
                new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2),
                    "Przegląd", true, true));
        }
        else
            // wywołanie bazowe
            filterValues = super.onGetListFilterValues(tableIdList, modeList, filter, filterValues, intent, menuId);
        return filterValues;
    }

    @Override
    protected boolean onBeforeSetValue(MetadataItem field, Value value)
    {
        // The old value is compared before the new one is stored. Moving to a different
        // installation clears the device, so a device from another installation is not kept.
        if (field.is(IDINSTALACJI))
            if (field.getValue().asInteger() != value.asInteger())
                setValueEmpty(IDURZADZENIA);
        // The check runs before the new value is stored, so it tests whether the device was empty.
        // If so, the device's next date and counter are cleared.
        if (field.is(IDURZADZENIA) && isEmpty(IDURZADZENIA))
        {
            setValueEmpty(NASTEPNYPRZEGLADURZADZENIA);
            setValueEmpty(LICZNIK);
        }
        return super.onBeforeSetValue(field, value);
    }

}
