// Stand-in for the Kingdee Cosmic platform: a field of a filter grid. Its column offers the compare types of the
// field's kind (ids as the filter rows name them: 58 不包含, 59 包含, 60 以…结尾, 67 等于, 19 大于, 21 小于,
// 36 小于或等于, 65 大于或等于, 8 为空, 25 不为空).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterField {

    private static final String[][] TYPES = {{"67", "等于"}, {"59", "包含"}, {"58", "不包含"}, {"60", "以…结尾"}, {"19", "大于"}, {"21", "小于"},
            {"36", "小于或等于"}, {"65", "大于或等于"}, {"8", "为空"}, {"25", "不为空"}};

    private final String fieldName;
    private final boolean date;

    public FilterField(String fieldName, boolean date) {
        this.fieldName = fieldName;
        this.date = date;
    }

    /** {fieldName, type (date or text), compareTypes}. */
    public Map<String, Object> createFilterColumn(boolean all) {
        Map<String, Object> column = new HashMap<>(4);
        column.put("fieldName", fieldName);
        column.put("type", date ? "date" : "text");
        List<CompareTypeDto> types = new ArrayList<>(TYPES.length);
        for (String[] t : TYPES) {
            types.add(new CompareTypeDto(t[0], t[1]));
        }
        column.put("compareTypes", types);
        return column;
    }
}
