/*
 * Document list activity that adds an open action to the inherited list actions; choosing that
 * action opens the file of the clicked record from the documents table.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.view.Menu;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

/**
 * Lista dokumentów z akcją otwarcia pliku rekordu.
 */
public class ActivityDokumenty extends ActivityList {

    private static final int MENU_OTWORZ = 302;

    @Override
    protected void onGetListActions(Menu menu) {
        super.onGetListActions(menu);
        addListAction(MENU_OTWORZ, "Otw\u00f3rz", 192, 6, 401, false, true, null, true);
    }

    @Override
    public boolean onExtrasClick(int menuId, int id) {
        switch (menuId) {
            case MENU_OTWORZ:
                otworzPlikRekordu(Const.TableId.T_DOKUMENTY, id);
                return true;
            default:
                // Any other menu id goes to the base class handling.
                return super.onExtrasClick(menuId, id);
        }
    }
}
