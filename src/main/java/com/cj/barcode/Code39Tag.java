/*
 * Renders the trimmed, upper-cased tag body as a Code 39 barcode built from HTML spans inside a
 * white DIV, with the text printed below the bars. The container calls doAfterBody first, which
 * captures and clears the evaluated body into sBody. doEndTag then checks that body, works out
 * pixel sizes from size and t, and builds two lookup maps for encode. encode turns each character
 * into ten styled spans. After writing the markup, doEndTag resets id and size so a reused
 * instance starts from its defaults.
 */
package com.cj.barcode;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <p><b>Code 39 tag class</b>.
 * Generates Code 39 checksum-less barcode. Supported characters are:
 * 0,1,..,9, A,B,C,..,Z, $, /, +, %, space, -, . (supported code length is
 * unlimited)
 */
public class Code39Tag extends BodyTagSupport {

    public Code39Tag() {
        super();
    }

    /**
     * When non-null, copied into the id attribute of the output DIV.
     */
    private String id = null;
    /**
     * Scale factor that multiplies the bar height (30px per unit) and both element widths.
     */
    private int size = 1;
    /**
     * Width in pixels, per size unit, of a wide element; doEndTag replaces values below 4 with 5
     * before using it.
     */
    private int t = 5;
    private String sBody = null; // tag's body trimed!

    /** Sets thickness of wide bars (values below 4 fall back to 5)
    */
    public void setT(int t) {
        this.t = t;
    }

    /** Gets thickness
    */
    public int getT() {
        return t;
    }

    /** Sets ID. Optional parameter, if provided tag output is set to DIV with ID attribute
    */
    public void setId(String id) {
        this.id = id;
    }

    /** Gets ID
    */
    public String getId() {
        return id;
    }

    /** Sets size
    */
    public void setSize(int size) {
        this.size = size;
    }

    /** Gets size
    */
    public int getSize() {
        return size;
    }

    /** Implementation of method from TagSupport. Called after body evaluation. We assume
    * that the tag body always includes the code to be encoded
    */
    public int doAfterBody() throws JspException {
        BodyContent bc = getBodyContent(); //every body content is EVALUATED =>
        if (bc != null) { // everything is evaluated to string, if needed
            // getString returns the body after evaluation, so any expressions in it are already
            // resolved.
            sBody = bc.getString(); // get the evaluated content
            // Clearing the body keeps the raw text from also reaching the page next to the
            // barcode.
            bc.clearBody(); // clear original body content
        }
        // Returning SKIP_BODY means this runs once, so sBody holds a single evaluation.
        return (SKIP_BODY); // do not evaluate body again
    }

    /** Implementation of method from TagSupport. Called when tag is closed
    */
    public int doEndTag() throws JspException {
        StringBuffer sBuf = new StringBuffer("");

        // parse body
        if (sBody == null)
            sBody = ""; // code
        else
            sBody = sBody.trim();
        // A missing or whitespace-only body fails here; characters outside the table fail later,
        // inside encode.
        if (sBody.length() == 0)
            throw new JspException("Code 39: invalid code " + sBody);

        // Upper-casing lets lowercase letters match table keys, and the upper-cased text is also
        // what gets printed under the bars.
        sBody = sBody.toUpperCase();

        // The fallback is written back into t, so it stays in effect for later uses of this
        // instance.
        if (t < 4)
            t = 5;

        // calc dimensions
        int h = size * 30;
        int bw = size * t;
        int sw = size * 2;
        // Every table entry holds three 1s and seven 0s, so each character costs 7 narrow and 3
        // wide elements plus one pixel, and the +2 counts the start and stop asterisks; for size
        // 1, t 5 and body "AB": sw=2, bw=5, (14+15+1)*4+10 = 130.
        int totalWidth = (sw * 7 + bw * 3 + 1) * (sBody.length() + 2) + 10; // with start and stop

        // prepare hashmaps
        HashMap e39ptrn = new HashMap();
        // Each style draws one element as a left border of the given width and colour at the bar
        // height.
        String sw0 = "border-left:" + sw + "px solid white;" + "height:" + h + "px";
        String sw1 = "border-left:" + sw + "px solid black;" + "height:" + h + "px";
        String bw0 = "border-left:" + bw + "px solid white;" + "height:" + h + "px";
        String bw1 = "border-left:" + bw + "px solid black;" + "height:" + h + "px";
        HashMap pxstyle = new HashMap();

        // Each character maps to ten flags, one per element, where 1 selects a wide element and 0
        // a narrow one; colour is not stored and comes from the alternation in encode.
        e39ptrn.put("0", "0001101000");
        e39ptrn.put("1", "1001000010");
        e39ptrn.put("2", "0011000010");
        e39ptrn.put("3", "1011000000");
        e39ptrn.put("4", "0001100010");
        e39ptrn.put("5", "1001100000");
        e39ptrn.put("6", "0011100000");
        e39ptrn.put("7", "0001001010");
        e39ptrn.put("8", "1001001000");
        e39ptrn.put("9", "0011001000");
        e39ptrn.put("A", "1000010010");
        e39ptrn.put("B", "0010010010");
        e39ptrn.put("C", "1010010000");
        e39ptrn.put("D", "0000110010");
        e39ptrn.put("E", "1000110000");
        e39ptrn.put("F", "0010110000");
        e39ptrn.put("G", "0000011010");
        e39ptrn.put("H", "1000011000");
        e39ptrn.put("I", "0010011000");
        e39ptrn.put("J", "0000111000");
        e39ptrn.put("K", "1000000110");
        e39ptrn.put("L", "0010000110");
        e39ptrn.put("M", "1010000100");
        e39ptrn.put("N", "0000100110");
        e39ptrn.put("O", "1000100100");
        e39ptrn.put("P", "0010100100");
        e39ptrn.put("Q", "0000001110");
        e39ptrn.put("R", "1000001100");
        e39ptrn.put("S", "0010001100");
        e39ptrn.put("T", "0000101100");
        e39ptrn.put("U", "1100000010");
        e39ptrn.put("V", "0110000010");
        e39ptrn.put("W", "1110000000");
        e39ptrn.put("X", "0100100010");
        e39ptrn.put("Y", "1100100000");
        e39ptrn.put("Z", "0110100000");
        e39ptrn.put("-", "0100001010");
        e39ptrn.put(".", "1100001000");
        e39ptrn.put(" ", "0110001000");
        e39ptrn.put("$", "0101010000");
        e39ptrn.put("/", "0101000100");
        e39ptrn.put("+", "0100010100");
        e39ptrn.put("%", "0001010100");
        // "*" is in the table so encode can emit the start and stop frame; a "*" inside the body
        // is accepted as well.
        e39ptrn.put("*", "0100101000");

        // Keys are a width flag followed by a colour flag (1 black, 0 white), matching the px +
        // bar lookup in encode; the zero-width &#8204; gives each span content without adding
        // width.
        pxstyle.put("00", "<span style='" + sw0 + "'>&#8204;</span>"); // small bar space
        pxstyle.put("01", "<span style='" + sw1 + "'>&#8204;</span>"); // small bar
        pxstyle.put("10", "<span style='" + bw0 + "'>&#8204;</span>"); // big bar space
        pxstyle.put("11", "<span style='" + bw1 + "'>&#8204;</span>"); // big bar

        // Adding the asterisks here means the user never writes the start and stop characters.
        String sCode = encode("*" + sBody + "*", e39ptrn, pxstyle); // framed by start and stop

        // create output, put DIV into page context
        sBuf.append("<div");
        sBuf.append(" style=\"border:5px solid white;");
        sBuf.append("background:white;");
        sBuf.append("width:" + totalWidth + "px;");
        sBuf.append("text-align:center;\"");
        // append ID if not null
        if (id != null)
            sBuf.append(" id=\"" + id + "\"");
        // The id attribute above is added only when one was set.
        sBuf.append(">");
        sBuf.append(sCode);
        sBuf.append("<br>");
        // The upper-cased text appears under the bars as the human-readable label.
        sBuf.append(sBody);
        sBuf.append("</div>");
        try {
            pageContext.getOut().write(sBuf.toString()); // put data to page context
        } catch (Exception ex) {
            // Writer failures are rewrapped so the container sees a JspException.
            throw new JspException("Could not write data " + ex.toString());
        }
        // clean, release resources and return
        dropData();
        // EVAL_PAGE lets the rest of the page continue after the tag.
        return EVAL_PAGE;
    }

    /** Implementation of method from TagSupport. Releases tag instance for reuse ...
     */
    public void release() {
        // Resets this class's fields, then lets the superclass clear its own state.
        dropData();
        super.release();
    }

    /** Clear internal attributes
     */
    private void dropData() {
        id = null;
        size = 1;
    }

    // encoder
    private String encode(String sData, HashMap e39ptrn, HashMap pxstyle) throws JspException {
        // Builds the markup by string concatenation, one span per flag.
        String ret = "";
        String row;
        String px;

        // The bar flag selects the colour, 1 black and 0 white, and flips after every element; ten
        // elements per character is an even count, so every character starts on a black bar and
        // ends on a white gap; for "*" the first flag is 0 with bar 1, giving key "01", a narrow
        // black span.
        int bar = 1; // first bar code is always 1
        int pxCnt = sData.length();
        for (int i = 0; i < pxCnt; i++) {
            // A character missing from the table aborts the whole tag, and the message reports the
            // full body rather than the offending character.
            row = (String) e39ptrn.get(sData.substring(i, i + 1));
            if (row == null)
                throw new JspException("Code 39: invalid code " + sBody);
            for (int cs = 0; cs < 10; cs++) {
                px = row.substring(cs, cs + 1);
                ret += pxstyle.get(px + bar);
                if (bar == 1)
                    bar = 0;
                else
                    bar = 1;
            }
        }
        return (ret);
    }

}
