package com.callara;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast list and episode screens. onCreate sets the subclass's layout through the
 * setContentView() hook and sets up the support action bar, with Up when the parent is reachable.
 * Up goes to the first class of getParentClassNamesArray(), the launcher.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Decides whether a screen shows Up. Every style but "none" has a parent to go to, and so has
     * a screen whose manifest names a parent.
     */
    public static class NavigationHelper
    {
        public boolean isReachable(Activity activity, String style)
        {
            // Either test is enough: any style but "none" shows Up, and a null style does too,
            // since "none".equals(null) is false.
            return !"none".equals(style) || NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read below, so the bar configured is the one
        // the layout sets up.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // With the toolbar off or no action bar, the title and Up stay as the theme gives them.
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout; called by onCreate right after super.onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Class names of the screens Up may go to; the first one is the parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /** Toolbar colours are not computed here, so this is called by no one but a subclass. */
    protected void onToolbarSwatchReady(int color, int textColor)
    {
    }

    /** Late ad loading; there is no ad service, so nothing calls this but a subclass. */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called by subclasses once they have inflated their menu; the flag says whether the menu is
     * shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
    {
        // The menu shows only when both the framework and the caller's flag allow it; the inflater
        // is not used here.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home is handled here only when Up could be shown; otherwise the superclass handles it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The array must hold at least one class name. FLAG_ACTIVITY_CLEAR_TOP brings back the
            // parent already on the stack and drops the screens above it, and finish() then closes
            // this one.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
