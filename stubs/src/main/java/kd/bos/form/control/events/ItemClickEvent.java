// Stand-in for the Kingdee Cosmic platform: a toolbar or menu item was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final String itemKey;
    private final String operationKey;
    private Map<String, Object> paramsMap = new HashMap<>();

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public ItemClickEvent(Object source, String itemKey, String operationKey, Map<String, Object> paramsMap) {
        this(source, itemKey, operationKey);
        this.paramsMap = paramsMap;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }
}
