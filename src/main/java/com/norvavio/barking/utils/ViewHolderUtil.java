package com.norvavio.barking.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * View-holder cache: the child views found in a row are kept in a SparseArray stored as the row's
 * tag, so each id is looked up only once per row.
 */
public class ViewHolderUtil {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View row, int id) {
        SparseArray<View> holder = (SparseArray<View>) row.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            row.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = row.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }

}
