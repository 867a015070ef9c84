package kd.imc.rim.common.service;

/**
 * 识别查验
 */
public class RecognitionCheckService {

    private RecognitionCheckService() {
    }

    /**
     * 一次上传中发票的序号：上传批次 uploadIndex（数字）、第 fileIndex 个文件、文件中第 invoiceIndex 张发票
     */
    public static Long getInvoiceSeq(String uploadIndex, int fileIndex, int invoiceIndex) {
        return Long.parseLong(uploadIndex) * 10000L + fileIndex * 100L + invoiceIndex;
    }
}
