// Stand-in for the Kingdee Cosmic platform: how an entity's permissions are controlled: the apps it is published to.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class PermissionControlType {

    private final List<String> publishApps = new ArrayList<>();

    public List<String> getPublishApps() {
        return publishApps;
    }
}
