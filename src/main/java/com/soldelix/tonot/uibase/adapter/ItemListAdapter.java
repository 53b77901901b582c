/*
 * RecyclerView adapter base backed by a replaceable item list, with count and lookup helpers that
 * tolerate a null list. Subclasses create the holders and may override the empty bind.
 */
package com.soldelix.tonot.uibase.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ItemListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected LayoutInflater inflater;

    private List<T> items = new ArrayList<>();

    /**
     * Null or empty input is ignored, and the method returns this for chaining. Neither this
     * method nor clear2 calls any notify method.
     */
    public ItemListAdapter addAll2(Collection<T> theData) {
        if (theData != null && !theData.isEmpty()) {
            items.addAll(theData);
        }
        return this;
    }

    public void clear2() {
        if (items != null && !items.isEmpty()) {
            items.clear();
        }
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Returns null for a null or empty list and for an out-of-range position, for example position
     * 5 in a 3-item list.
     */
    public T getItem(int position) {
        if (items != null && !items.isEmpty()) {
            try {
                return items.get(position);
            }
            catch (IndexOutOfBoundsException IndexOutOfBoundsException) {
                return null;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int result;
        if (items == null) {
            result = 0;
        }
        else {
            result = items.size();
        }
        return result;
    }

    /**
     * Uses the preset inflater field if there is one. Otherwise it builds an inflater from the
     * given context on each call without storing it.
     */
    protected LayoutInflater getInflater(Context theCtx) {
        LayoutInflater layoutInflater;
        if (inflater == null) {
            layoutInflater = LayoutInflater.from(theCtx);
        }
        else {
            layoutInflater = inflater;
        }
        return layoutInflater;
    }

    /**
     * Stores the caller's list reference rather than a copy, so later changes by the caller show
     * through.
     */
    public void setItems(List<T> v) {
        items = v;
    }
    
    @Override
    public /*open*/ void onBindViewHolder(VH holder, int position) {
       
    }
}
