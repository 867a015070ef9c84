/*
 * Reads each .xml entry of an OFD package, flattens its markup into lines and passes the combined
 * text to ItextPdfUtils.analysisText, whose result is returned as is. An IOException while reading
 * the package returns null.
 */
package kd.imc.rim.file.utils.ofd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;

/**
 * OFD 发票解析：由包内 XML（发票数据与页面文字）读出发票字段
 */
public class OfdUtil {

    private OfdUtil() {
    }

    /**
     * @return 发票字段；没有发票号码（或不是 OFD）时为 null
     */
    public static JSONObject analysis(byte[] ofd) {
        StringBuilder text = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ofd))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // IOUtils.toString reads only the current entry, since ZipInputStream ends each
                // read at the entry boundary; e.g. an element ofd:TextCode holding 0123 becomes
                // the line "ofd:TextCode：0123", the backreference requiring a matching closing
                // tag, and any other tag becomes a line break.
                if (e.getName().endsWith(".xml")) {
                    // 有文字的元素成为一行“标签：文字”
                    text.append(IOUtils.toString(zip, StandardCharsets.UTF_8)
                            .replaceAll("<([\\w:.-]+)[^>]*>([^<]*)</\\1>", "\n$1：$2\n").replaceAll("<[^>]*>", "\n"));
                }
            }
        } catch (IOException e) {
            return null;
        }
        // Text from all XML entries is joined in archive order.
        return ItextPdfUtils.analysisText(text.toString());
    }
}
