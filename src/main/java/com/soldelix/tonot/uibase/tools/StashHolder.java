/*
 * Passes lists, maps and one extra object between callers through static one-shot slots. A stash
 * method fills a slot, overwriting anything not yet taken, and the matching take method returns
 * the content and empties the slot, so a second take sees nothing. List slots copy the list both
 * on stash and on take. Map slots keep the caller's own map on stash, and take returns a shallow
 * copy and then clears that stored map. Stashing null empties a slot. An empty list slot is taken
 * as a new empty list, while empty map and extra slots are taken as null.
 */
package com.soldelix.tonot.uibase.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StashHolder {
    private static List stashedItems;
    private static List stashedRecords;
    private static HashMap<Integer,ArrayList<Object>> stashedIndexMap;
    private static Object stashedExtra;

    private static List stashedEntries;
    private static HashMap<Integer,ArrayList<Object>> stashedGroupMap;

    public static <T> ArrayList<T> takeItems(){
        if(stashedItems==null){
            return new ArrayList<>();
        }
        // The copy is returned after the stored list is cleared and dropped. T is unchecked, so a
        // wrong element type fails only where the caller reads an element.
        ArrayList<T> items = new ArrayList<>(stashedItems);
        stashedItems.clear();
        stashedItems = null;
        return items;
    }

    public static <T> ArrayList<T> takeRecords(){
        if(stashedRecords==null){
            return new ArrayList<>();
        }
        ArrayList<T> items = new ArrayList<>(stashedRecords);
        stashedRecords.clear();
        stashedRecords = null;
        return items;
    }

    public static HashMap<Integer,ArrayList<Object>> takeIndexMap(){
        if(stashedIndexMap==null){
            return null;
        }
        HashMap<Integer,ArrayList<Object>> indexMap = new HashMap<>(stashedIndexMap);
        // The stored map is the one passed to stashIndexMap, so clearing it here empties the
        // stasher's map too; only the returned copy keeps the entries, and its ArrayList values
        // are the same objects.
        stashedIndexMap.clear();
        stashedIndexMap = null;
        return indexMap;
    }

    /**
     * Returns null when nothing was stashed; the slot is cleared either way.
     */
    public static Object takeExtra(){
        Object extra = stashedExtra;
        stashedExtra = null;
        return extra;
    }

    public static <T> ArrayList<T> takeEntries(){
        if(stashedEntries==null){
            return new ArrayList<>();
        }
        ArrayList<T> items = new ArrayList<>(stashedEntries);
        stashedEntries.clear();
        // Entries are copied on stash, so takeEntries() leaves the caller's original list alone.
        stashedEntries = null;
        return items;
    }

    public static HashMap<Integer,ArrayList<Object>> takeGroupMap(){
        if(stashedGroupMap==null){
            return null;
        }
        HashMap<Integer,ArrayList<Object>> indexMap = new HashMap<>(stashedGroupMap);
        stashedGroupMap.clear();
        stashedGroupMap = null;
        return indexMap;
    }

    public static <T> void stashItems(List<T> items){
        if(items==null){
            stashedItems = null;
            return;
        }
        // A copy, so later changes to the caller's list do not reach the stash.
        stashedItems = new ArrayList<>(items);
    }

    public static <T> void stashRecords(List<T> items){
        if(items==null){
            stashedRecords = null;
            return;
        }
        stashedRecords = new ArrayList<T>(items);
    }

    public static void stashIndexMap(HashMap<Integer,ArrayList<Object>> indexMap){
        if(indexMap==null){
            stashedIndexMap = null;
            return;
        }
        // Stored by reference: changes the caller makes before the take show up in it, and
        // takeIndexMap will clear this map.
        stashedIndexMap = indexMap;
    }

    public static void stashExtra(Object extra){
        stashedExtra = extra;
    }

    public static <T> void stashEntries(List<T> items){
        if(items==null){
            stashedEntries = null;
            return;
        }
        stashedEntries = new ArrayList<T>(items);
    }

    public static void stashGroupMap(HashMap<Integer,ArrayList<Object>> indexMap){
        if(indexMap==null){
            stashedGroupMap = null;
            return;
        }
        // Same by-reference rule as stashIndexMap, with takeGroupMap clearing this map.
        stashedGroupMap = indexMap;
    }
}
