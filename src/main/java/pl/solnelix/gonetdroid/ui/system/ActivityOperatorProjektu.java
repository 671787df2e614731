/*
 * Item screen that adds a single delete context action, id 102, labelled as removing the link. It
 * also exposes three public field-name constants.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityOperatorProjektu extends ActivityItem {
	public static final String USUNIETY = "usuniety";
	public static final String IDINWESTYCJI = "idinwestycji";
	public static final String IDOPERATORA = "idoperatora";
	
	@Override
	protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();
		addContextAction(102, "Usuń", "Usuń powiązanie", 109, ContextAction.EXTRA, false, false, true);
	}
}
