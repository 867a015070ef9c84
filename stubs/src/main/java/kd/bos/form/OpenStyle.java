// Stand-in for the Kingdee Cosmic platform: how and where a form opens.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private final Map<String, Object> custParam = new HashMap<>();
    private Object inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setCustParam(Map<String, ?> custParam) {
        this.custParam.putAll(custParam);
    }

    public Map<String, Object> getCustParam() {
        return custParam;
    }

    public void setInlineStyleCss(Object css) {
        this.inlineStyleCss = css;
    }

    public Object getInlineStyleCss() {
        return inlineStyleCss;
    }
}
