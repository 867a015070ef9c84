package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;

/**
 * 发票文件格式转换并上传到文件服务
 */
public class FileConvertUtils {

    private FileConvertUtils() {
    }

    /**
     * OFD 转为 PDF，上传到文件服务的 path
     *
     * @return 文件服务中的路径
     */
    public static String ofd2pdf(byte[] ofd, String name, String path) throws IOException {
        return FileUploadUtils.upload(path, name, new ByteArrayInputStream(OfdConvertUtil.convertToPdf(ofd)));
    }
}
