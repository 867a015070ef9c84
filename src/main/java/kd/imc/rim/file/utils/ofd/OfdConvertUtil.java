/*
 * Renders OFD pages from their text layer alone into a JPG or a PDF. readPages unzips the package,
 * follows OFD.xml's DocRoot to the document, collects font names from every *Res.xml entry, and
 * turns each page's TextObject and TextCode elements into OfdText records in millimetres. The two
 * converters then scale those values, by pixels per millimetre for images and points per
 * millimetre for PDF. Per-character placement comes from DeltaX through deltas and charX, and the
 * PDF path replaces characters a font cannot encode with "?" through printable.
 */
package kd.imc.rim.file.utils.ofd;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.util.Matrix;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import kd.bos.dataentity.resource.ResManager;

/**
 * OFD 版式文件转换：按页面的文字层（TextObject/TextCode，位置与字号单位为毫米）画出页面，转为 JPG 快照或 PDF。
 * 只画文字，不画路径、图片与签章
 */
public class OfdConvertUtil {

    /**
     * At 96 dpi one millimetre is about 3.78 pixels, and at 72 points per inch about 2.835 points.
     */
    private static final float PX_PER_MM = 96f / 25.4f;
    private static final float PT_PER_MM = 72f / 25.4f;
    private static final String DEFAULT_FONT = "SimSun";

    private OfdConvertUtil() {
    }

    /**
     * @param scale 缩放比例
     * @param times 清晰度倍数：每毫米像素数为 96 dpi 的 scale × times 倍
     * @param pageIndex 页序号（从 0 起）
     * @return JPG 图片
     */
    public static byte[] convertToImage(byte[] ofd, float scale, int times, int pageIndex) throws IOException {
        OfdPage page = readPages(ofd).get(pageIndex);
        // With scale 1 and times 2, ppm is about 7.56, so a 210 mm wide page becomes round(1587.4)
        // = 1587 pixels.
        float ppm = PX_PER_MM * scale * times;
        BufferedImage image = new BufferedImage(Math.round(page.width * ppm), Math.round(page.height * ppm), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        // A TYPE_INT_RGB image starts black, so the page is filled white before drawing. Having no
        // alpha channel also lets the JPEG writer accept it.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (OfdText text : page.texts) {
            // The font size is at least 1 pixel, so very small sizes at low scale still draw
            // something.
            g.setFont(new Font(text.font, Font.PLAIN, Math.max(1, Math.round(text.size * ppm))));
            if (text.deltaX.isEmpty()) {
                g.drawString(text.text, text.x * ppm, text.y * ppm);
            } else {
                for (int i = 0; i < text.text.length(); i++) {
                    // With DeltaX present, each character is drawn on its own at the x from charX.
                    // Otherwise the whole string is drawn once from the run's x.
                    g.drawString(text.text.substring(i, i + 1), text.charX(i) * ppm, text.y * ppm);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * @return 与 OFD 页面同尺寸、文字同位置的 PDF；字体取系统中同名字体（无时为替代字体），字体中没有的字写为“?”
     */
    public static byte[] convertToPdf(byte[] ofd) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            // Fonts are cached by OFD font name, so each font is loaded and embedded as a subset
            // once per document, not once per text run.
            Map<String, PDFont> fonts = new HashMap<>();
            for (OfdPage page : readPages(ofd)) {
                PDPage pdPage = new PDPage(new PDRectangle(page.width * PT_PER_MM, page.height * PT_PER_MM));
                doc.addPage(pdPage);
                try (PDPageContentStream stream = new PDPageContentStream(doc, pdPage)) {
                    stream.beginText();
                    for (OfdText text : page.texts) {
                        PDFont font = fonts.get(text.font);
                        if (font == null) {
                            // When the system has no font of that name, FontMappers supplies a
                            // fallback TrueType font.
                            font = PDType0Font.load(doc, FontMappers.instance().getTrueTypeFont(text.font, null).getFont(), true);
                            fonts.put(text.font, font);
                        }
                        stream.setFont(font, text.size * PT_PER_MM);
                        boolean each = !text.deltaX.isEmpty();
                        // A run without DeltaX makes one pass with the whole string. charX(0) then
                        // returns the run's own x.
                        for (int i = 0; i < (each ? text.text.length() : 1); i++) {
                            // OFD measures y downward from the top while PDF measures it upward
                            // from the bottom, so y becomes height minus y. For example, 20 mm on
                            // a 297 mm page gives 277 mm, about 785 points.
                            stream.setTextMatrix(Matrix.getTranslateInstance(text.charX(i) * PT_PER_MM, (page.height - text.y) * PT_PER_MM));
                            stream.showText(printable(font, each ? text.text.substring(i, i + 1) : text.text));
                        }
                    }
                    stream.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static String printable(PDFont font, String text) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            try {
                // encode throws IllegalArgumentException when the font lacks a glyph. That one
                // character is then replaced with "?" so showText does not fail on the whole run.
                font.encode(text.substring(i, i + 1));
                sb.append(text.charAt(i));
            } catch (IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /**
     * 读出各页的尺寸与文字：OFD.xml 的 DocRoot 指向文档，文档的 Page 指向页面内容，字体在 *Res.xml
     */
    private static List<OfdPage> readPages(byte[] ofd) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ofd))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // Each entry's bytes are read out of the zip stream before the next entry is
                // opened.
                files.put(e.getName(), IOUtils.toByteArray(zip));
            }
        }
        if (!files.containsKey("OFD.xml")) {
            throw new IOException(ResManager.loadKDString("不是OFD文件", "OfdConvertUtil_0", "imc-rim-common"));
        }
        // A leading slash is stripped to match the zip entry names. For example,
        // "/Doc_0/Document.xml" becomes "Doc_0/Document.xml", with docDir "Doc_0/".
        String docRoot = first(parse(files.get("OFD.xml")), "DocRoot").getTextContent().trim().replaceFirst("^/", "");
        String docDir = docRoot.substring(0, docRoot.lastIndexOf('/') + 1);
        Document document = parse(files.get(docRoot));
        Map<String, String> fontNames = new HashMap<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Every entry ending in Res.xml contributes its Font IDs to one map. A font ID can
            // therefore come from a document-level or a public resource file.
            if (file.getKey().endsWith("Res.xml")) {
                for (Element font : elements(parse(file.getValue()).getDocumentElement(), "Font")) {
                    fontNames.put(font.getAttribute("ID"), font.getAttribute("FontName"));
                }
            }
        }
        float[] docBox = numbers(first(document, "PhysicalBox").getTextContent());
        List<OfdPage> pages = new ArrayList<>();
        for (Element pageRef : elements(document.getDocumentElement(), "Page")) {
            String loc = pageRef.getAttribute("BaseLoc");
            // An absolute BaseLoc is used from the package root, and a relative one is joined to
            // docDir, so "Pages/Page_0/Content.xml" becomes "Doc_0/Pages/Page_0/Content.xml".
            Document content = parse(files.get(loc.startsWith("/") ? loc.substring(1) : docDir + loc));
            Element pageBox = first(content, "PhysicalBox");
            // A page without its own PhysicalBox takes the document's. Indexes 2 and 3 are width
            // and height, such as 210 and 297 from "0 0 210 297".
            float[] box = pageBox == null ? docBox : numbers(pageBox.getTextContent());
            OfdPage page = new OfdPage(box[2], box[3]);
            for (Element object : elements(content.getDocumentElement(), "TextObject")) {
                float[] boundary = numbers(object.getAttribute("Boundary"));
                String font = fontNames.get(object.getAttribute("Font"));
                for (Element code : elements(object, "TextCode")) {
                    // TextCode X and Y are offsets inside the object's Boundary, so the boundary
                    // origin is added to get page coordinates. A font ID with no name found falls
                    // back to SimSun.
                    page.texts.add(new OfdText(boundary[0] + Float.parseFloat(code.getAttribute("X")), boundary[1] + Float.parseFloat(code.getAttribute("Y")),
                            Float.parseFloat(object.getAttribute("Size")), font == null || font.isEmpty() ? DEFAULT_FONT : font, code.getTextContent(),
                            deltas(code.getAttribute("DeltaX"))));
                }
            }
            pages.add(page);
        }
        return pages;
    }

    private static Document parse(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS to match on local names.
            factory.setNamespaceAware(true);
            // OFD 的 XML 不带 DTD，拒绝 DTD 与外部实体
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    private static List<Element> elements(Element parent, String localName) {
        // The "*" namespace wildcard matches the tag in any namespace, at any depth below parent,
        // in document order.
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        List<Element> list = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static Element first(Document doc, String localName) {
        List<Element> list = elements(doc.getDocumentElement(), localName);
        // Returns null when the tag is absent. readPages relies on this only for the per-page
        // PhysicalBox.
        return list.isEmpty() ? null : list.get(0);
    }

    private static float[] numbers(String value) {
        // Values are separated by runs of whitespace, so "0  0 210 297" gives four numbers.
        String[] parts = value.trim().split("\\s+");
        float[] numbers = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Float.parseFloat(parts[i]);
        }
        return numbers;
    }

    /** 字间距 DeltaX：“g 个数 值”为重复的值 */
    private static List<Float> deltas(String value) {
        List<Float> deltas = new ArrayList<>();
        // An empty or blank attribute gives an empty list, which marks the run as drawn without
        // per-character spacing.
        String[] parts = value.trim().isEmpty() ? new String[0] : value.trim().split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            if ("g".equals(parts[i])) {
                // For example, "g 3 2.5 1" expands to [2.5, 2.5, 2.5, 1]. After a g group, i skips
                // the count and the value.
                for (int n = Integer.parseInt(parts[i + 1]); n > 0; n--) {
                    deltas.add(Float.parseFloat(parts[i + 2]));
                }
                i += 2;
            } else {
                deltas.add(Float.parseFloat(parts[i]));
            }
        }
        return deltas;
    }

    private static class OfdPage {
        private final float width;
        private final float height;
        private final List<OfdText> texts = new ArrayList<>();

        OfdPage(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    private static class OfdText {
        private final float x;
        private final float y;
        private final float size;
        private final String font;
        private final String text;
        private final List<Float> deltaX;

        OfdText(float x, float y, float size, String font, String text, List<Float> deltaX) {
            this.x = x;
            this.y = y;
            this.size = size;
            this.font = font;
            this.text = text;
            this.deltaX = deltaX;
        }

        /** 第 i 个字的横坐标：起点加前面各字的间距（间距不足时沿用最后一个） */
        float charX(int i) {
            float cx = x;
            for (int k = 0; k < i; k++) {
                // For example, x = 10 with deltaX [2, 3] gives charX(3) = 10 + 2 + 3 + 3 = 18.
                cx += deltaX.get(Math.min(k, deltaX.size() - 1));
            }
            return cx;
        }
    }
}
