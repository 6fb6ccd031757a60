package kioskstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the content part of the kiosk server: minf.php (the magazine XML with its pages,
 * their objects and zoom scenes, settings and index), the content files of an issue under
 * /content/{owner}/{magazine}/ (page PDFs, object and gallery images, index images, INDEX.zip,
 * thumbnails.zip), the page texts for search and text view (/mobile/text.php), the pdf file items
 * and their tiles, cover and article images.
 *
 * Every picture is made here from the data: a plain area in the colour of the issue (darker for
 * later pages), no drawn or fetched art. Pages past the preview of an issue for sale are only given
 * to App.IDs that may read it.
 */
final class ContentHandler implements KioskServer.Handler {

    private static final int[][] COVER_SIZES = { { 75, 100 }, { 150, 200 }, { 300, 400 }, { 450, 600 }, { 768, 1024 } };
    private static final String[] COVER_NAMES = { "xsmall", "small", "medium", "large", "xlarge" };
    private static final String[] QUADRANTS = { "top_left", "top_right", "bottom_left", "bottom_right" };
    private static final Map<String, byte[]> FILE_CACHE = new ConcurrentHashMap<String, byte[]>();

    private final KioskData mData;

    ContentHandler(KioskData data) {
        mData = data;
    }

    @Override
    public boolean handle(KioskServer.Call call) throws IOException {
        if (call.is("POST", "mobile", "minf.php") || call.is("GET", "mobile", "minf.php")) {
            magazineXml(call, mData.magazines.get(call.param("mag_un_id")));
        } else if (call.is("GET", "mobile", "text.php")) {
            textXml(call, mData.magazineById(toInt(call.param("mid"))));
        } else if (call.is("GET", "content", "*", "*", "*")) {
            KioskData.Magazine magazine = mData.magazineById(toInt(call.segments[2]));
            if (magazine == null || magazine.group.ownerId != toInt(call.segments[1])) {
                call.error(404, "unknown magazine");
            } else {
                contentFile(call, magazine, call.segments[3]);
            }
        } else if (call.is("GET", "clientapi", "v1", "magazines", "*", "pdf_file_items")) {
            pdfFileItems(call, mData.magazines.get(call.segments[3]));
        } else if (call.is("GET", "clientapi", "v1", "pdf_file_items", "*", "tiles")) {
            tiles(call, toInt(call.segments[3]));
        } else if (call.is("GET", "tiles", "*", "*")) {
            tileImage(call, toInt(call.segments[1]), call.segments[2]);
        } else if (call.is("GET", "images", "covers", "*", "*", "*")) {
            coverImage(call, mData.magazineById(toInt(call.segments[3])), call.segments[4]);
        } else if (call.is("GET", "images", "articles", "*", "*")) {
            KioskData.Article article = mData.articles.get(call.segments[2]);
            if (article == null || !call.segments[3].matches("(cover|section_1)\\.jpg")) {
                call.error(404, "unknown image");
            } else {
                call.send(200, "image/jpeg", jpeg(shade(article.magazine.color, article.fromPage - 1),
                        KioskData.PAGE_WIDTH, KioskData.PAGE_WIDTH * 2 / 3));
            }
        } else {
            return false;
        }
        return true;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- xml

    /**
     * The magazine XML: the whole issue for "full" if the App.ID may read it, else the preview
     * pages (the page count stays that of the whole issue); with the index if the issue has one.
     */
    private void magazineXml(KioskServer.Call call, KioskData.Magazine magazine) throws IOException {
        if (magazine == null) {
            call.text(404, "text/plain", "unknown magazine");
            return;
        }
        boolean full = call.hasParam("full") && mData.mayRead(mData.appIdOf(call.sessionId), magazine);
        int pages = full ? magazine.pageCount : magazine.previewPages;
        StringBuilder body = new StringBuilder();
        body.append("  <settings title=\"").append(escape(magazine.title())).append("\" startsWith2Pages=\"false\" pageWidth=\"")
                .append(KioskData.PAGE_WIDTH).append("\" pageHeight=\"").append(KioskData.PAGE_HEIGHT)
                .append("\" animationType=\"none\"/>\n");
        body.append("  <pages>\n");
        for (int page = 1; page <= pages; page++) {
            body.append("    <page id=\"").append(page).append("\" color=\"16777215\" showTexts=\"1\" allowAnimation=\"0\">\n");
            body.append("      <objects>\n");
            for (KioskData.PageObject object : magazine.pageObjects(page)) {
                body.append("        <object type=\"").append(object.type).append("\" x=\"").append(object.x)
                        .append("\" y=\"").append(object.y).append("\" width=\"").append(object.width)
                        .append("\" height=\"").append(object.height).append('"');
                if (object.file != null) {
                    body.append(" file=\"").append(escape(object.file)).append('"');
                }
                if (object.link != null) {
                    body.append(" link=\"").append(escape(object.link)).append('"');
                }
                if (object.networks != null) {
                    body.append(" orientation=\"hor\"");
                    for (String network : object.networks) {
                        body.append(' ').append(network).append("=\"true\"");
                    }
                }
                if (object.gallery == null) {
                    body.append("/>\n");
                } else {
                    body.append(">\n          <gallery>\n");
                    for (int i = 0; i < object.gallery.length; i++) {
                        body.append("            <image file=\"").append(escape(object.gallery[i])).append("\" text=\"")
                                .append(escape(magazine.title() + ", picture " + (i + 1))).append("\"/>\n");
                    }
                    body.append("          </gallery>\n        </object>\n");
                }
            }
            body.append("      </objects>\n");
            StringBuilder scenes = new StringBuilder();
            for (int[] scene : magazine.scenes) {
                if (scene[0] == page) {
                    scenes.append("        <scene x=\"").append(scene[1]).append("\" y=\"").append(scene[2]).append("\" width=\"")
                            .append(scene[3]).append("\" height=\"").append(scene[4]).append("\"/>\n");
                }
            }
            if (scenes.length() > 0) {
                body.append("      <scenes>\n").append(scenes).append("      </scenes>\n");
            }
            body.append("    </page>\n");
        }
        body.append("  </pages>\n");
        if (magazine.hasIndex) {
            body.append("  <index zip=\"INDEX.zip\">\n");
            for (int i = 0; i < magazine.index.size(); i++) {
                KioskData.IndexEntry entry = magazine.index.get(i);
                boolean gallery = false;
                boolean link = false;
                for (KioskData.PageObject object : magazine.objects) {
                    if (object.page >= entry.from && object.page <= entry.to) {
                        gallery |= "gallery".equals(object.type);
                        link |= object.link != null;
                    }
                }
                body.append("    <entry from=\"").append(entry.from).append("\" to=\"").append(entry.to)
                        .append("\" image=\"idx_").append(i + 1).append(".jpg\">\n      <section>").append(escape(entry.section))
                        .append("</section>\n      <headline><![CDATA[").append(entry.headline)
                        .append("]]></headline>\n      <description>").append(escape(entry.description))
                        .append("</description>\n      <icons gallery=\"").append(gallery).append("\" link=\"").append(link)
                        .append("\"/>\n    </entry>\n");
            }
            body.append("  </index>\n");
        }
        CRC32 crc = new CRC32();
        crc.update(body.toString().getBytes("UTF-8"));
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<magazine magId=\"" + magazine.id + "\" ownerId=\""
                + magazine.group.ownerId + "\" groupId=\"" + magazine.group.id + "\" pageCount=\"" + pages
                + "\" crc=\"" + crc.getValue() + "\">\n" + body + "</magazine>\n";
        call.text(200, "text/xml; charset=UTF-8", xml);
    }

    /**
     * The texts of the pages the App.ID may read; with "l" (text view) as HTML, else plain.
     */
    private void textXml(KioskServer.Call call, KioskData.Magazine magazine) throws IOException {
        if (magazine == null) {
            call.text(404, "text/plain", "unknown magazine");
            return;
        }
        boolean html = call.hasParam("l");
        String appId = mData.appIdOf(call.sessionId);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<texts>\n");
        for (int page = 1; page <= magazine.pageCount; page++) {
            if (!mData.mayReadPage(appId, magazine, page)) {
                continue;
            }
            List<String[]> parts = new ArrayList<String[]>();
            if (page == 1) {
                parts.add(new String[] { magazine.title(), magazine.group.description });
            }
            for (KioskData.IndexEntry entry : magazine.index) {
                if (page == entry.from) {
                    parts.add(new String[] { entry.section + ": " + entry.headline, entry.description });
                }
            }
            for (KioskData.Article article : magazine.articles) {
                if (page >= article.fromPage && page <= article.toPage) {
                    int paragraph = Math.min(page - article.fromPage, article.paragraphs.length - 1);
                    parts.add(new String[] { article.title, article.paragraphs[paragraph] });
                }
            }
            if (parts.isEmpty()) {
                parts.add(new String[] { magazine.title(), "Page " + page + " of " + magazine.pageCount + ". " + magazine.group.description });
            }
            StringBuilder text = new StringBuilder();
            for (String[] part : parts) {
                if (html) {
                    text.append("<h2>").append(escape(part[0])).append("</h2><p>").append(escape(part[1])).append("</p>");
                } else {
                    text.append(text.length() > 0 ? " " : "").append(part[0]).append(". ").append(part[1]);
                }
            }
            xml.append("  <page id=\"").append(page).append("\"><![CDATA[").append(text).append("]]></page>\n");
        }
        xml.append("</texts>\n");
        call.text(200, "text/xml; charset=UTF-8", xml.toString());
    }

    // ---------------------------------------------------------------- files

    /**
     * The names of the content files of an issue, each with its page (0 = not a page's file).
     */
    private static Map<String, Integer> fileNames(KioskData.Magazine magazine) {
        Map<String, Integer> names = new LinkedHashMap<String, Integer>();
        for (int page = 1; page <= magazine.pageCount; page++) {
            names.put("page_" + page + ".pdf", page);
        }
        for (KioskData.PageObject object : magazine.objects) {
            if (object.file != null) {
                names.put(object.file, object.page);
            }
            if (object.gallery != null) {
                for (String file : object.gallery) {
                    names.put(file, object.page);
                }
            }
        }
        if (magazine.hasIndex) {
            names.put("INDEX.zip", 0);
            for (int i = 1; i <= magazine.index.size(); i++) {
                names.put("idx_" + i + ".jpg", 0);
            }
        }
        names.put("thumbnails.zip", 0);
        return names;
    }

    /**
     * The size of what a download of the issue fetches: its page and object files.
     */
    static int contentSize(KioskData.Magazine magazine) {
        int size = 0;
        for (Map.Entry<String, Integer> file : fileNames(magazine).entrySet()) {
            if (file.getValue() > 0) {
                size += file(magazine, file.getKey()).length;
            }
        }
        return size;
    }

    private static byte[] file(KioskData.Magazine magazine, String name) {
        String key = magazine.id + "/" + name;
        byte[] data = FILE_CACHE.get(key);
        if (data != null) {
            return data;
        }
        Integer page = fileNames(magazine).get(name);
        if (name.endsWith(".pdf")) {
            data = pdf(shade(magazine.color, page - 1));
        } else if (name.equals("INDEX.zip")) {
            Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
            for (int i = 1; i <= magazine.index.size(); i++) {
                entries.put("idx_" + i + ".jpg", file(magazine, "idx_" + i + ".jpg"));
            }
            data = zip(entries);
        } else if (name.equals("thumbnails.zip")) {
            Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
            for (int i = 1; i <= magazine.pageCount; i++) {
                byte[] thumbnail = jpeg(shade(magazine.color, i - 1), 96, 128);
                entries.put("page_" + i, thumbnail);
                entries.put("page_" + i + ".jpg", thumbnail);
            }
            data = zip(entries);
        } else if (name.startsWith("idx_")) {
            KioskData.IndexEntry entry = magazine.index.get(Integer.parseInt(name.substring(4, name.indexOf('.'))) - 1);
            data = jpeg(shade(magazine.color, entry.from - 1), 160, 120);
        } else {
            data = jpeg(mix(shade(magazine.color, page - 1), 0xffffff), KioskData.PAGE_WIDTH / 2, KioskData.PAGE_HEIGHT / 2);
        }
        FILE_CACHE.put(key, data);
        return data;
    }

    private void contentFile(KioskServer.Call call, KioskData.Magazine magazine, String name) throws IOException {
        Integer page = fileNames(magazine).get(name);
        if (page == null) {
            call.error(404, "no file " + name + " in magazine " + magazine.id);
        } else if (page > 0 && !mData.mayReadPage(mData.appIdOf(call.sessionId), magazine, page)) {
            call.error(403, "page " + page + " of magazine " + magazine.id + " has not been bought");
        } else {
            String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".zip") ? "application/zip" : "image/jpeg";
            call.send(200, type, file(magazine, name));
        }
    }

    private void pdfFileItems(KioskServer.Call call, KioskData.Magazine magazine) throws IOException {
        if (call.requireSession(mData) == null) {
            return;
        }
        if (magazine == null) {
            call.error(404, "unknown magazine");
            return;
        }
        String appId = mData.appIdOf(call.sessionId);
        List<Object> items = new ArrayList<Object>();
        for (int page = 1; page <= magazine.pageCount; page++) {
            if (mData.mayReadPage(appId, magazine, page)) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("id", magazine.id * 100L + page);
                item.put("page", page);
                items.add(item);
            }
        }
        call.json(200, items);
    }

    // a pdf file item id is magazine id * 100 + page
    private KioskData.Magazine itemMagazine(int itemId) {
        KioskData.Magazine magazine = itemId > 0 ? mData.magazineById(itemId / 100) : null;
        return magazine != null && itemId % 100 >= 1 && itemId % 100 <= magazine.pageCount ? magazine : null;
    }

    private void tiles(KioskServer.Call call, int itemId) throws IOException {
        if (call.requireSession(mData) == null) {
            return;
        }
        KioskData.Magazine magazine = itemMagazine(itemId);
        if (magazine == null) {
            call.error(404, "unknown pdf file item");
        } else if (!mData.mayReadPage(mData.appIdOf(call.sessionId), magazine, itemId % 100)) {
            call.error(403, "page " + itemId % 100 + " of magazine " + magazine.id + " has not been bought");
        } else {
            Map<String, Object> tiles = new LinkedHashMap<String, Object>();
            for (String quadrant : QUADRANTS) {
                tiles.put(quadrant, call.base() + "/tiles/" + itemId + "/" + quadrant + ".jpg");
            }
            call.json(200, tiles);
        }
    }

    private void tileImage(KioskServer.Call call, int itemId, String name) throws IOException {
        KioskData.Magazine magazine = itemMagazine(itemId);
        String quadrant = name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
        if (magazine == null || !java.util.Arrays.asList(QUADRANTS).contains(quadrant)) {
            call.error(404, "unknown tile");
        } else if (!mData.mayReadPage(mData.appIdOf(call.sessionId), magazine, itemId % 100)) {
            call.error(403, "page " + itemId % 100 + " of magazine " + magazine.id + " has not been bought");
        } else {
            call.send(200, "image/jpeg", jpeg(shade(magazine.color, itemId % 100 - 1),
                    KioskData.PAGE_WIDTH / 2, KioskData.PAGE_HEIGHT / 2));
        }
    }

    private void coverImage(KioskServer.Call call, KioskData.Magazine magazine, String name) throws IOException {
        for (int i = 0; magazine != null && i < COVER_NAMES.length; i++) {
            if (name.equals(COVER_NAMES[i] + ".jpg") && call.segments[2].equals(String.valueOf(magazine.group.ownerId))) {
                call.send(200, "image/jpeg", jpeg(magazine.color, COVER_SIZES[i][0], COVER_SIZES[i][1]));
                return;
            }
        }
        call.error(404, "unknown cover");
    }

    // ---------------------------------------------------------------- pictures

    // darker by 7 % for each step
    private static int shade(int color, int step) {
        double factor = Math.max(0.3, 1.0 - 0.07 * step);
        int r = (int) (((color >> 16) & 0xff) * factor);
        int g = (int) (((color >> 8) & 0xff) * factor);
        int b = (int) ((color & 0xff) * factor);
        return (r << 16) | (g << 8) | b;
    }

    private static int mix(int color, int other) {
        int r = (((color >> 16) & 0xff) + ((other >> 16) & 0xff)) / 2;
        int g = (((color >> 8) & 0xff) + ((other >> 8) & 0xff)) / 2;
        int b = ((color & 0xff) + (other & 0xff)) / 2;
        return (r << 16) | (g << 8) | b;
    }

    static byte[] jpeg(int color, int width, int height) {
        String key = "jpeg/" + color + "/" + width + "x" + height;
        byte[] data = FILE_CACHE.get(key);
        if (data == null) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(color));
            graphics.fillRect(0, 0, width, height);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            data = out.toByteArray();
            FILE_CACHE.put(key, data);
        }
        return data;
    }

    // a one page PDF filled with the colour
    private static byte[] pdf(int color) {
        String fill = String.format(Locale.US, "%.3f %.3f %.3f rg 0 0 %d %d re f\n", ((color >> 16) & 0xff) / 255.0,
                ((color >> 8) & 0xff) / 255.0, (color & 0xff) / 255.0, KioskData.PAGE_WIDTH, KioskData.PAGE_HEIGHT);
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + KioskData.PAGE_WIDTH + " " + KioskData.PAGE_HEIGHT
                        + "] /Contents 4 0 R /Resources << >> >>",
                "<< /Length " + fill.length() + " >>\nstream\n" + fill + "endstream" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        try {
            return pdf.toString().getBytes("US-ASCII");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
            zip.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
