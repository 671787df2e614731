/*
 * Adds the T_POCZTAKONF table, the given mailbox id and "opcje" to a RequestGetFields request, and
 * caches the answer per mailbox when the app's response cache is enabled.
 */
package pl.solnelix.gonetdroid.requests;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;

/**
 * Request do pobierania konfiguracji skrzynki
 */
public class RequestGetMailBoxConfig extends RequestGetFields implements DBCacheableRequest {

    public RequestGetMailBoxConfig(int mailBoxId) {
        super();
        this.mailBoxId = mailBoxId;
        add(Const.TableId.T_POCZTAKONF, mailBoxId, "opcje");
    }

    /**
     * Identyfikator skrzynki
     */
    private int mailBoxId;
    public boolean isCacheable() {
        return Utils.getApp().getCacheResponse();
    }


    public String getKey() {
        // The mailbox id is the only variable part of the key, so mailbox 7 and mailbox 8 get
        // separate cache entries.
        return getBaseKey("getMailBoxConfig", true, false, "" + mailBoxId);
    }

}
