/*
 * A MultiType adapter with list-style helpers for its items. Each change builds the new list and
 * passes it to setItems. The filters return new lists of items that match by runtime class,
 * including subclasses.
 */
package com.soldelix.tonot.uibase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

public class TypedItemList extends MultiTypeAdapter {

    /**
     * These methods copy getItems() into a new list, change the copy, and pass it to setItems. The
     * list returned by getItems() is left untouched.
     */
    public void add(int index, Object object) {
        List list = new ArrayList(getItems());
        list.add(index, object);
        setItems(list);
    }

    public void appendItem(Object object) {
        List list = new ArrayList(getItems());
        list.add(object);
        setItems(list);
    }

    public void appendAll(Collection collection) {
        List list = new ArrayList(getItems());
        list.addAll(collection);
        setItems(list);
    }

    /**
     * Reads the current list directly; an out-of-range position throws IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return getItems().get(position);
    }

    /**
     * Uses isInstance, so filtering by a superclass or interface also returns its subtypes, and
     * null entries never match.
     */
    public List filterInstances(Class clz) {
        List list = new ArrayList();
        for (Object object : getItems()) {
            if (clz.isInstance(object)) {
                list.add(object);
            }
        }
        return list;
    }

    /**
     * The break adds each item at most once even when it matches several classes; with no classes
     * given, the result is empty.
     */
    public List filterAnyInstances(Class... clzz) {
        List list = new ArrayList();
        for (Object object : getItems()) {
            for (Class clz : clzz) {
                if (clz.isInstance(object)) {
                    list.add(object);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Unlike the add methods, this changes the list from getItems() in place before passing it to
     * setItems.
     */
    public void removeInstances(Class clz) {
        List list = getItems();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (clz.isInstance(object)) {
                iterator.remove();
            }
        }
        setItems(list);
    }

    /**
     * Copies like the add methods; an out-of-range index throws before setItems is called.
     */
    public void setItem(int index, Object object) {
        List list = new ArrayList(getItems());
        list.set(index, object);
        setItems(list);
    }

    public void remove(int index) {
        // Like removeInstances, this removes from the list returned by getItems itself, and later
        // items move down by one index.
        List list = getItems();
        list.remove(index);
        setItems(list);
    }

}
