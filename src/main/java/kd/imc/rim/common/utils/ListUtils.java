/*
 * Groups lists of JSON rows into new lists and keeps the row order. One method splits rows by the
 * month of a date field, and the other splits them into batches of a fixed size.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 列表分组
 */
public class ListUtils {

    private ListUtils() {
    }

    /**
     * 按日期字段的月份（yyyyMM）分组，保持原有顺序；日期为空的归入空字符串组
     */
    public static Map<String, List<JSONObject>> splitListToMonth(List<JSONObject> list, String dateField) {
        // LinkedHashMap keeps month keys in the order of first appearance, so the month of the
        // first row comes first even when a later row has an earlier month.
        Map<String, List<JSONObject>> map = new LinkedHashMap<>(8);
        if (list == null) {
            return map;
        }
        for (JSONObject item : list) {
            Date date = item.getDate(dateField);
            map.computeIfAbsent(date == null ? "" : DateUtils.format(date, "yyyyMM"), k -> new ArrayList<>()).add(item);
        }
        return map;
    }

    /**
     * 按大小切分
     */
    public static List<List<JSONObject>> splitList(List<JSONObject> list, int size) {
        List<List<JSONObject>> groups = new ArrayList<>();
        // A null list gives an empty result. A size of zero or less also gives an empty result,
        // because a loop step of zero would never end.
        if (list == null || size <= 0) {
            return groups;
        }
        for (int i = 0; i < list.size(); i += size) {
            // Each chunk is copied out of the subList view, so it stays usable if the source list
            // changes later. Five rows with size 2 give chunks of 2, 2 and 1.
            groups.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return groups;
    }
}
