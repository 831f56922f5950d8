/*
 * Robolectric tests that build small PDFs in memory with PDFBox and check the import two ways: end
 * to end through the launcher activity, and directly through PdfGateImporter.parse. pdf lays out
 * each row as four text cells at fixed x positions, one page per array. file writes the bytes into
 * a JUnit temporary folder so that StartApp can hand a file Uri to the activity. The database
 * field points at the file MainActivity writes in the app files directory, so tests can check its
 * content or that it is absent.
 */
package com.zenberen.gatescout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Column header row; tests put it first on a page, and the few-entries case leaves it out.
     */
    private static final String[] HEADER = {"Code", "Community", "City", "Street"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final File database = new File(context.getFilesDir(), "gatescout-database.json");

    /**
     * Each varargs element becomes one 800×600-point page. Row r is drawn at y = 560 − 20r, so row
     * 0 sits at 560 and row 3 at 500. Cells go at x 40, 180, 470 and 580. Every row needs four
     * cells. Calling it with no arguments yields a zero-page document, which the page-count
     * refusal uses.
     */
    private static byte[] pdf(String[][]... pages) throws IOException {
        // Needed here as well because importerRules and importerRefusals call parse without ever
        // starting the activity.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        float[] columns = {40, 180, 470, 580};
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[][] rows : pages) {
                PDPage page = new PDPage(new PDRectangle(800, 600));
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.setFont(PDType1Font.HELVETICA, 12);
                    for (int r = 0; r < rows.length; r++) {
                        for (int c = 0; c < 4; c++) {
                            // Each cell gets its own text object, so newLineAtOffset places it
                            // from the page origin instead of relative to the previous cell.
                            text.beginText();
                            text.newLineAtOffset(columns[c], 560 - 20 * r);
                            text.showText(rows[r][c]);
                            text.endText();
                        }
                    }
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private File file(String name, byte[] bytes) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void launcherImportShowsCountsAndSavesDatabase() throws Exception {
        // Two pages with three and two data rows give the five entries and five codes asserted
        // below.
        File gates = file("gates.pdf", pdf(
                new String[][]{HEADER, {"1111", "Oak Park", "Cathedral City", "1200 Palm Dr"},
                        {"2222", "Sun Vista", "Palm Springs", "400 Vista Rd"}, {"3333", "Mesa Verde", "Indio", "300 Elm St"}},
                new String[][]{HEADER, {"4444", "Desert Sands", "Indio", "500 Sand Way"}, {"5555", "Rancho Azul", "Indio", "600 Azul Ct"}}));

        assertEquals("Imported 2 pages: 5 entries, 0 skipped, 0 comment rows; 5 properties, 5 codes", StartApp.importPdf(gates));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(database.toPath()), StandardCharsets.UTF_8));
        assertEquals("gatescout-database", saved.getString("type"));
        assertEquals("Imported on device from PDF: gates.pdf", saved.getString("source"));
        // Codes keep page order: the fifth, 5555, comes from the second page and records
        // sourcePage 2.
        assertEquals("5555", saved.getJSONArray("codes").getJSONObject(4).getString("code"));
        assertEquals(2, saved.getJSONArray("codes").getJSONObject(4).getInt("sourcePage"));
    }

    @Test
    public void importErrorIsShownAndNothingSaved() throws Exception {
        // Two header-less rows with empty streets are too few, so parse throws before
        // openFileOutput and no database file appears.
        File few = file("few.pdf", pdf(new String[][]{{"1111", "Oak Park", "Indio", ""}, {"2222", "Sun Vista", "Indio", ""}}));

        assertTrue(StartApp.importPdf(few).startsWith("Could not recognize enough entries."));
        assertFalse(database.exists());
    }

    /**
     * Linear search by code string; a missing code raises AssertionError, which fails the calling
     * test.
     */
    private static JSONObject code(JSONArray codes, String code) throws Exception {
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getString("code").equals(code)) {
                return codes.getJSONObject(i);
            }
        }
        throw new AssertionError("no code " + code);
    }

    @Test
    public void importerRules() throws Exception {
        // Of the nine rows after the header, five have a non-empty code cell and become entries.
        // Among the rest, the assertions expect exactly one skipped row and one comment row.
        JSONObject result = PdfGateImporter.parse(pdf(new String[][]{HEADER,
                {"", "Gate Codes", "", ""},
                {"", "* Codes change often", "", ""},
                {"1111", "Oak Park - left gate", "Cathedral City", "1200 Palm Dr"},
                {"2222,3333", "Oak Park [old] (Sunday) - right gate", "cathedral city", "1200 palm dr"},
                {"4444", "Desert Sands", "[Unknown]", "Main St"},
                {"5555", "Sun Vista", "Palm Springs", ""},
                {"", "No Code Here", "Palm Springs", ""},
                {"call", "Mesa Verde", "Indio", "300 Elm St"}}), "rules.pdf");

        assertEquals(5, result.getInt("entryRows"));
        assertEquals(1, result.getInt("skippedRows"));
        assertEquals(1, result.getInt("commentRows"));
        JSONArray properties = result.getJSONObject("database").getJSONArray("properties");
        JSONArray codes = result.getJSONObject("database").getJSONArray("codes");
        // Four properties result: the two Oak Park rows merge despite the lower-case city and
        // street and the bracket, parenthesis and " - " suffixes, followed by Desert Sands, Sun
        // Vista and Mesa Verde in row order.
        assertEquals(4, properties.length());
        JSONObject oakPark = properties.getJSONObject(0), desertSands = properties.getJSONObject(1);
        assertEquals("Oak Park", oakPark.getString("name"));
        assertEquals("1200 Palm Dr", oakPark.getString("address"));
        // The field "2222,3333" is split into two codes that both point to Oak Park, and the notes
        // keep the raw field.
        assertEquals(oakPark.getString("id"), code(codes, "3333").getString("propertyId"));
        assertTrue(code(codes, "2222").getString("notes").endsWith("original code field: 2222,3333"));
        // A "[Unknown]" city is stored as empty. Desert Sands gets a placeholder address, while
        // its street cell "Main St" becomes the entrance of code 4444.
        assertEquals("", desertSands.getString("city"));
        assertEquals("Street not listed in source PDF", desertSands.getString("address"));
        assertEquals("Main St", code(codes, "4444").getString("entrance"));
        // An empty street cell yields the placeholder entrance text.
        assertEquals("Gate / entrance not specified", code(codes, "5555").getString("entrance"));
        assertEquals("Mesa Verde", properties.getJSONObject(3).getString("name"));
        // The non-numeric value "call" is still kept as a code; the lookup throws if it is absent.
        code(codes, "call");
    }

    /**
     * fail throws AssertionError, which is an Error, so the catch below does not swallow it. Only
     * exceptions whose message starts with the expected text pass.
     */
    private static void assertRefused(String message, byte[] bytes) {
        try {
            PdfGateImporter.parse(bytes, "refused.pdf");
            fail(message);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void importerRefusals() throws Exception {
        // Because the expected message is the size one rather than a parse error, the size check
        // has to come before any PDF parsing.
        assertRefused("PDF larger than 8MB", new byte[8_000_001]);
        assertRefused("Unsupported PDF page count", pdf());
        try (PDDocument doc = PDDocument.load(pdf(new String[][]{HEADER})); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // An owner password with an empty user password lets the file load without a prompt,
            // yet the importer must still refuse it as protected.
            doc.protect(new StandardProtectionPolicy("owner", "", new AccessPermission()));
            doc.save(out);
            assertRefused("Password-protected PDFs are not supported.", out.toByteArray());
        }
    }
}
