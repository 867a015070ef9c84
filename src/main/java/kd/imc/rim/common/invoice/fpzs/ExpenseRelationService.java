package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 业务单据的关联信息：单据（rim_expense）、封面（rim_cover_relation -> rim_cover）、附件（rim_attach_relation -> rim_attach）
 */
public class ExpenseRelationService {

    /**
     * 单据的封面
     *
     * @return [{coverId, coverNo, snapshotUrl, localUrl（封面文件）, createTime}]
     */
    public JSONArray queryCover(String billId) {
        List<Long> coverIds = new ArrayList<>(2);
        for (DynamicObject relation : QueryServiceHelper.query("rim_cover_relation", "cover_id", new QFilter("expense_id", "=", billId).toArray())) {
            coverIds.add(relation.getLong("cover_id"));
        }
        JSONArray covers = new JSONArray();
        for (DynamicObject cover : QueryServiceHelper.query("rim_cover", "id,cover_no,cover_url,snapshot_url,create_time",
                new QFilter("id", "in", coverIds).toArray())) {
            JSONObject json = new JSONObject();
            json.put("coverId", cover.getString("id"));
            json.put("coverNo", cover.getString("cover_no"));
            json.put("snapshotUrl", cover.getString("snapshot_url"));
            json.put("localUrl", cover.getString("cover_url"));
            json.put("createTime", DateUtils.format(cover.getDate("create_time"), DateUtils.YYYY_MM_DD_HH_MM_SS));
            covers.add(json);
        }
        return covers;
    }
}
