/*
 * Runs a document list screen with five extra actions. Each action acts only on the row that was
 * last long-pressed. Open, share and send call KSeFAkcje.pobierz with modes 1, 2 and 3. Hide and
 * reject call zapytajIZapisz with the flag name "ukryty" or "odrzucony". When that save succeeds,
 * the shared T_KSEF list and this list are both refreshed.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.view.Menu;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityKSeF extends ActivityList {
	private static final int MENU_KSEF_OTWORZ = 302;
	private static final int MENU_KSEF_UDOSTEPNIJ = 303;
	private static final int MENU_KSEF_WYSLIJ = 304;
	private static final int MENU_KSEF_UKRYJ = 305;
	private static final int MENU_KSEF_ODRZUC = 306;
	
	/* Pomocnicze */
	private Integer wybraneId = null;
	
	/**
	 * Remembers the long-pressed row so onExtrasClick can check that an action targets that same
	 * row.
	 */
	@Override protected void onItemLongClick(int id) {
		wybraneId = id;
		super.onItemLongClick(id);
	}
	
	/* Inicjalizacja */
	@Override protected int getInitMultiSelectMode() {
		return 2;
	}
	@Override protected void onGetListActions(Menu menu) {
		addListAction(MENU_KSEF_OTWORZ,"Otwórz",192,6,401,false,true,null,true);
		addListAction(MENU_KSEF_UDOSTEPNIJ,"Udostępnij",988,6,402,false,true,null,true);
		addListAction(MENU_KSEF_WYSLIJ,"Wyślij",850,6,403,false,true,null,true);
		addListAction(MENU_KSEF_UKRYJ, "Ukryj", 222, 6, 404, false, true, KSeFAkcje.PRAWO_UKRYWANIE, true);
		addListAction(MENU_KSEF_ODRZUC, "Odrzuć", 129, 6, 405, false, true, KSeFAkcje.PRAWO_ODRZUCANIE, true);
	}
	@Override public boolean onExtrasClick(int menuId, final int id) {
		// The range test works only because the five action ids run without gaps from 302 to 306.
		// If nothing was long-pressed, or a different row was, a toast is shown and true is
		// returned, so super never sees the click.
		if(menuId>=MENU_KSEF_OTWORZ && menuId<=MENU_KSEF_ODRZUC && (wybraneId==null || wybraneId!=id)) {
			getApp().toastLong("Najpierw wybierz dokument!");
			return true;
		} else {
			switch(menuId) {
			case MENU_KSEF_OTWORZ: 		KSeFAkcje.pobierz(this,id,1); break;
			case MENU_KSEF_UDOSTEPNIJ: 	KSeFAkcje.pobierz(this,id,2); break;
			case MENU_KSEF_WYSLIJ: 		KSeFAkcje.pobierz(this,id,3); break;
			case MENU_KSEF_UKRYJ:
			case MENU_KSEF_ODRZUC:
                KSeFAkcje.zapytajIZapisz(this,id,menuId==MENU_KSEF_UKRYJ ? "ukryty" : "odrzucony",new KSeFAkcje.PoZapisie() {
                    @Override public void run(boolean dokonano) {
                        if(dokonano) {
                            ActivityList.refresh(Const.TableId.T_KSEF);
                            refresh();
                        }
                    }

                });

				break;
			// Ids outside this class's actions go to the base list handling.
			default:					return super.onExtrasClick(menuId,id);
			}
			return true;
		}
	}
}
