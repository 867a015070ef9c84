// Stand-in for the Kingdee Cosmic platform: the keys of a file preview's answer.
package kd.bos.fileservice.enums;

public enum PreviewParams {
    RESULT("result");

    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
