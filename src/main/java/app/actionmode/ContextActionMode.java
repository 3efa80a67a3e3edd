/*
 * Implements an action mode that keeps its menu in a MenuBuilder and shows its title, subtitle and
 * custom view through an ActionBarContextView. Item clicks, menu preparation and teardown are
 * forwarded to the supplied Callback. The instance registers itself as the menu's callback, so
 * menu selections and mode changes come back through it to that Callback. finish runs the destroy
 * callback at most once, guarded by the finished flag.
 */
package app.actionmode;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ContextActionMode extends ActionMode implements MenuBuilder.Callback {
    public final Context context;
    public final ActionBarContextView contextView;
    public final Callback callback;
    public final MenuBuilder menu;

    public boolean finished;
    /**
     * Held weakly so the mode does not keep the custom view alive. getCustomView returns null once
     * the view has been collected or when none was set.
     */
    public WeakReference<View> customViewRef;

    public ContextActionMode(Context context, ActionBarContextView contextView, Callback callback) {
        this.context = context;
        this.contextView = contextView;
        this.callback = callback;
        // Built on the context view's context rather than the constructor's, so inflated items
        // follow the bar's theme. Items default to showing as actions when there is room.
        MenuBuilder menuBuilder = new MenuBuilder(contextView.getContext());
        menuBuilder.setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu = menuBuilder;
        this.menu.setCallback(this);
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // The callback's result goes back to the MenuBuilder, which uses it to tell whether the
        // selection was handled.
        return this.callback.onActionItemClicked(this, item);
    }


    @Override
    public final void onMenuModeChange(MenuBuilder menu) {
        // Re-runs onPrepareActionMode before the presenter is refreshed; the context view skips a
        // null presenter.
        invalidate();
        this.contextView.showOverflowMenu();
    }


    @Override
    public final void finish() {
        if (this.finished) {
            return;
        }
        // Set before any callback runs, so a re-entrant finish call from onDestroyActionMode
        // returns early instead of destroying twice.
        this.finished = true;
        this.contextView.sendAccessibilityEvent(32);
        this.callback.onDestroyActionMode(this);
    }


    @Override
    public final android.view.View getCustomView() {
        Reference ref = this.customViewRef;
        return ref != null ? (android.view.View) ref.get() : null;
    }


    @Override
    public final MenuBuilder getMenu() {
        return this.menu;
    }


    @Override
    public final MenuInflater getMenuInflater() {
        // Creates a new inflater on each call, tied to the context view's context so inflated
        // items match the menu built in the constructor.
        return new SupportMenuInflater(this.contextView.getContext());
    }


    @Override
    public final CharSequence getSubtitle() {
        return this.contextView.getSubtitle();
    }


    @Override
    public final CharSequence getTitle() {
        return this.contextView.getTitle();
    }


    @Override
    public final void invalidate() {
        // Lets the callback add, remove or update items in the existing menu; no view is refreshed
        // here.
        this.callback.onPrepareActionMode(this, this.menu);
    }


    @Override
    public final boolean isTitleOptional() {
        return this.contextView.isTitleOptional();
    }


    @Override
    public final void setCustomView(android.view.View view) {
        this.contextView.setCustomView(view);
        // Stores null rather than a reference to null, so getCustomView's null check covers the
        // cleared case.
        this.customViewRef = view != null ? new WeakReference(view) : null;
    }


    @Override
    public final void setSubtitle(int subtitleResId) {
        // Resolves the resource with the constructor's context and delegates to the CharSequence
        // overload.
        this.setSubtitle(this.context.getString(subtitleResId));
    }


    @Override
    public final void setSubtitle(CharSequence subtitle) {
        this.contextView.setSubtitle(subtitle);
    }


    @Override
    public final void setTitle(int titleResId) {
        this.setTitle(this.context.getString(titleResId));
    }


    @Override
    public final void setTitle(CharSequence title) {
        this.contextView.setTitle(title);
    }


    @Override
    public final void setTitleOptionalHint(boolean titleOptional) {
        // The super call records the hint, so ActionMode's own getter agrees with the context
        // view.
        super.setTitleOptionalHint(titleOptional);
        this.contextView.setTitleOptional(titleOptional);
    }
}
