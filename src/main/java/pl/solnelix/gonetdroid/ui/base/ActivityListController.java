/*
 * Holds the state of a server-backed list screen: which table, view and mapping are shown, the
 * paging window, the filter, sort, grouping and summary choices, and a set of selected record ids.
 * refresh() turns that state into a RequestGetListItems in list mode, or a RequestGetChooseItems
 * in any other mode. The refreshing flag blocks further requests until onHandleResponse sees the
 * matching response. next() and prev() shift the page window by the page size and then refresh.
 * The state survives activity recreation because the constructor reads back the same bundle keys
 * that onSaveInstanceState writes.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Actions;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.FilterItems;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.Mapping;
import pl.solnelix.gonetdroid.entities.MappingData;
import pl.solnelix.gonetdroid.entities.MappingWithData;
import pl.solnelix.gonetdroid.entities.MappingsWithData;
import pl.solnelix.gonetdroid.entities.Summaries;
import pl.solnelix.gonetdroid.entities.Summary;
import pl.solnelix.gonetdroid.entities.ViewDefinition;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestGetChooseItems;
import pl.solnelix.gonetdroid.requests.RequestGetListItems;
import pl.solnelix.gonetdroid.responses.Response;

public class ActivityListController extends BaseActivityController {

    /**
     * Rows of the current page. The field is null before the first load, and isEmpty() and count()
     * treat null the same as an empty set.
     */
    private DataSet data;
    private int actionId;
    private int tableId;
    private int viewId;
    private MappingsWithData mappingsWithData;
    /**
     * Page size sent with every request. It is also the step that next() and prev() add to or take
     * from fromRec.
     */
    protected int recCount;
    /**
     * Page size read from the preference. A saved-state restore overrides only recCount, so this
     * keeps the preference value.
     */
    protected int defRecCount;
    /**
     * Zero-based offset of the first record requested.
     */
    private int fromRec;
    /**
     * Position in mappingsWithData, not a mapping id. getMappingId() translates the position into
     * the id that requests carry.
     */
    private int currentMappingIndex;
    private boolean filtering;
    private FilterValues filterValues;
    private FilterItems filterItems;
    private ViewDefinition viewDefinition;
    private int mode;
    private String field;
    private Actions actions;
    /**
     * True from the moment refresh() sends a list or choose request until onHandleResponse
     * receives its response. Paging and refreshing are ignored while it is set.
     */
    protected boolean refreshing = false;
    private boolean quietRefresh = false;
    private String sortOrder;
    private int sortDirection;

    private int sourceTableId;
    private int sourceRecordId;
    private String values;
    private int multiSelectMode;
    private boolean multiselect = false;
    /**
     * Ids of the selected records. getSelected() creates the list lazily, so code reads it through
     * that getter rather than through the field.
     */
    private ArrayList<Integer> selected;
    private String groupBy;
    /**
     * Position in summaries, as setSummaryByName stores the loop index. needSummaries() treats a
     * negative value as no summary chosen.
     */
    private int summaryId;
    private int groupSummaryId;
    private long responseTimeLoad;
    private long responseTimeParse;

    private Summaries summaries;

    private int menuId;

    /**
     * readPref() runs first so that recCount has its preference value. That value then serves as
     * the default when restoring from the bundle.
     */
    public ActivityListController(Activity activity, Bundle savedInstanceState) {
        super(activity, savedInstanceState);
        readPref();
        fromRec = 0;
        currentMappingIndex = 0;
        filtering = false;
        sortOrder = "";
        sortDirection = 0;
        mode = Const.ActivityListModes.LIST;

        // Each key here must match the one written in onSaveInstanceState. Reads without an
        // explicit default give 0, false or null when the key is missing.
        if (savedInstanceState != null) {
            recCount = savedInstanceState.getInt("pl.solnelix.gonetdroid.RECCOUNT", recCount);
            fromRec = savedInstanceState.getInt("pl.solnelix.gonetdroid.FROMREC", fromRec);
            currentMappingIndex = savedInstanceState.getInt("pl.solnelix.gonetdroid.CURRENTMAPPING", currentMappingIndex);
            filtering = savedInstanceState.getBoolean("pl.solnelix.gonetdroid.FILTERING", filtering);
            filterValues = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.FILTERVALUES");
            filterItems = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.FILTERITEMS");
            viewDefinition = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.VIEWDEFINITION");
            mode = savedInstanceState.getInt("pl.solnelix.gonetdroid.ACTIVITYLISTMODE", mode);
            field = savedInstanceState.getString("pl.solnelix.gonetdroid.FIELD");
            actions = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.ACTIONS");
            actionId = savedInstanceState.getInt("pl.solnelix.gonetdroid.ACTIONID", actionId);
            tableId = savedInstanceState.getInt("pl.solnelix.gonetdroid.TABLEID", tableId);
            sortDirection = savedInstanceState.getInt("pl.solnelix.gonetdroid.SORTDIRECTION", sortDirection);
            // No default is passed here, so a missing key leaves sortOrder null rather than the
            // empty string set above.
            sortOrder = savedInstanceState.getString("pl.solnelix.gonetdroid.SORTORDER");
            mappingsWithData = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.MAPPINGSWITHDATA");
            viewId = savedInstanceState.getInt("pl.solnelix.gonetdroid.VIEWID", viewId);
            sourceTableId = savedInstanceState.getInt("pl.solnelix.gonetdroid.SOURCETABLEID", sourceTableId);
            values = savedInstanceState.getString("pl.solnelix.gonetdroid.VALUES");
            multiSelectMode = savedInstanceState.getInt("pl.solnelix.gonetdroid.MULTISELECTMODE");
            multiselect = savedInstanceState.getBoolean("pl.solnelix.gonetdroid.MULTISELECT");
            selected = savedInstanceState.getIntegerArrayList("pl.solnelix.gonetdroid.IDS");
            sourceRecordId = savedInstanceState.getInt("pl.solnelix.gonetdroid.SOURCERECORDID", sourceRecordId);
            groupBy = savedInstanceState.getString("pl.solnelix.gonetdroid.GROUPBY");
            groupSummaryId = savedInstanceState.getInt("pl.solnelix.gonetdroid.GROUPSUMMARYID");
            summaryId = savedInstanceState.getInt("pl.solnelix.gonetdroid.SUMMARYID");
            summaries = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.SUMMARIES");
            responseTimeLoad = savedInstanceState.getLong("pl.solnelix.gonetdroid.TIMELOAD");
            responseTimeParse = savedInstanceState.getLong("pl.solnelix.gonetdroid.TIMEPARSE");
            menuId = savedInstanceState.getInt("pl.solnelix.gonetdroid.MENUID");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys below are the same ones the constructor reads. Renaming a key on only one side
        // would lose that value on recreation.
        super.onSaveInstanceState(outState);
        outState.putInt("pl.solnelix.gonetdroid.RECCOUNT", recCount);
        outState.putInt("pl.solnelix.gonetdroid.FROMREC", fromRec);
        outState.putInt("pl.solnelix.gonetdroid.CURRENTMAPPING", currentMappingIndex);
        outState.putBoolean("pl.solnelix.gonetdroid.FILTERING", filtering);
        outState.putParcelable("pl.solnelix.gonetdroid.FILTERITEMS", filterItems);
        outState.putParcelable("pl.solnelix.gonetdroid.FILTERVALUES", filterValues);
        outState.putParcelable("pl.solnelix.gonetdroid.VIEWDEFINITION", viewDefinition);
        outState.putInt("pl.solnelix.gonetdroid.ACTIVITYLISTMODE", mode);
        outState.putString("pl.solnelix.gonetdroid.FIELD", field);
        outState.putParcelable("pl.solnelix.gonetdroid.ACTIONS", actions);
        outState.putInt("pl.solnelix.gonetdroid.ACTIONID", actionId);
        outState.putInt("pl.solnelix.gonetdroid.TABLEID", tableId);
        outState.putInt("pl.solnelix.gonetdroid.SORTDIRECTION", sortDirection);
        outState.putString("pl.solnelix.gonetdroid.SORTORDER", sortOrder);
        outState.putParcelable("pl.solnelix.gonetdroid.MAPPINGSWITHDATA", mappingsWithData);
        outState.putInt("pl.solnelix.gonetdroid.VIEWID", viewId);
        outState.putInt("pl.solnelix.gonetdroid.SOURCETABLEID", sourceTableId);
        outState.putString("pl.solnelix.gonetdroid.VALUES", values);
        outState.putInt("pl.solnelix.gonetdroid.MULTISELECTMODE", multiSelectMode);
        outState.putBoolean("pl.solnelix.gonetdroid.MULTISELECT", multiselect);
        // Going through getSelected() means a non-null list is always written, even when nothing
        // was ever selected.
        outState.putIntegerArrayList("pl.solnelix.gonetdroid.IDS", getSelected());
        outState.putInt("pl.solnelix.gonetdroid.SOURCERECORDID", sourceRecordId);
        outState.putString("pl.solnelix.gonetdroid.GROUPBY", groupBy);
        outState.putInt("pl.solnelix.gonetdroid.GROUPSUMMARYID", groupSummaryId);
        outState.putInt("pl.solnelix.gonetdroid.SUMMARYID", summaryId);
        outState.putParcelable("pl.solnelix.gonetdroid.SUMMARIES", summaries);
        outState.putLong("pl.solnelix.gonetdroid.TIMELOAD", responseTimeLoad);
        outState.putLong("pl.solnelix.gonetdroid.TIMEPARSE", responseTimeParse);
        outState.putInt("pl.solnelix.gonetdroid.MENUID", menuId);
    }

    /**
     * Parses the stored page-size preference string. Any exception, for example a
     * NumberFormatException on a non-numeric value, falls back to Const.Default.REC_COUNT. Both
     * the current and the default page size receive the same result.
     */
    protected void readPref() {
        try {
            recCount = Integer.parseInt(Utils.getApp().getPref().getString("pref_lists_default_rec_count", Const.Default.REC_COUNT_STRING));
            defRecCount = recCount;
        } catch (Exception e) {
            recCount = Const.Default.REC_COUNT;
            defRecCount = recCount;
        }
    }

    /**
     * Returns true both before any data is loaded and when the loaded set has no rows.
     */
    public boolean isEmpty() {
        return ((data == null) || (data.isEmpty()));
    }

    public DataSet getDataSet() {
        return data;
    }

    /**
     * Returns 0 when no mappings are loaded yet.
     */
    public int getDefaultMappingId() {
        return mappingsWithData != null ? mappingsWithData.getDefaultMappingId() : 0;
    }

    /**
     * Converts currentMappingIndex into the mapping id that refresh() sends. It returns 0 while
     * mappingsWithData is null.
     */
    public int getMappingId() {
        return mappingsWithData != null ? mappingsWithData.getMappingId(currentMappingIndex) : 0;
    }

    public void setDataSet(DataSet data) {
        this.data = data;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getTableId() {
        return tableId;
    }

    public int getViewId() {
        return viewId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public MappingsWithData getMappingsWithData() {
        return mappingsWithData;
    }

    public void setMappingsWithData(MappingsWithData mappings) {
        mappingsWithData = mappings;
    }

    public FilterValues getFilterValues() {
        return filterValues;
    }

    public void setFilterValues(FilterValues filterValues) {
        this.filterValues = filterValues;
    }

    public FilterItems getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(FilterItems filterItems) {
        this.filterItems = filterItems;
    }

    public int getRecCount() {
        return recCount;
    }

    public int getDefRecCount() {
        return defRecCount;
    }

    /**
     * An empty JSON array stands for no filter, so requests never receive a null condition.
     */
    protected JSONArray getCondition() {
        return filterValues == null ? new JSONArray() : filterValues.getCondition();
    }

    /**
     * Does nothing while a previous list or choose request is still pending. Otherwise it clears
     * the selection so that ids from the old rows do not carry over. It then sends a cancellable
     * request built from the current getters.
     */
    public void refresh() {
        if (!refreshing) {
            // The flag is raised before sending, so any call made before the response arrives
            // returns at the guard above.
            refreshing = true;
            unselectAll();
            // mode 3 loads a plain list, any other mode loads items to choose from
            if (getMode() == Const.ActivityListModes.LIST)
                executeRequest(quiet(new RequestGetListItems(getMappingId(), getCondition(), getFromRec(), getRecCount(), getSortOrder(), getSortDirection(), getGroupBy(), getSummaryId(), getGroupSummaryId(), getSourceTableId()).setCancellable(true)));
            else
                executeRequest(quiet(new RequestGetChooseItems(getTableId(), getMappingId(), getCondition(), getFromRec(), getRecCount(), getSortOrder(), getSortDirection(), getSourceTableId(), getField(), getSourceRecordId()).setCancellable(true)));
        }
    }

    /**
     * A quiet refresh (pull-to-refresh, which shows its own spinner) sends the next list request
     * without the wait dialog; the flag is used up by that request.
     */
    public void setQuietRefresh(boolean quietRefresh) {
        this.quietRefresh = quietRefresh;
    }

    /**
     * Reads the one-shot flag and resets it before building the result. Only the first request
     * made after setQuietRefresh(true) becomes quiet.
     */
    private Request quiet(Request request) {
        boolean q = quietRefresh;
        quietRefresh = false;
        return q ? request.asQuiet() : request;
    }

    private int getSourceRecordId() {
        return sourceRecordId;
    }

    /**
     * Only list and choose responses clear the flag. Responses to any other request type leave a
     * pending refresh marked as in progress.
     */
    @Override
    protected void onHandleResponse(Response response) {
        super.onHandleResponse(response);
        if ((response.getRequest() instanceof RequestGetListItems)
                || (response.getRequest() instanceof RequestGetChooseItems)
                ) {
            refreshing = false;
        }
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public int getSortDirection() {
        return sortDirection;
    }


    /**
     * Moves the window forward one page. For example, fromRec 0 with recCount 20 becomes 20. No
     * upper bound is applied here. The guard stops a second tap from advancing the offset while a
     * load is in flight.
     */
    public void next() {
        if (refreshing) return;
        fromRec += recCount;
        refresh();
    }

    /**
     * Moves back one page and clamps at the start. For example, fromRec 10 with recCount 20 gives
     * -10, which is reset to 0.
     */
    public void prev() {
        if (refreshing) return;
        fromRec -= recCount;
        if (fromRec < 0)
            fromRec = 0;
        refresh();
    }

    /**
     * Returns null while no mappings are loaded, and likewise for the two getters below.
     */
    public MappingData getCurrentMappingData() {
        return mappingsWithData != null ? mappingsWithData.getMappingData(currentMappingIndex) : null;
    }

    public Mapping getCurrentMapping() {
        return mappingsWithData != null ? mappingsWithData.getMapping(currentMappingIndex) : null;
    }

    public MappingWithData getCurrentMappingWithData() {
        return mappingsWithData != null ? mappingsWithData.get(currentMappingIndex) : null;
    }

    public int getFromRec() {
        return fromRec;
    }

    public int count() {
        return isEmpty() ? 0 : data.count();
    }

    public boolean isFiltering() {
        return filtering;
    }

    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    /**
     * Searches the loaded mappings by id and selects the first match. An id of zero or less, an
     * unknown id, or an unloaded mapping list leaves the current index unchanged.
     */
    public void setMappingId(int mappingId) {
        if (mappingsWithData != null && mappingId > 0) {
            for (int i = 0; i < mappingsWithData.size(); i++)
                if (mappingsWithData.getMappingId(i) == mappingId) {
                    currentMappingIndex = i;
                    break;
                }
        }
    }

    public int getCurrentMappingIndex() {
        return currentMappingIndex;
    }

    /**
     * Returns an empty string rather than null when there are no mappings or no mapping at the
     * current position.
     */
    public String getCurrentMappingName() {
        if (mappingsWithData == null)
            return "";
        else {
            Mapping mapping = mappingsWithData.getMapping(currentMappingIndex);
            return mapping != null ? mapping.getCaption() : "";
        }
    }

    /**
     * Stores the position as given, with no range check against mappingsWithData.
     */
    public void setCurrentMappingIndex(int currentMappingIndex) {
        this.currentMappingIndex = currentMappingIndex;
    }

    public void setFromRec(int fromRec) {
        this.fromRec = fromRec;
    }

    public ViewDefinition getViewDefinition() {
        return viewDefinition;
    }

    public void setViewDefinition(ViewDefinition viewDefinition) {
        this.viewDefinition = viewDefinition;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSortDirection(int sortDirection) {
        this.sortDirection = sortDirection;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Actions getActions() {
        return actions;
    }

    public void setActions(Actions actions) {
        this.actions = actions;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public int getSourceTableId() {
        return sourceTableId;
    }

    public void setSourceTableId(int sourceTableId) {
        this.sourceTableId = sourceTableId;
    }

    public void setSourceRecordId(int sourceRecordId) {
        this.sourceRecordId = sourceRecordId;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }

    /**
     * Creates the list on first use, so callers never receive null.
     */
    public ArrayList<Integer> getSelected() {
        if (selected == null)
            selected = new ArrayList<>();
        return selected;
    }

    /**
     * Copies the boxed ids into a primitive array in the order they were selected.
     */
    public int[] getSelectedAsIntArray() {
        int[] result = new int[getSelected().size()];
        for (int i = 0; i < result.length; i++)
            result[i] = getSelected().get(i);
        return result;
    }

    /**
     * indexOf boxes the id and compares by equals, so matching is by value.
     */
    public boolean isSelected(int id) {
        return getSelected().indexOf(id) >= 0;
    }

    public int selectedCount() {
        return getSelected().size();
    }

    /**
     * Adds the id only when it is absent, so the list never holds duplicates through this method.
     */
    public void select(int id) {
        if (getSelected().indexOf(id) < 0)
            getSelected().add(id);
    }

    /**
     * Adds the id if it is absent and removes it if present. Calling it twice with the same id
     * restores the original selection.
     */
    public void toggleSelect(int id) {
        if (getSelected().indexOf(id) < 0)
            getSelected().add(id);
        else
            unselect(id);
    }

    public void unselect(int id) {
        // The cast selects remove(Object). Without it, remove(int) would treat the id as a list
        // position.
        getSelected().remove((Integer) id);
    }

    /**
     * Only works when multiSelectMode is non-zero and a data set is given. It replaces the
     * selection with the "id" value of every row, walking from first() until eof(), so it leaves
     * the data set positioned at its end.
     */
    public void selectAll(DataSet dataSet) {
        if (getMultiSelectMode() == 0 || getSelected() == null || dataSet == null)
            return;
        getSelected().clear();
        dataSet.first();
        while (!dataSet.eof()) {
            select(dataSet.getValue("id").asInteger());
            dataSet.next();
        }
    }

    public void unselectAll() {
        getSelected().clear();
    }

    /**
     * Drops every selected id that cannot be located in the given data. The loop runs backwards so
     * that removing an entry does not shift entries still to be checked.
     */
    public void invalidateSelection(DataSet data) {
        for (int i = getSelected().size() - 1; i >= 0; i--) {
            if (!data.locate("id", getSelected().get(i).intValue()))
                getSelected().remove(i);
        }
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public void setSummaryId(int summaryId) {
        this.summaryId = summaryId;
    }

    /**
     * Case-insensitive name match that stores the matching position as summaryId. Without
     * summaries or a match, summaryId keeps its value.
     */
    public void setSummaryByName(String name) {
        if (hasSummaries()) {
            for (int i = 0; i < summaries.size(); i++)
                if (summaries.get(i).getName().equalsIgnoreCase(name)) {
                    summaryId = i;
                    break;
                }
        }
    }

    public void setGroupSummaryId(int groupSummaryId) {
        this.groupSummaryId = groupSummaryId;
    }

    public Summary findSummary(int index) {
        return summaries != null ? summaries.get(index) : null;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public Summaries getSummaries() {
        return summaries;
    }

    public boolean hasSummaries() {
        return summaries != null && summaries.size() > 0;
    }

    public void setSummaries(Summaries summaries) {
        this.summaries = summaries;
    }

    public int getGroupSummaryId() {
        return groupSummaryId;
    }

    public int getSummaryId() {
        return summaryId;
    }

    /**
     * True only when a summary or group summary is chosen (id >= 0) but the summaries are missing,
     * empty, or have no entry at a chosen position. For example, with summaryId 2, groupSummaryId
     * -1 and a non-null entry at 2, the result is false. When both ids are negative, the result is
     * always false.
     */
    public boolean needSummaries() {
        return (summaryId >= 0 || groupSummaryId >= 0) ?  (summaries == null || summaries.size() == 0 || (summaryId >= 0 && summaries.get(summaryId) == null) || (groupSummaryId >= 0 && summaries.get(groupSummaryId) == null)) : false;
    }

    public Summary getCurrentSummary() {
        return findSummary(summaryId);
    }

    public Summary getGroupSummary() {
        return findSummary(groupSummaryId);
    }

    /**
     * Load and parse times from the last response. They are kept in the saved state so they
     * outlive recreation.
     */
    public void setResponseTime(long timeLoad, long timeParse) {
        responseTimeLoad = timeLoad;
        responseTimeParse = timeParse;
    }

    public long getResponseTimeLoad() {
        return responseTimeLoad;
    }

    public long getResponseTimeParse() {
        return responseTimeParse;
    }

    public int getMultiSelectMode() {
        return multiSelectMode;
    }

    public void setMultiSelectMode(int multiSelectMode) {
        this.multiSelectMode = multiSelectMode;
    }

    public boolean getMultiSelect() {
        return multiselect;
    }

    public void setMultiSelect(boolean multiselect) {
        this.multiselect = multiselect;
    }

    public boolean hasOrderFields() {
        return getViewDefinition() != null && getViewDefinition().hasOrderFields();
    }

    public boolean hasGroupFields() {
        return getViewDefinition() != null && getViewDefinition().hasGroupFields();
    }

    public boolean hasWhereFields() {
        return getViewDefinition() != null && getViewDefinition().hasWhereFields();
    }

    /**
     * Returns an empty string when no summaries are loaded, no summary is chosen, or no summary
     * exists at the chosen position.
     */
    public String getCurrentSummaryName() {
        if (hasSummaries() && summaryId >= 0) {
            Summary summary = getCurrentSummary();
            return summary != null ? summary.getName() : "";
        } else
            return "";
    }

    /**
     * Selects the first mapping whose caption matches the name, ignoring case. Without loaded
     * mappings or a match, the current index stays unchanged.
     */
    public void setCurrentMappingByName(String name) {
        if (mappingsWithData == null || mappingsWithData.size() == 0)
            return;
        for (int i = 0; i < mappingsWithData.size(); i++)
            if (mappingsWithData.getMapping(i).getCaption().equalsIgnoreCase(name)) {
                currentMappingIndex = i;
                break;
            }
    }

    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }
}
