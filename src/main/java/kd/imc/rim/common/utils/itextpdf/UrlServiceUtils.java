package kd.imc.rim.common.utils.itextpdf;

import java.io.InputStream;

/**
 * 附件文件服务的地址与内容
 */
public class UrlServiceUtils {

    private UrlServiceUtils() {
    }

    /**
     * 文件服务取出的附件内容流：本文件服务按原样存放附件（不加密），原流即解码后的内容
     */
    public static InputStream getAttachmentDecodedStream(InputStream in) {
        return in;
    }
}
