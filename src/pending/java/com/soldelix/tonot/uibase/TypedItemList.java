package com.soldelix.tonot.uibase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import h.a.a.e_2;

public class TypedItemList extends e_2 {

    /**
     * These methods copy f() into a new list, change the copy, and pass it to k. The list returned
     * by f() is left untouched.
     */
    public void add(int index, Object object) {
        List list = new ArrayList(f());
        list.add(index, object);
        k(list);
    }

    public void appendItem(Object object) {
        List list = new ArrayList(f());
        list.add(object);
        k(list);
    }

    public void appendAll(Collection collection) {
        List list = new ArrayList(f());
        list.addAll(collection);
        k(list);
    }

    public Object getItem(int position) {
        return f().get(position);
    }

    public List filterInstances(Class clz) {
        List list = new ArrayList();
        for (Object object : f()) {
            if (clz.isInstance(object)) {
                list.add(object);
            }
        }
        return list;
    }

    /**
     * The break adds each object once, even when it matches several classes. Source order is kept.
     */
    public List filterAnyInstances(Class... clzz) {
        List list = new ArrayList();
        for (Object object : f()) {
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
     * Unlike the add methods, this changes the list from f() in place before passing it to k.
     */
    public void removeInstances(Class clz) {
        List list = f();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (clz.isInstance(object)) {
                iterator.remove();
            }
        }
        k(list);
    }

    public void setItem(int index, Object object) {
        List list = new ArrayList(f());
        list.set(index, object);
        k(list);
    }

    public void remove(int index) {
        List list = f();
        list.remove(index);
        k(list);
    }

}
