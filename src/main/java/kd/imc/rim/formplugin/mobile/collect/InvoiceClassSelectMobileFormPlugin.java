/*
 * Mobile page that lets the user tick invoice labels in one list and hands the ticked ids back to
 * the caller. afterCreateNewData builds the list through InvoiceClassService.initCheck with type 4
 * from getClassInfo, then checks the rows whose classid appears in the classId parameter. After
 * that, ticking one box in propertyChanged clears all the others. Cancel returns an empty array
 * and OK returns the ticked ids.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

public class InvoiceClassSelectMobileFormPlugin extends AbstractMobFormPlugin {
    /**
     * Page cache key that holds the label list as JSON, so the list is fetched once per page.
     */
    private final static String CLASS_INFO_CACHE_KEY = "class_info_cache_key";
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("item_cancel", "item_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取当前用户标签列表
        InvoiceClassService.getInstance().initCheck(this, getClassInfo(), InvoiceClassService.getInstance().getCheckList(this,""), "4");
        String classId = (String) this.getView().getFormShowParameter().getCustomParam("classId");
        // The classId parameter must be a JSON array of id strings; rows of any type whose classid
        // is listed are checked.
        List<String> classIds = JSONObject.parseArray(classId, String.class);
        List<String> checkKeys = getModel().getEntryEntity("entity").stream()
                .filter(v -> classIds.contains(Long.toString(v.getLong("classid"))))
                .map(v -> v.getString("check_key")).collect(Collectors.toList());
        for (String checkKey : checkKeys) {
            getModel().setValue(checkKey, true);
        }
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2" });
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(StringUtils.equals(key, "item_cancel")){
            JSONObject returnData = new JSONObject();
            // Cancel still answers the parent, with classId set to the string [] so the caller
            // sees an empty selection.
            returnData.put("classId", new JSONArray().toJSONString());
            getView().returnDataToParent(returnData.toJSONString());
            getView().close();
        }else if(StringUtils.equals(key, "item_ok")){
            // Unlike the multi-group page, ids are not de-duplicated and no classUser is returned.
            List<Long> classIds = getModel().getEntryEntity("entity").stream().filter(v -> (boolean) getModel().getValue(v.getString("check_key")))
                    .map(v -> v.getLong("classid")).collect(Collectors.toList());
            JSONObject returnData = new JSONObject();
            returnData.put("classId", JSONArray.toJSONString(classIds));
            getView().returnDataToParent(returnData.toJSONString());
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(getChecKeys().contains(key)){
            boolean bool = (boolean) e.getChangeSet()[0].getNewValue();
            if(bool){
                List<String> checKeys = getChecKeys();
                for(String checkKey:checKeys){
                    if(!StringUtils.equals(checkKey, key)){
                        // notTrue is set in the page cache while the other boxes are cleared; each
                        // nested change carries the value false, so this method ignores it.
                        getPageCache().put("notTrue", "1");
                        getModel().setValue(checkKey, false);
                    }
                }
                // The flag is cleared once every other box has been reset.
                getPageCache().remove("notTrue");
            }
        }
    }

    private List<String> getChecKeys(){
        return getModel().getEntryEntity("entity").stream().map(v -> v.getString("check_key")).collect(Collectors.toList());
    }


    private JSONArray getClassInfo(){
        // The first call on a page builds the list and caches it; later calls parse the cached
        // copy.
        String ClassInfoCacheValue = getPageCache().get(CLASS_INFO_CACHE_KEY);
        if( StringUtils.isBlank(ClassInfoCacheValue)){
            String showClassInfos = (String) this.getView().getFormShowParameter().getCustomParam("show_class_infos");
            JSONArray classInfos;
            // A caller can pass the list directly as show_class_infos JSON; otherwise the service
            // looks it up from all custom parameters.
            if(StringUtils.isNotBlank(showClassInfos)){
                classInfos = JSONArray.parseArray(showClassInfos);
            }else{
                classInfos = InvoiceClassService.getInstance().getUserAllInvoiceUesedClass(this.getView().getFormShowParameter().getCustomParams());
            }
            ClassInfoCacheValue = classInfos.toJSONString();
            getPageCache().put(CLASS_INFO_CACHE_KEY, ClassInfoCacheValue);
        }
        return JSONArray.parseArray(ClassInfoCacheValue);
    }

    /**
     * 获取当前操作人（如果有传过来的，查询的是传过来的用户数据，就是用户ID；如果没有，查询的是跟当前人想关的数据，就是用户ID）
     */
    private Long getCurrentUser(){
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // A positive rim_user wins; zero or less falls back to the request's user id.
        Long rim_user = BigDecimalUtil.transDecimal(fsp.getCustomParam("rim_user")).longValue();
        if(rim_user > 0){
            return rim_user;
        }
        return Long.valueOf(RequestContext.get().getUserId());
    }

}
