/*
 * Tests ReporterPE from end to end. Each test writes an input JSON that names a template from the
 * test resources together with its data, then runs createReport or execute and inspects the
 * result: zip entries of odt or docx output, the text of page 1 of a PDF, the XHTML text, or the
 * colours of inserted pictures. The plug-in's logger is replaced so that errors are collected in
 * logged and can be counted. Tests that use OFFICE need LibreOffice under
 * /usr/lib/libreoffice/program, and openFiles reads /proc/self/fd, which exists only on Linux.
 */
package de.prinerix.reporter;

import static org.junit.jupiter.api.Assertions.*;

import com.ebd.hub.datawizard.data.AbstractResponseUnit;
import com.ebd.hub.datawizard.log.Logger;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import fr.opensagres.xdocreport.core.XDocReportException;
import fr.opensagres.xdocreport.document.images.IImageProvider;
import fr.opensagres.xdocreport.document.json.JSONObject;
import fr.opensagres.xdocreport.template.formatter.FieldsMetadata;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReporterPETest {

    /**
     * Ends with a comma so that further fields can follow it in the same JSON object.
     */
    static final String OFFICE = "\"refreshodt\":\"true\",\"oofficepath\":\"/usr/lib/libreoffice/program\",";
    /**
     * Has no trailing comma, so it must be the last fragment in the object.
     */
    static final String FILL = "\"name\":\"Alice\",\"text__styled\":\"<b>strong</b>\",\"note__md\":\"*md*\",\"items\":[{\"name\":\"row1\"},{\"name\":\"row2\"}]";

    @TempDir
    File dir;

    /**
     * JUnit creates a new test instance for each test method, so every test starts with an empty
     * list.
     */
    final List<Throwable> logged = new ArrayList<>();

    // the server's logger, recording what the plug-in reports as errors
    final ReporterPE pe = new ReporterPE() {
        // Returns a new Logger on each call. Each one records the Throwable into logged instead of
        // printing it.
        public Logger getLogger() {
            return new Logger() {
                public void logError(int jobNr, String profileName, Throwable t, int line) {
                    logged.add(t);
                }
            };
        }
    };

    /**
     * The fragment is appended after templatefile and its comma, so it must be one or more
     * key/value pairs with no leading comma. The template is given as its classpath resource URL.
     */
    File json(String template, String json) throws IOException {
        File in = new File(dir, "in.json");
        Files.writeString(in.toPath(), "{\"templatefile\":\"" + getClass().getResource("/" + template) + "\"," + json + "}");
        return in;
    }

    File run(String template, String json) throws Exception {
        return pe.createReport(json(template, json));
    }

    /**
     * Decodes the entry with the platform's default charset.
     */
    static String entry(File zip, String name) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes());
        }
    }

    /**
     * Only page 1 is read, so the asserted text must fit on that page.
     */
    static String pdfText(File pdf) throws IOException {
        return new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
    }

    /**
     * Only pixel (0,0) gets the colour, and the rest stays black. The pictures method reads
     * exactly that pixel, so the colour tells which source image ended up in the output.
     */
    File png(String name, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    static String dataUri(File png) throws IOException {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(png.toPath()));
    }

    // the colours of the pictures that the filled document holds
    static Set<Integer> pictures(File zip) throws IOException {
        Set<Integer> colours = new TreeSet<>();
        try (ZipFile z = new ZipFile(zip)) {
            // Only entries whose name starts with Pictures/xdocreport are counted.
            for (ZipEntry e : z.stream().filter(e -> e.getName().startsWith("Pictures/xdocreport")).toList()) {
                // getRGB returns ARGB, for example 0xffff0000, and the mask strips the alpha to
                // leave 0xff0000.
                colours.add(ImageIO.read(z.getInputStream(e)).getRGB(0, 0) & 0xffffff);
            }
        }
        return colours;
    }

    // the files that this process holds open
    static List<String> openFiles() throws IOException {
        List<String> files = new ArrayList<>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor that closes between listing and reading throws, and it is
                    // skipped.
                    files.add(Files.readSymbolicLink(fd).toString());
                } catch (IOException closed) {
                }
            }
        }
        return files;
    }

    @Test
    void fillsOdtWithoutConversion() throws Exception {
        String content = entry(run("fill.odt", "\"outputformat\":\"odt\"," + FILL), "content.xml");
        assertTrue(content.contains("Name: Alice"));
        assertTrue(content.contains("row1</text:p>") && content.contains("row2</text:p>"));
        // The styled value has to appear as a bold span, while the markdown value is expected word
        // for word as given.
        assertTrue(content.contains("\"XDocReport_Bold\" >strong</text:span>"));
        assertTrue(content.contains("Note: *md*"));
    }

    @Test
    void fillsDocxWithoutConversion() throws Exception {
        String content = entry(run("fill.docx", "\"outputformat\":\"docx\"," + FILL), "word/document.xml");
        assertTrue(content.contains("Name: Alice") && content.contains("row1") && content.contains("row2"));
    }

    @Test
    void convertsToPdfByDefault() throws Exception {
        // No outputformat is given, so the result is a PDF.
        String text = pdfText(run("fill.odt", FILL));
        assertTrue(text.contains("Name: Alice") && text.contains("row2"), text);
    }

    @Test
    void convertsToXhtml() throws Exception {
        String xhtml = Files.readString(run("fill.odt", "\"outputformat\":\"xhtml\"," + FILL).toPath());
        assertTrue(xhtml.contains("Name: Alice") && xhtml.contains("row2"), xhtml);
    }

    @Test
    void replacesImagesFromFileUrlAndData() throws Exception {
        // Covers three sources: a file path, a file URL and a data URI. The assertions expect
        // width 20 and height 30 to appear as 15pt and 22pt, that is 0.75 times each value with
        // 22.5 cut to 22. Width 100 alone gives 75pt by 75pt, because the 2×2 picture is square.
        File out = run("images.odt", "\"outputformat\":\"odt\",\"file__img\":{\"file\":\"" + png("r.png", 0xff0000) + "\",\"width\":\"20\",\"height\":\"30\"},"
                + "\"url__img\":{\"url\":\"" + png("g.png", 0x00ff00).toURI() + "\",\"width\":\"100\"},"
                + "\"data__img\":{\"data\":\"" + dataUri(png("b.png", 0x0000ff)) + "\"}");
        assertEquals(Set.of(0xff0000, 0x00ff00, 0x0000ff), pictures(out));
        String content = entry(out, "content.xml");
        assertTrue(content.contains("\"file__img\" text:anchor-type=\"as-char\" svg:width=\"15pt\" svg:height=\"22pt\""), content);
        assertTrue(content.contains("\"url__img\" text:anchor-type=\"as-char\" svg:width=\"75pt\" svg:height=\"75pt\""), content);
        // an image left empty removes the template's image
        content = entry(run("images.odt", "\"outputformat\":\"odt\",\"file__img\":{}"), "content.xml");
        // When file__img is empty its frame is gone from the output, while url__img, which is not
        // given at all, keeps the template's frame.
        assertTrue(!content.contains("\"file__img\"") && content.contains("\"url__img\""), content);
    }

    @Test
    void replacesImagesInsideOwnNamedLoop() throws Exception {
        // Each loop row carries its own pic__img. The regex checks that each row's text is
        // followed by a frame holding an inserted picture.
        File out = run("listimages.odt", "\"outputformat\":\"odt\",\"items\":[{\"name\":\"one\",\"pic__img\":{\"data\":\"" + dataUri(png("r.png", 0xff0000))
                + "\"}},{\"name\":\"two\",\"pic__img\":{\"data\":\"" + dataUri(png("g.png", 0x00ff00)) + "\"}}]");
        assertEquals(Set.of(0xff0000, 0x00ff00), pictures(out));
        assertTrue(entry(out, "content.xml").matches(".*one<draw:frame[^>]*><draw:image xlink:href=\"Pictures/xdocreport.*two<draw:frame[^>]*><draw:image xlink:href=\"Pictures/xdocreport.*"));
    }

    @Test
    void imageSizeRules() throws Exception {
        String file = "{\"file\":\"" + png("r.png", 0xff0000) + "\"";
        // With both width and height set, resize and useImageSize are both false. With only one of
        // them, both flags are true. With originalSize, resize is false and useImageSize is true.
        IImageProvider both = JsonWalker.handleImage(new JSONObject(file + ",\"width\":\"20\",\"height\":\"30\"}"));
        assertEquals(List.of(20f, 30f, false, false), List.of(both.getWidth(null), both.getHeight(null), both.isResize(), both.isUseImageSize()));
        IImageProvider width = JsonWalker.handleImage(new JSONObject(file + ",\"width\":\"20\"}"));
        assertEquals(List.of(20f, true, true), List.of(width.getWidth(null), width.isResize(), width.isUseImageSize()));
        IImageProvider height = JsonWalker.handleImage(new JSONObject(file + ",\"height\":\"30\"}"));
        assertEquals(List.of(30f, true, true), List.of(height.getHeight(null), height.isResize(), height.isUseImageSize()));
        IImageProvider original = JsonWalker.handleImage(new JSONObject(file + ",\"originalSize\":\"true\"}"));
        assertEquals(List.of(false, true), List.of(original.isResize(), original.isUseImageSize()));
    }

    @Test
    void refreshesIndexesThenConvertsToPdf() throws Exception {
        // "Chapter Filled1" is the index entry with its page number 1 run together in the
        // extracted text. "stale" must be gone from the template's outdated index.
        String text = pdfText(run("toc.odt", OFFICE + "\"title\":\"Chapter Filled\""));
        assertTrue(text.contains("Chapter Filled1") && !text.contains("stale"), text);
    }

    @Test
    void refreshesIndexesInPlaceWithoutConversion() throws Exception {
        String content = entry(run("toc.odt", OFFICE + "\"outputformat\":\"odt\",\"title\":\"Chapter Filled\""), "content.xml");
        // With odt output the refreshed index body is checked directly in content.xml.
        assertTrue(content.contains(">Chapter Filled1</text:p></text:index-body>") && !content.contains("stale"), content);
    }

    @Test
    void licenceCheckRefusesAndStopsExecute() throws Exception {
        File in = json("fill.odt", FILL);
        String before = Files.readString(in.toPath());
        // The License class refuses every key, so execute throws. The input file must stay
        // unchanged.
        Exception e = assertThrows(Exception.class, () -> pe.execute(in, List.of(), new AbstractResponseUnit() {}));
        assertTrue(e.getMessage().startsWith("Please license ReporterPE for productive use."));
        assertEquals(before, Files.readString(in.toPath()));
    }

    @Test
    void compressedResponseOnlyBeforeArchiveOperation() throws Exception {
        File in = json("fill.odt", FILL);
        // Compress type 1 alone is rejected. When isCallBeforeArchiveOperation also returns true,
        // that check passes, and execute fails later at the licence refusal.
        Exception e = assertThrows(Exception.class, () -> pe.execute(in, List.of(), new AbstractResponseUnit() {
            public int getCompressType() {
                return 1;
            }
        }));
        assertEquals("not supported by this postexec", e.getMessage());
        e = assertThrows(Exception.class, () -> pe.execute(in, List.of(), new AbstractResponseUnit() {
            public int getCompressType() {
                return 1;
            }

            public boolean isCallBeforeArchiveOperation() {
                return true;
            }
        }));
        assertTrue(e.getMessage().startsWith("Please license"));
    }

    @Test
    void errorsAreLoggedAndThrownOn() throws Exception {
        // A docx template is rejected, and so is refreshodt without oofficepath, for both pdf and
        // odt output.
        IOException e = assertThrows(IOException.class, () -> run("fill.docx", FILL));
        assertEquals("Template must be an odt file", e.getMessage());
        for (String format : List.of("pdf", "odt")) {
            e = assertThrows(IOException.class, () -> run("toc.odt", "\"refreshodt\":\"true\",\"outputformat\":\"" + format + "\""));
            assertEquals("Value for oofficepath must be set", e.getMessage());
        }
        // a run that fails on its data lets go of the files it writes
        for (String options : List.of("", OFFICE, OFFICE + "\"outputformat\":\"odt\",")) {
            // items is given as a string instead of a list, which makes XDocReport fail on each of
            // the three paths: no refresh, refresh to PDF and refresh to odt.
            assertThrows(XDocReportException.class, () -> run("fill.odt", options + "\"items\":\"x\""));
        }
        // Six errors: one for the docx template, two for the missing office path and three for the
        // bad data. This means each failure is logged once before it is thrown.
        assertEquals(6, logged.size());
        // No descriptor may still point at in.json or at any path containing reporterRefresh once
        // the failed runs have ended.
        assertEquals(List.of(), openFiles().stream().filter(f -> f.contains("in.json") || f.contains("reporterRefresh")).toList());
    }

    @Test
    void label() {
        assertEquals("Reporter PostExecuter", pe.getLabel(Locale.GERMAN));
    }

    @Test
    void publicHelpers() throws Exception {
        FieldsMetadata metadata = new FieldsMetadata();
        JsonWalker.addFieldsAsList(metadata, List.of("items.name"));
        JsonWalker.addFieldsAsImage(metadata, List.of("logo"));
        assertTrue(metadata.getFieldsAsList().contains("items.name") && metadata.isFieldAsImage("logo"));
        // The data URI is relabelled as image/gif while its bytes stay PNG. The file name follows
        // the declared type, and ImageIO still reads the PNG content.
        File gif = JsonWalker.createBase64Image(dataUri(png("g.png", 0x00ff00)).replace("image/png", "image/gif"));
        assertTrue(gif.getName().endsWith(".gif"));
        assertEquals(0x00ff00, ImageIO.read(gif).getRGB(0, 0) & 0xffffff);
        gif.delete();
    }
}
