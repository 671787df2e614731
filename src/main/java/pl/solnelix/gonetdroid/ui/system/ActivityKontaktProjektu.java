/*
 * Detail screen for a project contact link that declares its column keys and adds one extra
 * context action, id 102, labelled as removing the link. The ODBYL and POTWIERDZIL keys also serve
 * the list screen as update fields.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityKontaktProjektu extends ActivityItem {
	public static final String IDKONTAKTU = "idkontaktu";
	public static final String IDINWESTYCJI = "idinwestycji";
	public static final String ODBYL = "odbyl";
	public static final String POTWIERDZIL = "potwierdzil";
	public static final String USUNIETY = "usuniety";
	@Override
	protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();
		addContextAction(102,"Usuń","Usuń powiązanie",109,ContextAction.EXTRA, false, false, true);
	}
}
