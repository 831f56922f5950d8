/*
 * Lets the user pick a PDF with the system document picker, passes its bytes and display name to
 * PdfGateImporter.parse, saves the returned "database" object as UTF-8 JSON in the app-private
 * file gatescout-database.json, and shows either a count summary or the exception message.
 * onCreate builds the button-and-status layout and starts the picker. onActivityResult receives
 * the chosen Uri and calls read and displayName before parsing. The status view is the only state
 * the two callbacks share. Parsing runs before the output file is opened, so a failed import
 * writes nothing.
 */
package com.zenberen.gatescout;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request code for the picker; onActivityResult ignores results that carry any other code.
     */
    private static final int PICK_PDF = 1;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised at startup so the PDFBox resources are ready before any import reaches the
        // parser.
        PDFBoxResourceLoader.init(getApplicationContext());
        Button pick = new Button(this);
        pick.setText("Import gate-code PDF");
        pick.setOnClickListener(v -> {
            // OPEN_DOCUMENT with CATEGORY_OPENABLE offers only streams that can be opened, and the
            // type limits the choice to PDFs.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            startActivityForResult(intent, PICK_PDF);
        });
        status = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Order matters: StartApp expects the button at child 0 and the status view at child 1.
        layout.addView(pick);
        layout.addView(status);
        setContentView(layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a foreign request code or a missing Uri returns silently and leaves
        // the status text unchanged.
        if (requestCode != PICK_PDF || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            // The display name becomes part of the saved source, for example "Imported on device
            // from PDF: gates.pdf".
            JSONObject result = PdfGateImporter.parse(read(uri), displayName(uri));
            JSONObject database = result.getJSONObject("database");
            // MODE_PRIVATE replaces any earlier file, and this line is reached only after parsing
            // succeeded.
            try (OutputStream out = openFileOutput("gatescout-database.json", MODE_PRIVATE)) {
                out.write(database.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Locale.ROOT keeps the numbers in ASCII digits whatever the device locale is; for
            // example, two pages holding five entries begin "Imported 2 pages: 5 entries".
            status.setText(String.format(Locale.ROOT,
                    "Imported %d pages: %d entries, %d skipped, %d comment rows; %d properties, %d codes",
                    result.getInt("pageCount"), result.getInt("entryRows"), result.getInt("skippedRows"),
                    result.getInt("commentRows"), database.getJSONArray("properties").length(),
                    database.getJSONArray("codes").length()));
        } catch (Exception e) {
            // Any failure, whether I/O, an importer refusal or a missing JSON key, shows only its
            // message.
            status.setText(e.getMessage());
        }
    }

    /**
     * Copies the whole stream into memory in 8 KB chunks until read returns -1.
     */
    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Uses the provider's DISPLAY_NAME column and falls back to the Uri's last path segment when
     * the cursor is null or empty.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }
}
