/*
 * Abstract pager adapter that holds a DataSetObservable for change observers. Subclasses create
 * item fragments, commit them, and bracket updates with startUpdate and finishUpdate.
 */
package app.pager;

import android.database.DataSetObservable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class PagerAdapter {
    public final DataSetObservable observable = new DataSetObservable();

    public abstract void commitTransaction(Fragment fragment);

    public abstract void finishUpdate();

    public abstract Fragment instantiateItem(ViewGroup viewGroup, int position);

    public abstract void startUpdate(ViewGroup viewGroup);
}
