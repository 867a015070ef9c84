/*
 * Serves a set of HTTP endpoints that each log the call and reply with a fixed JSON body carrying
 * errcode "0000" and a success description. The body text is fetched through
 * ResManager.loadKDString under its own resource key, so a translated resource can replace it.
 * Only test reads anything from the request, and no method checks input or touches stored data, so
 * every call reports success whatever was sent.
 */
package kd.imc.rim.actions;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.action.AllowGuest;
import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExpenseAction {
	
	private static Log logger = LogFactory.getLog(ExpenseAction.class);

    public void test(HttpServletRequest request,HttpServletResponse response)throws IOException{
    	// expenseId is only logged; a missing parameter yields null, which string concatenation
    	// prints as "null" without failing.
    	String expenseId = request.getParameter("expenseId");
		logger.info("请求外部接口test:" + expenseId);
        ActionUtil.writeResponseJson(response, ResManager.loadKDString("{\"errcode\":\"0000\",\"description\":\"自定义返回测试成功\"}", "ExpenseAction_0", "imc-rim-formplugin", new Object[0]));
    }
    
    
   
    public void save(HttpServletRequest request,HttpServletResponse response)throws IOException{
    	logger.info("外部接口调用-保存单据...");
   
        ActionUtil.writeResponseJson(response, ResManager.loadKDString("{\"errcode\":\"0000\",\"description\":\"保存单据成功\"}", "ExpenseAction_1", "imc-rim-formplugin", new Object[0]));
    }
    
    @AllowGuest
    public void del(HttpServletRequest request,HttpServletResponse response)throws IOException{
    	logger.info("外部接口调用-删除单据...");
   
        ActionUtil.writeResponseJson(response, ResManager.loadKDString("{\"errcode\":\"0000\",\"description\":\"删除单据成功\"}", "ExpenseAction_2", "imc-rim-formplugin", new Object[0]));
    }
    
    public void invoiceCheck(HttpServletRequest request,HttpServletResponse response)throws IOException{
    	logger.info("外部接口调用-发票查验...");
   
        ActionUtil.writeResponseJson(response, ResManager.loadKDString("{\"errcode\":\"0000\",\"description\":\"发票查验成功\"}", "ExpenseAction_3", "imc-rim-formplugin", new Object[0]));
    }

    public void invoicequery(HttpServletRequest request,HttpServletResponse response)throws IOException{
    	logger.info("外部接口调用-查询发票...");
   
        ActionUtil.writeResponseJson(response, ResManager.loadKDString("{\"errcode\":\"0000\",\"description\":\"查询发票成功\"}", "ExpenseAction_4", "imc-rim-formplugin", new Object[0]));
    }
}
