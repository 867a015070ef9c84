// Stand-in for the Kingdee Cosmic platform: the signed-in user, and users (bos_user) by id.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The users' id, number, name, phone, email and picture (picturefield). */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>(userIds.size());
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,number,name,phone,email", new QFilter("id", "in", userIds).toArray())) {
            Map<String, Object> map = new HashMap<>(8);
            for (String f : new String[] {"id", "number", "name", "phone", "email"}) {
                map.put(f, user.get(f));
            }
            map.put("picturefield", "");
            users.add(map);
        }
        return users;
    }
}
