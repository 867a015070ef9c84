// Stand-in for the Kingdee Cosmic platform: runs an entity's operation: the operation plug-ins its
// schema binds ("@op <key> <class>") add validators; bills no validator refuses then get the
// platform's own work: save / submit (billstatus B) / audit (C) / unaudit (A) save the bill,
// delete deletes it; other operation keys do no more.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return executeOperate(operateKey, entityName, Store.get().loadByPks(type, Arrays.asList(pks)), option);
    }

    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] dataEntities) {
        return executeOperate(operateKey, entityName, dataEntities, OperateOption.create());
    }

    /**
     * option is never read in this stub, so no setting passed through it changes the run.
     */
    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        ExtendedDataEntity[] ext = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ext[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        for (String className : type.getOperationPlugins(operateKey)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).newInstance();
                plugin.setOperateKey(operateKey);
                plugin.onAddValidators(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + className + ": " + e, e);
            }
        }
        OperationResult result = new OperationResult();
        result.setBillCount(dataEntities.length);
        Set<Object> refused = new HashSet<>();
        for (AbstractValidator v : args.getValidators()) {
            v.setOperateKey(operateKey);
            v.setDataEntities(ext);
            v.validate();
            for (OperateErrorInfo info : v.getErrors()) {
                result.addErrorInfo(info);
                refused.add(info.getPkValue());
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            if (!refused.contains(obj.getPkValue())) {
                passed.add(obj);
            }
        }
        String status = "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C" : "unaudit".equals(operateKey) ? "A" : null;
        for (DynamicObject obj : passed) {
            if (status != null && type.getProperty("billstatus") != null) {
                obj.set("billstatus", status);
            }
        }
        if ("delete".equals(operateKey)) {
            for (DynamicObject obj : passed) {
                Store.get().delete(type, new kd.bos.orm.query.QFilter("id", "=", obj.getPkValue()).toArray());
            }
        } else if (status != null || "save".equals(operateKey)) {
            Store.get().save(passed.toArray(new DynamicObject[0]));
        }
        for (DynamicObject obj : passed) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setSuccess(refused.isEmpty());
        return result;
    }
}
