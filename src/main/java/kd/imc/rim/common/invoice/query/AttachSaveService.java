/*
 * Saves the attachments and cover images of an expense DTO as rim_attach rows, and removes
 * attachment links from rim_attach_relation. An attachment row is deleted once no link to it is
 * left. save writes the new attachment ids back into the DTO and flags it so the relations can be
 * updated afterwards. The two static deleteAttach methods touch only the relation table and the
 * attachment table.
 */
package kd.imc.rim.common.invoice.query;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 附件的保存与删除
 */
public class AttachSaveService {

    public AttachSaveService() {
    }

    /**
     * 保存单据的封面与附件（同 ExpenseService.saveAttachs）
     */
    public void save(kd.imc.rim.common.expense.domain.ExpenseDTO dto) {
        // A null attachment list is replaced by an empty one so that covers can still be appended.
        List<kd.imc.rim.common.expense.domain.ExpenseAttachDTO> attachs = dto.getAttachDTOList() == null
                ? new java.util.ArrayList<>(1) : dto.getAttachDTOList();
        // Each cover becomes one extra attachment of type cover that points at the cover's local
        // file; for example, two covers and three attachments give five entries to save.
        if (dto.getCoverDTOList() != null) {
            for (kd.imc.rim.common.expense.domain.ExpenseCoverDTO cover : dto.getCoverDTOList()) {
                kd.imc.rim.common.expense.domain.ExpenseAttachDTO attach = new kd.imc.rim.common.expense.domain.ExpenseAttachDTO();
                attach.setAttachName(ResManager.loadKDString("单据封面", "AttachSaveService_0", "imc-rim-common"));
                attach.setAttachType("cover");
                attach.setAttachUrl(cover.getLocalUrl());
                // 封面的附件即页面上封面那一行
                attach.setRowIndex(dto.getRowIndex());
                attachs.add(attach);
            }
        }
        for (kd.imc.rim.common.expense.domain.ExpenseAttachDTO attach : attachs) {
            // Entries whose id already names an rim_attach row are left as they are; a non-numeric
            // id makes Long.valueOf throw NumberFormatException.
            if (StringUtils.isNotEmpty(attach.getAttachId()) && QueryServiceHelper.exists("rim_attach", new QFilter("id", "=", Long.valueOf(attach.getAttachId())).toArray())) {
                continue;
            }
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_attach");
            obj.set("attach_name", attach.getAttachName());
            obj.set("attach_type", attach.getAttachType());
            obj.set("attach_url", attach.getAttachUrl());
            obj.set("remark", attach.getAttachRemark());
            obj.set("create_time", new Date());
            obj.set("update_time", new Date());
            // Rows are saved one at a time so that the generated primary key can be read back
            // right after each save.
            SaveServiceHelper.save(new DynamicObject[]{obj});
            attach.setAttachId(String.valueOf(obj.getPkValue()));
        }
        dto.setAttachDTOList(attachs);
        // Tells later processing that the attachment ids on the DTO have changed.
        dto.setUpdateAttachRelation(true);
    }

    /**
     * 删除附件与发票（流水号 serialNo，为空时为附件的全部关联）的关联；附件不再有关联时删除附件本身
     */
    public static void deleteAttach(Long attachId, String serialNo) {
        if (attachId == null) {
            return;
        }
        // A null id has already returned. With a blank serialNo only the attach_id condition
        // stays, so every link of the attachment is removed.
        QFilter filter = new QFilter("attach_id", "=", attachId);
        if (StringUtils.isNotEmpty(serialNo)) {
            filter.and("relation_id", "=", serialNo);
        }
        DeleteServiceHelper.delete("rim_attach_relation", filter.toArray());
        // The existence check looks at all links, not only the serial number given: an attachment
        // linked to invoices A and B keeps its row after A's link is removed.
        if (!QueryServiceHelper.exists("rim_attach_relation", new QFilter("attach_id", "=", attachId).toArray())) {
            DeleteServiceHelper.delete("rim_attach", new QFilter("id", "=", attachId).toArray());
        }
    }

    /**
     * 删除附件及其全部关联
     */
    public static void deleteAttach(List<Long> attachIds) {
        // Passing null as the serial number removes every link, so each listed attachment row is
        // deleted too. Null elements are skipped by the null check, while a null list throws
        // NullPointerException.
        for (Long attachId : attachIds) {
            deleteAttach(attachId, null);
        }
    }
}
