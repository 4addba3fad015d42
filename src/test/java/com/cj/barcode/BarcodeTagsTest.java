/*
 * Starts Tomcat once for the whole class, fetches example pages over HTTP, and checks the rendered
 * Code 39 and Interleave 2 of 5 barcodes. get checks the status code and returns the body. div
 * picks one barcode's markup out of that body, and bars turns its bar styles into a letter string
 * for exact comparison. Every test needs the server that start brings up and stop shuts down.
 */
package com.cj.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the tags in an embedded Tomcat with Jasper, serving src/main/webapp (the example page and
 * the descriptor) and src/test/webapp. Bars are read as b/w (narrow black/white) and B/W (wide).
 */
public class BarcodeTagsTest {

    private static final String STAR = "bWbwBwBwbw"; // Code 39 '*'
    /**
     * Captures bar width, colour and height from each inline style; colour is matched only as
     * black or white.
     */
    private static final Pattern BAR = Pattern.compile("border-left:(\\d+)px solid (black|white);height:(\\d+)px");
    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        tomcat = new Tomcat();
        // Gives Tomcat a working directory under target, so files it writes at runtime stay out of
        // the source tree.
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        // Port 0 lets the operating system choose a free port; get reads the real port back with
        // getLocalPort.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        WebResourceRoot resources = new StandardRoot(context);
        // Mounts src/test/webapp at the root as well, so test-only pages such as /scaled.jsp are
        // served next to the main webapp.
        resources.addPostResources(new DirResourceSet(resources, "/", new File("src/test/webapp").getAbsolutePath(), "/"));
        context.setResources(resources);
        tomcat.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static String get(String path, int status) throws Exception {
        URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        assertEquals(status, connection.getResponseCode());
        // HttpURLConnection throws from getInputStream on error statuses, so the 500 tests read
        // the error stream instead.
        InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token; an empty body would make next()
            // throw.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** The content of the div with the given id. */
    private static String div(String html, String id) {
        // The lazy group stops at the first closing div after the opening tag with this id.
        Matcher m = Pattern.compile("<div style=\"[^\"]*\" id=\"" + id + "\">(.*?)</div>").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    /** The bars of a div as letters, checking every width and height against the given ones. */
    private static String bars(String div, int narrow, int wide, int height) {
        StringBuilder letters = new StringBuilder();
        Matcher m = BAR.matcher(div);
        while (m.find()) {
            int width = Integer.parseInt(m.group(1));
            // Each width must be exactly narrow or wide; for example, 5px white with narrow 2 and
            // wide 5 becomes "W", and 2px black becomes "b".
            assertTrue(div, width == narrow || width == wide);
            assertEquals(height, Integer.parseInt(m.group(3)));
            String letter = m.group(2).substring(0, 1);
            letters.append(width == wide ? letter.toUpperCase() : letter);
        }
        return letters.toString();
    }

    @Test
    public void code39RendersBodyUnderItsBars() throws Exception {
        String div = div(get("/?code39=A1", 200), "code39");
        // Each body character takes ten letters, with the start/stop star on either side.
        assertEquals(STAR + "BwbwbWbwBw" + "BwbWbwbwBw" + STAR, bars(div, 2, 5, 30));
        assertTrue(div, div.endsWith("<br>A1"));
    }

    @Test
    public void interleave25RendersDigitPairsBetweenStartAndStop() throws Exception {
        String div = div(get("/?interleave25=1234", 200), "interleave25");
        // The start "bwbw" and stop "Bwb" surround one ten-letter group per digit pair: "12", then
        // "34".
        assertEquals("bwbw" + "BwbWbwbwBW" + "BwBwbWbwbW" + "Bwb", bars(div, 2, 5, 30));
        assertTrue(div, div.endsWith("<br>1234"));
        // longer than an int holds, as a 14-digit shipping code
        assertTrue(div(get("/?interleave25=12345678901231", 200), "interleave25").endsWith("<br>12345678901231"));
    }

    @Test
    public void code39UpperCasesBodyAndScalesWithSizeAndWideBarFallback() throws Exception {
        String lower = div(get("/?code39=a1", 200), "code39");
        assertEquals(STAR + "BwbwbWbwBw" + "BwbWbwbwBw" + STAR, bars(lower, 2, 5, 30));
        assertTrue(lower, lower.endsWith("<br>A1"));
        // size 2 doubles narrow bars and height; t 3 falls back to 5, doubled
        assertEquals(STAR + "BwbWbwbwBw" + STAR, bars(div(get("/scaled.jsp", 200), "scaled"), 4, 10, 60));
    }

    @Test
    public void interleave25PadsOddLengthWithLeadingZero() throws Exception {
        String div = div(get("/?interleave25=123", 200), "interleave25");
        // "123" is encoded as the pairs "01" and "23", and the text under the bars shows the
        // padded "0123".
        assertEquals("bwbw" + "bWbwBwBwbW" + "bWBWbwbwBw" + "Bwb", bars(div, 2, 5, 30));
        assertTrue(div, div.endsWith("<br>0123"));
    }

    @Test
    public void invalidBodiesEndInErrorPageWithTagMessage() throws Exception {
        // A rejected body makes the request end with status 500, and the error page includes the
        // tag's message along with the bad value.
        assertTrue(get("/?code39=", 500).contains("Code 39: invalid code"));
        assertTrue(get("/?interleave25=abc", 500).contains("Interleave 2 of 5: invalid code abc"));
        assertTrue(get("/?interleave25=0", 500).contains("Interleave 2 of 5: invalid code 0"));
    }
}
