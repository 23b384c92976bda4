/*
 * Base list adapter over Parse objects that holds the item list and context for subclasses, which
 * supply getView. The list is held by reference: the constructor and setData store the caller's
 * list, and clearData empties that same object. None of these methods notify observers, so callers
 * must do so.
 */
package com.norvavio.barking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.parse.ParseObject;

import java.util.List;

abstract class AbstractAdapter<T extends ParseObject> extends BaseAdapter {
    private final Context mContext;

    protected List<T> mItems;

    public AbstractAdapter(Context context, List<T> items) {
        mContext = context;
        mItems = items;
    }

    /**
     * Empties the held list in place, which is the very list the caller passed in.
     */
    public final void clearData() {
        mItems.clear();
    }

    public final void setData(List<T> items) {
        mItems = items;
    }

    public final List<T> getData() {
        return mItems;
    }

    protected final Context getContext() {
        return mContext;
    }

    protected final LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        // A negative position gives null; a position past the end is not checked and reaches
        // List.get.
        return position >= 0 ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id.
        return Long.MIN_VALUE;
    }

    public String getObjectId(int position) {
        return mItems.get(position).getObjectId();
    }
}
