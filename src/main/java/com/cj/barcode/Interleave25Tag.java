/*
 * Renders the tag body, which must parse as a positive integer, as an Interleaved 2 of 5 barcode
 * of HTML spans inside a white DIV, with the digits printed below. doAfterBody captures and clears
 * the evaluated body. doEndTag checks it with getSign, left-pads it to an even length, sizes the
 * output from size, and calls encode. encode weaves each digit pair's flags together, wraps them
 * with start and end flags, and maps every flag to a styled span. id and size are reset after
 * output.
 */
package com.cj.barcode;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <p><b>Interleaved 2 of 5 tag class</b>
 * Generates Interleaved 2 of 5 checksum-less barcode for a positive integer code
 */
public class Interleave25Tag extends BodyTagSupport {

    public Interleave25Tag() {
        super();
    }

    private String id = null;
    /**
     * Scale factor for the bar height (30px per unit) and both element widths.
     */
    private int size = 1;
    private String sBody = null; // tag's body trimed!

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
    public int doAfterBody() throws javax.servlet.jsp.JspException {
        BodyContent bc = getBodyContent(); //every body content is EVALUATED =>
        if (bc != null) { // everything is evaluated to string, if needed
            // The body is read after evaluation, so expressions in it are already resolved;
            // clearing it keeps the raw text off the page.
            sBody = bc.getString(); // get the evaluated content
            bc.clearBody(); // clear original body content
        }
        // SKIP_BODY makes this run once per tag.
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
        // getSign returns -1 for anything BigInteger cannot parse, so empty or non-numeric bodies
        // are rejected, along with zero and negatives.
        if (getSign(sBody) <= 0)
            throw new JspException("Interleave 2 of 5: invalid code " + sBody);

        // Digits are encoded in pairs, so an odd length gets a leading zero: "123" becomes "0123",
        // which is also the text shown.
        if ((sBody.length() % 2) != 0)
            sBody = "0" + sBody;

        // calc dimensions
        int h = size * 30;
        // Wide elements are fixed at 5px per size unit; there is no thickness attribute here.
        int bw = size * 5;
        int sw = size * 2;
        // For size 1 and body "1234": sw=2, bw=5, giving 24 + 40 + 30 + 2 + 10 = 106px.
        int totalWidth = sw * 3 * sBody.length() + bw * 2 * sBody.length() +
                bw * 6 + sw + 10;

        // prepare hashmaps
        HashMap i25ptrn = new HashMap();
        // Each digit maps to five width flags, 1 wide and 0 narrow; the start and end runs share
        // the map under keys that no digit can match.
        i25ptrn.put("0", "00110");
        i25ptrn.put("1", "10001");
        i25ptrn.put("2", "01001");
        i25ptrn.put("3", "11000");
        i25ptrn.put("4", "00101");
        i25ptrn.put("5", "10100");
        i25ptrn.put("6", "01100");
        i25ptrn.put("7", "00011");
        i25ptrn.put("8", "10010");
        i25ptrn.put("9", "01010");
        // start and end
        i25ptrn.put("pre", "0000");
        i25ptrn.put("post", "100");

        String sw0 = "border-left:" + sw + "px solid white;" + "height:" + h + "px";
        String sw1 = "border-left:" + sw + "px solid black;" + "height:" + h + "px";
        String bw0 = "border-left:" + bw + "px solid white;" + "height:" + h + "px";
        String bw1 = "border-left:" + bw + "px solid black;" + "height:" + h + "px";

        HashMap pxstyle = new HashMap();
        // Keys are a width flag followed by a colour flag (1 black, 0 white), matching the px +
        // bar lookup in encode.
        pxstyle.put("00", "<span style='" + sw0 + "'>&#8204;</span>"); // small bar space
        pxstyle.put("01", "<span style='" + sw1 + "'>&#8204;</span>"); // small bar
        pxstyle.put("10", "<span style='" + bw0 + "'>&#8204;</span>"); // big bar space
        pxstyle.put("11", "<span style='" + bw1 + "'>&#8204;</span>"); // big bar

        // sBody has even length here, which encode relies on because it reads two characters per
        // step.
        String sCode = encode(sBody, i25ptrn, pxstyle);

        // create output, put DIV into page context
        sBuf.append("<div");
        sBuf.append(" style=\"border:5px solid white;");
        sBuf.append("background:white;");
        sBuf.append("width:" + totalWidth + "px;");
        sBuf.append("text-align:center;\"");
        // append ID if not null
        if (id != null)
            sBuf.append(" id=\"" + id + "\"");
        sBuf.append(">");
        sBuf.append(sCode);
        sBuf.append("<br>");
        // The padded digits, including any added leading zero, appear under the bars.
        sBuf.append(sBody);
        sBuf.append("</div>");
        try {
            pageContext.getOut().write(sBuf.toString()); // put data to page context
        } catch (Exception ex) {
            throw new JspException("Could not write data " + ex.toString());
        }
        // clean, release resources and return
        dropData();
        // EVAL_PAGE lets the rest of the page continue after the tag.
        return (EVAL_PAGE);
    }

    /** Implementation of method from TagSupport. Releases tag instance for reuse ...
     */
    public void release() {
        dropData();
        super.release();
    }

    /** Clear internal attributes
     */
    private void dropData() {
        id = null;
        size = 1;
    }

    // sign of the string's integer of any length, -1 if it is none
    private int getSign(String in) {
        // BigInteger accepts digits of any length, so long codes cannot overflow; any parse
        // failure is caught and reported as -1.
        int ret = -1;
        try {
            ret = new java.math.BigInteger(in).signum();
        } catch (Exception e) {
            ret = -1;
        }
        return (ret);
    }

    private String encode(String sData, HashMap i25ptrn, HashMap pxstyle) {
        String ret = "";
        String temp = "";
        String sIn1 = "";
        String sIn2 = "";
        String rowIn = "";
        String row = "";
        String px = "";

        int l = sData.length();
        // i + 1 is always in range because doEndTag padded the data to an even length.
        for (int i = 0; i < l; i += 2) {
            sIn1 = sData.substring(i, i + 1);
            sIn2 = sData.substring(i + 1, i + 2);
            rowIn = (String) i25ptrn.get(sIn1);
            row = (String) i25ptrn.get(sIn2);
            // For the pair "12" the output alternates a flag of 1 with a flag of 2, giving ten
            // flags per pair.
            for (int cs = 0; cs < 5; cs++) {
                // interleave the pattern of the first digit with the pattern
                // of the second digit
                temp += rowIn.substring(cs, cs + 1) + row.substring(cs, cs + 1);
            }
        }
        // add start and end to pattern 
        rowIn = (String) i25ptrn.get("pre");
        // The start run has four flags, an even count, so temp begins on a black bar: the first
        // digit of each pair sets bar widths and the second sets space widths.
        rowIn += temp;
        rowIn += i25ptrn.get("post");
        // translate to pixstyle
        int bar = 1; // first bar code is always 1
        // The bar flag starts at 1 (black) and flips after every flag, so colours alternate across
        // the start run, the data and the end run.
        int pxCnt = rowIn.length();
        for (int i = 0; i < pxCnt; i++) {
            px = rowIn.substring(i, i + 1);
            ret += pxstyle.get(px + bar);
            if (bar == 1)
                bar = 0;
            else
                bar = 1;
        }
        return (ret);
    }

}
