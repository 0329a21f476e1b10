/*
 * Copies any List into a new ArrayList with the same elements in the same order, for callers that
 * need that concrete type.
 */
package com.ixdedex.util;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtil {

    public static <T> ArrayList<T> toArrayList(List<T> list) {
        ArrayList<T> arrayList = new ArrayList<T>();
        arrayList.addAll(list);
        return arrayList;
    }

}
