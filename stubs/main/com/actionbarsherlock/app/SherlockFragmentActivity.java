// Stand-in for ActionBarSherlock's SherlockFragmentActivity: only what the app calls, handed on to the platform action bar.
package com.actionbarsherlock.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.view.MenuInflater;
import android.view.Window;

public class SherlockFragmentActivity extends FragmentActivity {

    /** setUiOptions(int) of the returned window is what the app calls. */
    public Window getSherlock() {
        return getWindow();
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public MenuInflater getSupportMenuInflater() {
        return getMenuInflater();
    }
}
