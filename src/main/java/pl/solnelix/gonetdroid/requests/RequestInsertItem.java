/*
 * Reuses RequestItem's item list and its streamed serialization but sends the data as
 * "insertItem", with its own wait and error text; the reply type stays ResponseInteger from the
 * parent.
 */
package pl.solnelix.gonetdroid.requests;

import java.util.ArrayList;

import pl.solnelix.gonetdroid.entities.ItemData;

public class RequestInsertItem extends RequestItem {
    private static final String METHOD = "insertItem";
    private static final String MESSAGE = "Zapisywanie danych ...";
    private static final String ERRORMESSAGE = "zapisywania danych";

    public RequestInsertItem() {
        // The parent's no-argument constructor creates the empty list that add() appends to.
        super();
    }

    /**
     * The implicit parent constructor first creates an empty list, which this assignment then
     * replaces with the given one.
     */
    public RequestInsertItem(ArrayList<ItemData> data) {
        this.data = data;
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    public String getWaitMessage() {
        return MESSAGE;
    }

    @Override
    public String getErrorMessage() {
        return ERRORMESSAGE;
    }
}
