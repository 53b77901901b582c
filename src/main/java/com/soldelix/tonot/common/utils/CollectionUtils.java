package com.soldelix.tonot.common.utils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class CollectionUtils {

    /**
     * 防空密函数。 为了规范提供空密的方式，本类中的任何函数均返回非空结果
     *
     * @param list 输入list
     * @return 输入list，如果为null则返回空list
     * @param <T> 元素类型
     */
    @NonNull
    public static <T> List<T> nullToEmptyList(List<T> list) {
        // A null input gets a new mutable list on every call. A non-null input is returned as is.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * 防空密函数。 为了规范提供空密的方式，本类中的任何函数均返回非空结果
     *
     * @param map 输入map
     * @return 输入map，如果为null则返回空map
     * @param <K> 键值类型
     * @param <V> value类型
     */
    @NonNull
    public static <K, V> Map<K, V> nullToEmptyMap(Map<K, V> map) {
        return map == null ? new HashMap<K, V>() : map;
    }

    /**
     * 集合交集
     * @param c1 集合
     * @param c2 集合
     * @param equivalence 比较判定函数
     * @param <T> 元素类型
     * @return 交集结果 (依照c1顺序)
     */
    @NonNull
    public static <T> List<T> intersect(@NonNull List<T> c1, @NonNull List<T> c2, @NonNull Equivalence<T> equivalence) {
        List<T> result = new ArrayList<>();
        // Keeps the order of c1. Duplicates in c1 are kept once per occurrence when they match.
        // Each item scans c2, so the cost is c1 size times c2 size.
        for (T item : c1) {
            int index = indexOf(item, c2, equivalence);
            if (index != -1) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 判断list是否为空
     * @param collection 集合
     * @return 是否为空
     */
    public static <T> boolean isEmpty(Collection<T> collection) {
        return collection == null || collection.size() == 0;
    }

    /**
     * 获取元素位置
     * @param item 要比较的元素
     * @param collection 目标集合
     * @param equivalence 比较判定函数
     * @param <T> 元素类型
     * @return 查找结果 (-1 代表不在集合里)
     */
    public static <T> int indexOf(T item, Collection<T> collection, Equivalence<T> equivalence) {
        // The index counts the collection's own iteration order. A null or empty collection gives
        // -1.
        int result = 0;
        if (CollectionUtils.isEmpty(collection)) {
            return -1;
        }
        for (T element : collection) {
            if (equivalence.matches(item, element)) {
                return result;
            }
            result++;
        }
        return -1;
    }

    public interface Equivalence<T> {
        /**
         * item1 is the searched item and item2 the collection element.
         */
        boolean matches(T item1, T item2);
    }
}
