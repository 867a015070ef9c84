/*
 * Builds an Excel workbook from this form's invoice entry grids when the "export" operation
 * finishes, and opens it as a download. A count cached under "select_count" picks the mode: when
 * it is positive, only each grid's selected rows are written; otherwise every row of each entry
 * entity is written. Each DeductEntityEnum constant that yields rows gets its own sheet.
 * addSheetHeader and exportDataToSheet walk the same grid field list and skip the same serial_no
 * keys, which keeps header and data columns aligned. The workbook is turned into bytes, stored in
 * the temporary file cache, and opened by URL.
 */
package kd.imc.rim.formplugin.deduction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductEntityEnum;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出发票动态表单插件
 */
public class ReadyDudectSelectExportPlugin extends LicenseFormPlugin  {
    private static Log logger = LogFactory.getLog(ReadyDudectSelectExportPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the export operation triggers the workbook; any other operation key passes through
        // with no action.
        if(StringUtils.equals("export", operateKey)) {
            exportInvoice();
        }
    }

    private void exportInvoice() {
        // A missing or empty cached count leaves totalSelectRows at 0, which means every row is
        // exported.
        String selectCount = getPageCache().get("select_count");
        int totalSelectRows = 0;
        if(StringUtils.isNotEmpty(selectCount)){
            totalSelectRows = Integer.parseInt(selectCount);
        }

        // For example, with select_count "3" the selected mode applies to every grid, so a grid
        // with rows but no selection gets no sheet.
        boolean exportSelectd = totalSelectRows > 0;
        try(XSSFWorkbook wb = new XSSFWorkbook();){
            XSSFSheet sheet;
            // This flag turns true once any sheet is created; if it is still false after the loop,
            // no file is produced.
            boolean isNotEmpty = false;
            for(DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
                String entityName = entityEnum.getName();
                DeductEntityEnum.getCodeByName(entityName);
                EntryGrid entryGrid = this.getControl(entityName);
                //取出所有的字段
                List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
                //获取发票类型的实体对象
                DataEntityPropertyCollection entityProperties = this.getModel().getEntryEntity(entityName).getDynamicObjectType().getProperties();
                // The sheet is reset for each entity, so a grid with nothing to export leaves no
                // sheet behind.
                sheet = null;
                // These are row indexes into the entry entity, read back one by one through
                // getEntryRowEntity.
                int[] selectRows = entryGrid.getSelectRows();
                //导出选中的发票信息
                if(exportSelectd) {
                    if(!ObjectUtils.isEmpty(selectRows)) {
                        isNotEmpty = true;
                        // The sheet is named after the invoice type name, and POI rejects a
                        // duplicate sheet name, so these names must differ across enum constants.
                        sheet = wb.createSheet(entityEnum.getInvoiceTypeName());
                        this.addSheetHeader(sheet, entityProperties, fieldEdits);
                        // Data starts at row 1 because row 0 holds the header, and the same index
                        // is written as the sequence number in column 0.
                        int index = 1;
                        for(int selectRow : selectRows) {
                            DynamicObject invoice = this.getModel().getEntryRowEntity(entityName, selectRow);
                            this.exportDataToSheet(sheet, entryGrid, fieldEdits, invoice, index);
                            index++;
                        }
                    }
                }else {
                    //导出全部的发票信息
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
                    if(!CollectionUtils.isEmpty(entryEntity)) {
                        isNotEmpty = true;
                        sheet = wb.createSheet(entityEnum.getInvoiceTypeName());
                        this.addSheetHeader(sheet, entityProperties, fieldEdits);
                        int index = 1;
                        for(DynamicObject invoice : entryEntity) {
                            this.exportDataToSheet(sheet, entryGrid, fieldEdits, invoice, index);
                            index++;
                        }
                    }
                }

            }

            if(!isNotEmpty) {
                this.getView().showTipNotification(ResManager.loadKDString("发票数据为空", "ReadyDudectSelectExportPlugin_12", "imc-rim-formplugin",new Object[0]));
                return;
            }

            // bytes stays null when writing fails, which sends control to the failure tip below
            // instead of to the download.
            byte[] bytes = null;
            try(ByteArrayOutputStream os = new ByteArrayOutputStream();){
                wb.write(os);
                bytes = os.toByteArray();
            }catch (IOException e) {
                logger.error("导出Excel失败", e);
                this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败", "ReadyDudectSelectExportPlugin_13", "imc-rim-formplugin",new Object[0]));
            }
            if(bytes != null) {
                try(InputStream in = new ByteArrayInputStream(bytes);){
                    // The file name carries today's date in yyyy-MM-dd form.
                    String fileName = String.format(ResManager.loadKDString("预勾选导出发票数据_%1$s.xlsx", "ReadyDudectSelectExportPlugin_10", "imc-rim-formplugin",new Object[0]), DateUtils.format(new Date(), "yyyy-MM-dd"));
                    // The workbook bytes are saved to the temporary file cache, and the returned
                    // URL is opened in the current view.
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
                    this.getView().openUrl(urls);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败", "ReadyDudectSelectExportPlugin_13", "imc-rim-formplugin",new Object[0]));
            }
        }
        catch (IOException e) {
            logger.error("导出预勾选发票失败", e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("导出预勾选发票失败:%1$s", "ReadyDudectSelectExportPlugin_11", "imc-rim-formplugin",new Object[0]), e.getMessage()));
        }
    }

    /**
     * Column 0 gets the sequence header, then each grid field except serial_no keys gets its
     * display name in grid order, for example fields [serial_no, invoiceno, amount] give cells 0
     * sequence, 1 invoiceno name, 2 amount name.
     */
    private void addSheetHeader(XSSFSheet sheet, DataEntityPropertyCollection entityProperties, List<FieldEdit> fieldEdits) {
        XSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue(ResManager.loadKDString("序号", "ReadyDudectSelectExportPlugin_14", "imc-rim-formplugin",new Object[0]));
        int index = 1;
        for( FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            if(StringUtils.contains(fieldKey, "serial_no")) {
                continue;
            }
            // The display name is read from the entry entity's own type properties, keyed by the
            // grid field key.
            IDataEntityProperty property = entityProperties.get(fieldKey);
            String name = property.getDisplayName().getLocaleValue();
            row.createCell(index).setCellValue(name);
            index++;
        }
    }

    /**
     * Writes one invoice as row index, with the same column order and serial_no skipping that
     * addSheetHeader uses.
     */
    private void exportDataToSheet(XSSFSheet sheet, EntryGrid entryGrid, List<FieldEdit> fieldEdits, DynamicObject invoice, int index) {
        XSSFRow row = sheet.createRow(index);
        row.createCell(0).setCellValue(index);
        int indexCell = 1;
        for( FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            if(StringUtils.contains(fieldKey, "serial_no")) {
                continue;
            }
            Object val = invoice.get(fieldKey);
            // The raw value, the model property and the grid are handed to
            // MetadataUtil.getRealValue, and its result supplies the cell text.
            IDataEntityProperty prop = this.getModel().getProperty(fieldKey);
            Object name = MetadataUtil.getRealValue(entryGrid, prop, val);
            // Every cell is written as a string, and a null result becomes an empty cell.
            row.createCell(indexCell).setCellValue(Optional.ofNullable(name).map(Object::toString).orElse(""));
            indexCell++;
        }
    }
}
