/*
 * Drives a configuration form whose main value is a filter condition over invoice fields, stored
 * as JSON text in custom_config_tag and edited through the filtergridap filter grid. A new record
 * gets a generated number and a default filter, and a copied record gets a new number. Before
 * binding, the grid's columns are built from three invoice properties with trimmed compare types;
 * after binding, the stored JSON is loaded into the grid. On save the grid's condition is
 * serialized back into the text field. The reset button and the reset toolbar item both restore
 * the default filter and related defaults.
 */
package kd.imc.rim.formplugin.deduction;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeductConfigPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(DeductConfigPlugin.class);

    private static final String FILTERGRIDAP = "filtergridap";
    private static final String KEY_FILTER = "custom_config_tag";

    /**
     * Item clicks on tbmain reach itemClick and clicks on the bar_reset button reach click; both
     * run the same reset.
     */
    @Override
    public void registerListener(EventObject e) {
        //主页签
        this.addItemClickListeners(new String[] { "tbmain" });
        //重置
        Button buttonap = (Button) this.getView().getControl("bar_reset");
        buttonap.addClickListener(this);
    }


    /**
     * Runs for new records only: the default condition text written here is pushed into the grid
     * later by afterBindData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //初始化number
        this.initNumber();

        //初始化过滤条件
        this.initSetFilter();

    }

    /**
     * The grid columns are set up here, before afterBindData pushes the stored condition into the
     * grid.
     */
    @Override
    public void beforeBindData(EventObject e) {
        //初始化过滤条件控件
        iniFilterGrid();
        super.beforeBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("barreset".equals(evt.getItemKey())) {
            this.initSetFilter();
            this.getModel().setValue("air_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("train_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("air_person_identity", "1");
            this.getModel().setValue("train_person_identity", "1");
            // Pushing the reset text into the grid matters because save serializes the grid, not
            // the text field; without it, the next save would write the old grid condition back
            // over the reset.
            setFilterGrid();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        setFilterGrid();
        super.afterBindData(e);
    }

    /**
     * A blank field leaves the grid as it is; otherwise the JSON is turned into a FilterCondition
     * and set as the grid's value.
     */
    private void setFilterGrid(){
        Object filterObj = this.getModel().getValue(KEY_FILTER);
        FilterCondition filterCondition = null;
        if(!StringUtils.isBlank(filterObj)) {
            filterCondition = SerializationUtils.fromJsonString(filterObj.toString(), FilterCondition.class);
        }
        if(filterCondition != null) {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // The copy gets a new number instead of keeping the source record's number.
        initNumber();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if ("bar_reset".equals(control.getKey())) {
            this.initSetFilter();
            this.getModel().setValue("air_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("train_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("air_person_identity", "1");
            this.getModel().setValue("train_person_identity", "1");
            setFilterGrid();
        }
    }

    /**
     * nextInt(99) yields 0 to 98 and %02d pads it to two digits. A random 7 therefore gives "FPY",
     * then eight date digits, then "07"; the suffix never reaches 99.
     */
    private void initNumber(){
        String date = DateUtils.formatDate(new Date(),"yyyyMMdd");
        String random = String.format("%02d",new SecureRandom().nextInt(99));
        String number = "FPY"+date+random;
        this.getModel().setValue("number",number);
    }

    /**
     * 初始化过滤器
     */
    private void initSetFilter(){
        // The default holds five rows, all with logic "0": one on invoice_date and four on
        // items.goods_name, each with its own compareType and value. Its field names match the
        // columns built in iniFilterGrid.
        String filter = "{\"filterRow\":[{\"id\":\"2C7TJVLNV67G\",\"leftBracket\":\"\",\"compareType\":\"65\",\"fieldName\":\"invoice_date\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2C7TJVLNV5J7\",\"value\":\"2019-04-01\"}],\"baseDataIds\":[]},{\"id\":\"2C7TJVLNV67H\",\"leftBracket\":\"\",\"compareType\":\"60\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2C7TJVLNV5J8\",\"value\":\"*运输服务\"}],\"baseDataIds\":[]},{\"id\":\"2C7TJVLNV67I\",\"leftBracket\":\"\",\"compareType\":\"59\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2C7TJVLNV5J9\",\"value\":\"客运\"}],\"baseDataIds\":[]},{\"id\":\"2C7TJVLNV67J\",\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2C7TJVLNV5J=\",\"value\":\"国际\"}],\"baseDataIds\":[]},{\"id\":\"2C7TJVLNV67K\",\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2C7TJVLNV5JA\",\"value\":\"港澳台\"}],\"baseDataIds\":[]}],\"forList\":false}";
        this.getModel().setValue(KEY_FILTER,filter);
    }


    /**
     * Clears any rows already in the grid state, then builds an in-memory entity type tied to
     * rim_inv_ordinary. It has only three properties, so the grid offers just invoice date, goods
     * name and seller name.
     */
    private void iniFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        filterCondition.getFilterRow().clear();
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAppId("rim");
        mainEntity.setMainOrg("org");
        mainEntity.setExtendName("rim_inv_ordinary");
        mainEntity.setFromDatabase(BusinessDataServiceHelper.newDynamicObject("rim_inv_ordinary"));

        mainEntity.setDBRouteKey("taxc");

        //1.开票日期
        DateProp dateProp = new DateProp();
        dateProp.setName("invoice_date");
        dateProp.setDisplayName(new LocaleString(ResManager.loadKDString("开票日期","DeductConfigPlugin_0", "imc-rim-formplugin")));
        mainEntity.addProperty(dateProp);
        //2.商品名称
        TextProp textProp = new TextProp();
        textProp.setName("items.goods_name");
        textProp.setDisplayName(new LocaleString(ResManager.loadKDString("商品名称","DeductConfigPlugin_1", "imc-rim-formplugin")));
        mainEntity.addProperty(textProp);
        //3.销方名称
        TextProp textProp1 = new TextProp();
        textProp1.setName("saler_name");
        textProp1.setDisplayName(new LocaleString(ResManager.loadKDString("销方名称","DeductConfigPlugin_2", "imc-rim-formplugin")));
        mainEntity.addProperty(textProp1);

        DataEntityPropertyCollection mainPros = mainEntity.getProperties();
        List<Map<String, Object>> filterColumns = new ArrayList(8);

        for (IDataEntityProperty property : mainPros){
            // Each property is cast to IFieldHandle to create its filter column; all three built
            // above are DateProp or TextProp.
            IFieldHandle handle = (IFieldHandle)property;

            FilterField filterField = handle.createFilterField(mainEntity, property.getName());
            Map<String,Object> filterColumn = filterField.createFilterColumn(true);
            //定制化过滤条件
            if (filterColumn != null) {
                List<CompareTypeDto> compareTypes = (List<CompareTypeDto>) filterColumn.get("compareTypes");
                List<CompareTypeDto> finalCompareTypes = removeSomeTypes(property.getName(), compareTypes);
                // If trimming leaves no compare types, the column keeps its original list rather
                // than an empty one.
                if (!CollectionUtils.isEmpty(finalCompareTypes)) {
                    filterColumn.put("compareTypes", finalCompareTypes);
                }
            }
            filterColumns.add(filterColumn);
        }

        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber("rim_inv_ordinary");

    }

    /**
     * Keeps compare types by id. Ids containing '-' and the six ids in the first test are dropped
     * for every field, and for fields other than invoice_date the four further ids are dropped
     * too. For example, id "65" survives for invoice_date but is removed for saler_name, matching
     * the default filter, which uses "65" only on invoice_date.
     */
    private List<CompareTypeDto> removeSomeTypes(String propertyName, List<CompareTypeDto> compareTypes) {

        List<CompareTypeDto> finalCollect = new ArrayList(16);
        for (CompareTypeDto dto : compareTypes) {
            String id = dto.getId();
            if (id.indexOf('-') < 0
                    && !"25".equals(id)
                    && !"73".equals(id)
                    && !"8".equals(id)
                    && !"26".equals(id)
                    && !"79".equals(id)
                    && !"69".equals(id)
            ) {
                if ("invoice_date".equals(propertyName)) {
                    finalCollect.add(dto);
                } else if (!"21".equals(id)
                        && !"36".equals(id)
                        && !"19".equals(id)
                        && !"65".equals(id)) {

                    finalCollect.add(dto);
                }
            }
        }
        return finalCollect;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        FormOperate oprate = (FormOperate)evt.getSource();
        String operationKey = oprate.getOperateKey();
        // Only the save operation, matched case-insensitively, copies the grid's current condition
        // into custom_config_tag. This happens before super is called, so the text is set before
        // the save continues.
        if (StringUtils.equalsIgnoreCase("save",operationKey)) {
            FilterCondition filterCondition = getFilter();
            saveFilterToText(filterCondition);
        }
        super.beforeDoOperation(evt);
    }

    private FilterCondition getFilter() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return filterGridState.getFilterCondition();
    }


    /**
     * A null condition sets the field to null; the returned JSON is the same value written to the
     * model.
     */
    private String saveFilterToText(FilterCondition filterCondition) {
        String filter = null;
        if(filterCondition != null) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }
            this.getModel().setValue(KEY_FILTER, filter);
        return filter;
    }
}
