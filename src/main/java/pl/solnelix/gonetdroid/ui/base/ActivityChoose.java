/*
 * Shows a pick list handed over through a blob id in the launching intent, lets the user filter
 * it, and returns the tapped item to the caller as an activity result. initController copies the
 * field, dictionary, refresh flag and source ids from the intent into ActivityChooseController.
 * Those values are read again when the refresh action builds a lookup request and when a click
 * builds the result intent. A refresh flushes the cached dictionary and sends a lookup whose
 * successful response replaces the adapter data. Typing in the search box is debounced through a
 * Handler message before the adapter filter runs.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import android.view.Menu;
import android.view.MenuItem;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.ChooseItems;
import pl.solnelix.gonetdroid.requests.RequestGetLookup;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseCache;
import pl.solnelix.gonetdroid.responses.ResponseGetLookup;
import pl.solnelix.gonetdroid.ui.AdapterChoose;
import pl.solnelix.gonetdroid.ui.BlobStorage;
import pl.solnelix.gonetdroid.ui.IcoHelper;

public class ActivityChoose extends BaseActivity implements Handler.Callback, AdapterView.OnItemClickListener {
    private static final int MENU_ACTION_REFRESH = 29;
    /**
     * Tags the lookup request so onResponse can tell its answer apart from other responses.
     */
    private static final int LOOKUP_TASK_ID = 25;
    private static final int FILTER_WHAT = 6;

    private ListView list;
    private AdapterChoose adapter;
    private EditText edtFind;
    /**
     * Created only when the list has more than 20 items and stays null otherwise, which is why
     * afterTextChanged checks it.
     */
    private Handler handler;

    /**
     * Typed view of the base controller, assigned in initController; it keeps the intent
     * parameters across activity recreation.
     */
    protected ActivityChooseController listController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        initializeComponents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh action exists only when the caller passed ALLOWREFRESH as true; the flag
        // defaults to false.
        if (listController.getAllowRefresh()) {
            MenuItem item = menu.add(0, MENU_ACTION_REFRESH, 0, "Od\u015bwie\u017c");
            item.setIcon(IcoHelper.getIcoResId(13));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onExtrasClick(int menuId, int id) {
        boolean result = true;
        switch (menuId) {
            case MENU_ACTION_REFRESH: {
                // The dictionary's cached entries are flushed first, then a cancellable lookup for
                // the same dictionary and field is sent under LOOKUP_TASK_ID.
                ResponseCache.flushDictionary(listController.getDictionary());
                executeRequest(new RequestGetLookup(listController.getDictionary(), listController.getField()).setCancellable(true).setTaskId(LOOKUP_TASK_ID));
                break;
            }
            default: {
                result = super.onExtrasClick(menuId, id);
                break;
            }
        }
        return result;
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        // super.onResponse runs first and may already mark the response processed. Only
        // unprocessed lookup responses with this task id are handled here, and both the success
        // and the error path mark them processed.
        if (!response.isProcessed()) {
            if (response.isTask(LOOKUP_TASK_ID) && response.getRequest() instanceof RequestGetLookup) {
                if (response.isOK()) {
                    ResponseGetLookup rp = (ResponseGetLookup)response;
                    // A successful lookup replaces the whole item list shown by the adapter.
                    adapter.setData(new ChooseItems(rp.getData()));
                    adapter.notifyDataSetChanged();
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }
        }
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();

        list = (ListView) getControl(R.id.lsvList);
        adapter = new AdapterChoose(this);

        int position = 0;
        Intent intent = getIntent();
        ChooseItems items = null;
        if (intent != null) {
            // Items come from BlobStorage under the BLOBID extra, with -1 when the extra is
            // absent. The ID extra is the currently chosen item's id, turned into a list position
            // so the list opens scrolled to it.
            items = ChooseItems.fromByteArray(BlobStorage.getBlob(intent.getLongExtra("pl.solnelix.gonetdroid.BLOBID", -1)));
            int id = intent.getIntExtra("pl.solnelix.gonetdroid.ID", -1);
            position = items.getPosition(id);
        }
        adapter.setData(items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setSelection(position);

        edtFind = (EditText) getControl(R.id.edtFind);
        // The search box is kept only for long lists: 21 items show it, while 20 hide it.
        if (adapter.getCount() > 20) {
            edtFind.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (handler != null) {
                        // Each keystroke drops the pending filter message and schedules a new one
                        // after Const.Ui.TRIGGER_SERACH milliseconds. The filter therefore runs
                        // once, after typing pauses.
                        handler.removeMessages(FILTER_WHAT);
                        handler.sendEmptyMessageDelayed(FILTER_WHAT, Const.Ui.TRIGGER_SERACH);
                    }
                }
            });
            handler = new Handler(this);
        } else {
            edtFind.setVisibility(View.GONE);
        }
        Intent i = getIntent();
        if (i != null) {
            setTitle(i.getStringExtra("pl.solnelix.gonetdroid.TITLE"));
            if (getSupportActionBar() != null) {
                // The same ICO extra, defaulting to 0, supplies both the action bar icon and the
                // logo.
                getSupportActionBar().setIcon(IcoHelper.getIcoResId(i.getIntExtra("pl.solnelix.gonetdroid.ICO", 0)));
                getSupportActionBar().setLogo(IcoHelper.getIcoResId(i.getIntExtra("pl.solnelix.gonetdroid.ICO", 0)));
            }
        }
    }

    @Override
    protected void initController(Bundle savedInstanceState) {
        super.initController(savedInstanceState);
        // This cast holds because getControllerClass names ActivityChooseController as the
        // controller type.
        listController = (ActivityChooseController) controller;
        Intent i = getIntent();
        if (i != null) {
            listController.setField(i.getStringExtra("pl.solnelix.gonetdroid.FIELD"));
            listController.setDictionary(i.getStringExtra("pl.solnelix.gonetdroid.DICTIONARY"));
            listController.setAllowRefresh(i.getBooleanExtra("pl.solnelix.gonetdroid.ALLOWREFRESH", false));
            listController.setSourceTableId(i.getIntExtra("pl.solnelix.gonetdroid.SOURCETABLEID", -1));
            // Source ids default to -1 when the caller did not pass them.
            listController.setSourceRecordId(i.getIntExtra("pl.solnelix.gonetdroid.SOURCERECORDID", -1));
        }
    }

    @Override
    public Class getControllerClass() {
        return ActivityChooseController.class;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case FILTER_WHAT: {
                ((AdapterChoose) list.getAdapter()).getFilter().filter(edtFind.getText());
                break;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first clears a non-empty filter; only a second back with an empty box closes the
        // screen.
        if (!Utils.isEmpty(edtFind.getText().toString())) {
            edtFind.setText("");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click listener is detached so repeated taps are ignored while the result is set and
        // the activity finishes. The finally block reattaches it after 600 ms, even if building
        // the result throws.
        list.setOnItemClickListener(null);
        try {
            ChooseItem item = (ChooseItem)adapter.getItem(position);
            Intent i = new Intent();
            // Field, dictionary and source ids are echoed back so the caller can tell which field
            // and record the chosen item belongs to.
            i.putExtra("pl.solnelix.gonetdroid.FIELD", listController.getField());
            i.putExtra("pl.solnelix.gonetdroid.DICTIONARY", listController.getDictionary());
            i.putExtra("pl.solnelix.gonetdroid.CHOOSEITEM", item);
            i.putExtra("pl.solnelix.gonetdroid.SOURCERECORDID", listController.getSourceRecordId());
            i.putExtra("pl.solnelix.gonetdroid.SOURCETABLEID", listController.getSourceTableId());
            setResult(Activity.RESULT_OK, i);
            finish();
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    list.setOnItemClickListener(ActivityChoose.this);
                }
            }, 600);
        }
    }
}
