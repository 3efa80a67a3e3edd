package app.pager;

import android.database.DataSetObservable;
import android.view.ViewGroup;

import androidx.fragment.app.e_2;

/**
 * Base for page adapters. Each instance has its own DataSetObservable for registered observers.
 */
public abstract class PagerAdapter {
    public final DataSetObservable observable = new DataSetObservable();

    public abstract void commitTransaction(e_2 view);

    public abstract void finishUpdate();

    public abstract e_2 instantiateItem(ViewGroup viewGroup, int position);

    public abstract void startUpdate(ViewGroup viewGroup);
}
