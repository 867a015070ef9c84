/*
 * Tells whether a PDF or OFD file carries a signature, which is taken as marking an original
 * layout file. isOriginal catches the IOException that isSigned may throw and reports FALSE, so a
 * file that cannot be read counts as unsigned.
 */
package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * 版式文件的签章
 */
public class SignatureUtils {

    private SignatureUtils() {
    }

    /**
     * 是否为带签章的原件：PDF 有签名域，OFD 包内有签章（Signs）；其他类型或读不出时为否
     */
    public static Boolean isOriginal(byte[] file, String fileType) {
        try {
            return isSigned(file, fileType);
        } catch (IOException e) {
            return Boolean.FALSE;
        }
    }

    private static Boolean isSigned(byte[] file, String fileType) throws IOException {
        if ("pdf".equalsIgnoreCase(fileType)) {
            try (PDDocument document = PDDocument.load(file)) {
                // Any signature dictionary counts; the signatures themselves are not verified.
                return !document.getSignatureDictionaries().isEmpty();
            }
        }
        if ("ofd".equalsIgnoreCase(fileType)) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
                // Walks entries in archive order and stops at the first name containing "Signs/"
                // at any depth.
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (e.getName().contains("Signs/")) {
                        return Boolean.TRUE;
                    }
                }
            }
        }
        // Reached for other file types and for OFD packages without such an entry.
        return Boolean.FALSE;
    }
}
