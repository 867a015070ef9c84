/*
 * Thin wrappers over SaveServiceHelper that take a single object or an array.
 */
package kd.imc.rim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存服务：单个对象的保存与更新
 */
public class ImcSaveServiceHelper {

    private ImcSaveServiceHelper() {
    }

    /**
     * 保存（新增或更新），返回保存后的对象（带主键）
     */
    public static DynamicObject save(DynamicObject obj) {
        // For the single input, the first element of the save result is returned, i.e. the object
        // as saved.
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] {obj})[0];
    }

    public static void update(DynamicObject[] objs) {
        SaveServiceHelper.update(objs);
    }

    public static void update(DynamicObject obj) {
        SaveServiceHelper.update(new DynamicObject[] {obj});
    }
}
