// Stand-in for the Kingdee Cosmic platform: the developer (ISV) of the running environment.
package kd.bos.entity;

public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
