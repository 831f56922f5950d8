/*
 * Turns a gate-code table PDF into a JSON database object, along with counts of how its rows were
 * handled. parse first rejects files that are too large, encrypted or have an unsupported page
 * count. For each page, rowsForPage uses ColumnStripper to collect the visible glyphs and groups
 * them into lines by vertical position, and columnsFor splits each line into code, name, city and
 * street columns by x position. parse then drops header and comment lines, splits the code field
 * into tokens and cleans the name. It merges the results into insertion-ordered maps of properties
 * and codes, where each key is also hashed into a stable id.
 */
package com.zenberen.gatescout;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class PdfGateImporter {
    /**
     * parse accepts 1 to 150 pages and throws once either map grows past its cap.
     */
    private static final int MAX_PAGES = 150, MAX_PROPERTIES = 12000, MAX_CODES = 65000;
    /**
     * Matches 3 to 7 digits, optionally led by up to two '#' or '*' and trailed by one '#', with
     * no letter or digit touching either side; "#1234# / 5678" yields "#1234#" and "5678", while
     * "12" yields nothing.
     */
    private static final Pattern CODE = Pattern.compile("(?<![A-Za-z0-9])(?:[#*]{0,2}[0-9]{3,7}#?)(?![A-Za-z0-9])");
    /**
     * Matches exactly one bracketed or parenthesized annotation at the very end, which is why
     * cleanedName applies it in a loop.
     */
    private static final Pattern SUFFIX = Pattern.compile("(?i)\\s*(?:\\[(?:alt(?:ernate)?|untested|older|old|possibly\\s+exp\\.?|exp\\.?|confirmed[^\\]]*|[0-9/]+)[^\\]]*\\]|\\((?:confirmed[^)]*|sunday|older|left\\s+gate|right\\s+gate|possibly\\s+exp[^)]*)\\))\\s*$");
    private static final Pattern GATE = Pattern.compile("(?i)\\s*[-–]\\s*(?:left|right|east|west)\\s+gate.*$");
    private static final class Letter { float x,y,width; String text; Letter(TextPosition p){x=p.getXDirAdj();y=p.getYDirAdj();width=p.getWidthDirAdj();text=p.getUnicode();}}
    private static final class Row { String[] cols={"","","",""}; float y; Row(float y){this.y=y;}}
    /**
     * Only glyphs with non-blank text are kept, so spaces in the PDF are dropped and columnsFor
     * rebuilds word gaps from glyph geometry instead.
     */
    private static final class ColumnStripper extends PDFTextStripper { final ArrayList<Letter> letters=new ArrayList<>(); ColumnStripper() throws IOException { setSortByPosition(true); } @Override protected void processTextPosition(TextPosition p){ if(p.getUnicode()!=null && !p.getUnicode().trim().isEmpty()) letters.add(new Letter(p)); super.processTextPosition(p);} }

    private static String[] columnsFor(ArrayList<Letter> letters){
        // Sorts the caller's list in place so that each column is assembled left to right.
        letters.sort(Comparator.comparingDouble(a -> a.x));
        StringBuilder[] columns={new StringBuilder(),new StringBuilder(),new StringBuilder(),new StringBuilder()};
        float[] right={-1,-1,-1,-1};
        // The column borders sit at x 174, 459 and 568, and right[c] of -1 means the column is
        // still empty; a space is added when the gap from the previous glyph's right edge exceeds
        // 2.8, so a glyph at 203.5 after one ending at 200.0 (gap 3.5) starts a new word.
        for(Letter l:letters){int c=l.x<174?0:l.x<459?1:l.x<568?2:3; if(right[c]>-1&&(l.x-right[c])>2.8&&columns[c].length()>0)columns[c].append(' '); columns[c].append(l.text); right[c]=l.x+l.width;}
        return new String[]{columns[0].toString().trim(),columns[1].toString().trim(),columns[2].toString().trim(),columns[3].toString().trim()};
    }
    private static List<Row> rowsForPage(PDDocument doc,int pageIndex) throws IOException {
        // PDFTextStripper pages are 1-based; the returned text is ignored because only the letters
        // gathered during extraction are used.
        ColumnStripper stripper=new ColumnStripper(); stripper.setStartPage(pageIndex+1); stripper.setEndPage(pageIndex+1); stripper.getText(doc);
        stripper.letters.sort((a,b)->{int c=Float.compare(a.y,b.y); return c==0?Float.compare(a.x,b.x):c;});
        ArrayList<ArrayList<Letter>> groups=new ArrayList<>(); ArrayList<Float> baselines=new ArrayList<>();
        // A glyph is compared with the first glyph of the current line, not with its neighbour, so
        // at y 100.0, 101.5 and 103.0 the third glyph opens a new line (3.0 > 2.4).
        for(Letter l:stripper.letters){ if(groups.isEmpty()||Math.abs(l.y-baselines.get(baselines.size()-1))>2.4){ArrayList<Letter> group=new ArrayList<>(); group.add(l); groups.add(group); baselines.add(l.y);} else groups.get(groups.size()-1).add(l); }
        ArrayList<Row> out=new ArrayList<>(); for(int i=0;i<groups.size();i++) {Row row=new Row(baselines.get(i)); row.cols=columnsFor(groups.get(i)); out.add(row);} return out;
    }
    private static String norm(String v){return v==null?"":v.trim().replaceAll("\\s+"," ");}
    private static String key(String v){return norm(v).toLowerCase(Locale.ROOT);}
    private static boolean unknown(String v){return v==null||v.isEmpty()||v.equalsIgnoreCase("[Unknown]");}
    /**
     * The first 12 digest bytes become 24 hex characters, so the same key text always gives the
     * same id across imports.
     */
    private static String hash(String s){try{byte[] b=MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));StringBuilder r=new StringBuilder(); for(int i=0;i<12;i++)r.append(String.format(Locale.ROOT,"%02x",b[i]));return r.toString();}catch(Exception e){throw new IllegalStateException(e);}}
    private static String hashBytes(byte[] in){try{byte[] b=MessageDigest.getInstance("SHA-256").digest(in);StringBuilder r=new StringBuilder(); for(int i=0;i<12;i++)r.append(String.format(Locale.ROOT,"%02x",b[i]));return r.toString();}catch(Exception e){throw new IllegalStateException(e);}}
    /**
     * Strips any gate suffix, then up to three trailing annotations. For example, "Oak Park [old]
     * (Sunday) - left gate" becomes "Oak Park".
     */
    private static String cleanedName(String name){String cleaned=GATE.matcher(norm(name)).replaceAll("").trim(); for(int i=0;i<3;i++){String stripped=SUFFIX.matcher(cleaned).replaceAll("").trim(); if(stripped.equals(cleaned))break; cleaned=stripped;} return cleaned;}
    private static JSONArray array(Collection<JSONObject> vals){JSONArray a=new JSONArray(); for(JSONObject o:vals)a.put(o); return a;}

    static JSONObject parse(byte[] bytes,String displayName) throws Exception {
        if(bytes.length>8_000_000)throw new IllegalArgumentException("PDF larger than 8MB");
        try(PDDocument doc=PDDocument.load(new ByteArrayInputStream(bytes))){
            if(doc.isEncrypted())throw new IllegalArgumentException("Password-protected PDFs are not supported.");
            int pages=doc.getNumberOfPages(); if(pages<1||pages>MAX_PAGES)throw new IllegalArgumentException("Unsupported PDF page count");
            // LinkedHashMap keeps first-seen order for the output arrays and lets repeated keys be
            // skipped.
            LinkedHashMap<String,JSONObject> props=new LinkedHashMap<>(), codes=new LinkedHashMap<>();
            int rows=0,skipped=0,comments=0;
            for(int p=0;p<pages;p++) for(Row row:rowsForPage(doc,p)){
                String code=norm(row.cols[0]), name=norm(row.cols[1]), city=norm(row.cols[2]), street=norm(row.cols[3]);
                // Header lines are skipped without being counted anywhere.
                if(code.equalsIgnoreCase("Code")||name.equalsIgnoreCase("Community")||name.equalsIgnoreCase("Gate Codes")) continue;
                if(name.startsWith("/*")||name.startsWith("*")||name.startsWith("It is not")||name.startsWith("Some of these")||name.startsWith("DO NOT")){comments++;continue;}
                if(name.length()<2) continue;
                Matcher m=CODE.matcher(code); ArrayList<String> tokens=new ArrayList<>(); while(m.find())tokens.add(m.group());
                // When no token matches, a non-empty code field is kept whole as the only code,
                // while an empty one counts as skipped.
                if(tokens.isEmpty()){ if(code.isEmpty()||code.equalsIgnoreCase("Code")){skipped++;continue;} tokens.add(code); }
                // rows is counted before cleaning, so a name that cleans to empty counts in both
                // rows and skipped; entry keeps the raw name for the notes.
                rows++; String entry=name; name=cleanedName(name); if(name.isEmpty()){skipped++;continue;}
                city=unknown(city)?"":city; street=unknown(street)?"":street;
                // address is kept only when the street starts with 3 to 6 digits and whitespace,
                // so "1234 Main St" is kept and "Main St" gets the placeholder; the entrance
                // always takes the full street text unless it is empty.
                String address=street.matches("^[0-9]{3,6}\\s+.*")?street:"Street not listed in source PDF", gate=street.isEmpty()?"Gate / entrance not specified":street;
                // Properties are keyed by case-folded city, name and address, so later rows for
                // the same place reuse the first object and its id.
                String pidSeed=key(city)+"|"+key(name)+"|"+key(address); JSONObject property=props.get(pidSeed); if(property==null){property=new JSONObject().put("id","pdfprop-"+hash(pidSeed)).put("name",name).put("city",city).put("state","CA").put("zip","").put("address",address).put("notes","Imported from source PDF. Status not independently verified; confirm before use."); props.put(pidSeed,property);}
                // A code is added once per property, entrance and token; when removing the token
                // still leaves text, as "/ 5678" from "1234 / 5678", the whole field is appended
                // to the notes.
                for(String c:tokens){String sig=pidSeed+"|"+key(gate)+"|"+key(c); if(codes.containsKey(sig))continue; JSONObject codeEntry=new JSONObject().put("id","pdfcode-"+hash(sig)).put("propertyId",property.getString("id")).put("entrance",gate).put("code",c).put("notes","PDF page "+(p+1)+"; entry: "+entry+(code.replace(c,"").trim().isEmpty()?"":"; original code field: "+code)).put("verifiedAt","").put("sourcePage",p+1); codes.put(sig,codeEntry);}
                // The caps are checked after each row, so one row's additions can exceed them just
                // before the throw.
                if(props.size()>MAX_PROPERTIES||codes.size()>MAX_CODES)throw new IllegalArgumentException("PDF exceeds database limits");
            }
            // Requires at least 5 counted rows and 5 distinct codes.
            if(rows<5||codes.size()<5)throw new IllegalArgumentException("Could not recognize enough entries. Is this a text PDF in the Needle gate-code table layout? Scanned PDFs are not yet supported.");
            // revision is the current epoch milliseconds and issuedAt is the date in the default
            // time zone; the revocation list always starts empty.
            JSONObject db=new JSONObject().put("type","gatescout-database").put("schema",1).put("revision",System.currentTimeMillis()).put("issuedAt",new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date())).put("source","Imported on device from PDF: "+norm(displayName)).put("sourcePages",pages).put("sourceSha256Prefix",hashBytes(bytes)).put("datasetKey","cathedral-city-source-pdf").put("properties",array(props.values())).put("codes",array(codes.values())).put("revocations",new JSONArray());
            return new JSONObject().put("database",db).put("pageCount",pages).put("entryRows",rows).put("skippedRows",skipped).put("commentRows",comments);
        }
    }
}
