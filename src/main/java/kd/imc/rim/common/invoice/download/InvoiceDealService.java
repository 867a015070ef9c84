/*
 * Contract for processing a batch of downloaded invoice rows, identified by id, under a given
 * request context.
 */
package kd.imc.rim.common.invoice.download;

import java.util.List;

import kd.bos.context.RequestContext;

/**
 * 处理下载到的发票（rim_down_input 的 id）
 */
public interface InvoiceDealService {

    void deal(RequestContext requestContext, List<Object> ids);
}
