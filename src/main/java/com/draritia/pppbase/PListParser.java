/*
 * Parses XML into a DOM, checks that the root element is plist with an element child, and
 * recursively converts that first child into Java values stored in root. parseFile and
 * parseAtomicFile only open a stream and delegate to parse. None of the three throws: each returns
 * false and routes the message through report.
 */
package com.draritia.pppbase;

import android.support.v4.util.AtomicFile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an Apple XML property list into root: dict gives HashMap<String, Object>, array
 * ArrayList, integer Integer, real Double, true/false Boolean, string String, date Date and
 * data byte[].
 */
public class PListParser {

    /**
     * Assigned only by a successful parse; a failed parse leaves the previous value in place.
     */
    public Object root;
    private final UpdateListener listener;

    /** Parse errors go to the listener when one is given, else to the log. */
    public PListParser(UpdateListener listener) {
        this.listener = listener;
    }

    public boolean parseFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        } catch (Exception e) {
            report("Unable to read " + file + ": " + e);
            return false;
        }
    }

    boolean parseAtomicFile(AtomicFile file) {
        try (InputStream in = file.openRead()) {
            return parse(in);
        } catch (Exception e) {
            report("Unable to read " + file.getBaseFile() + ": " + e);
            return false;
        }
    }

    public boolean parse(InputStream in) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Comment nodes are left out of the DOM, so fewer nodes reach firstElement.
            factory.setIgnoringComments(true);
            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            // The DTD named in the header is not fetched.
            builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new java.io.StringReader("")));
            Element plist = builder.parse(in).getDocumentElement();
            // Only the first element under plist is converted; any later sibling elements are
            // ignored.
            Element value = firstElement(plist.getFirstChild());
            if (!"plist".equals(plist.getTagName()) || value == null) {
                report("Not a property list");
                return false;
            }
            root = read(value);
            return true;
        } catch (Exception e) {
            report("Unable to parse property list: " + e);
            return false;
        }
    }

    private void report(String message) {
        if (listener != null) {
            listener.logError(message);
        } else {
            AppUtils.logError(message);
        }
    }

    /**
     * Skips text, whitespace and comment nodes. It returns null when no element remains, which is
     * what ends the loops in read.
     */
    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /**
     * A new format on each call, shared with PListWriter, so dates are written and read in the
     * same UTC pattern, e.g. 2020-01-02T03:04:05Z.
     */
    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private Object read(Element e) throws Exception {
        // Computed for every element, though dict and array never use it.
        String text = e.getTextContent();
        switch (e.getTagName()) {
            case "dict":
                HashMap<String, Object> map = new HashMap<>();
                // Each key element must be followed by a value element, and the next key is the
                // element after that value. A duplicate key keeps its last value through
                // HashMap.put. A key without a value throws, which fails the whole parse.
                for (Element key = firstElement(e.getFirstChild()); key != null; ) {
                    Element value = firstElement(key.getNextSibling());
                    if (!"key".equals(key.getTagName()) || value == null) {
                        throw new IllegalArgumentException("dict without a value for " + key.getTextContent());
                    }
                    map.put(key.getTextContent(), read(value));
                    key = firstElement(value.getNextSibling());
                }
                return map;
            case "array":
                ArrayList<Object> list = new ArrayList<>();
                for (Element item = firstElement(e.getFirstChild()); item != null; item = firstElement(item.getNextSibling())) {
                    list.add(read(item));
                }
                return list;
            case "integer":
                // Values outside int range, e.g. 3000000000, throw NumberFormatException and fail
                // the whole parse.
                return Integer.valueOf(text.trim());
            case "real":
                return Double.valueOf(text.trim());
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "string":
                // Kept untrimmed, unlike the numeric, date and data cases, so surrounding
                // whitespace is part of the value.
                return text;
            case "date":
                return dateFormat().parse(text.trim());
            case "data":
                // The MIME decoder skips line breaks inside the base64 text, so wrapped data
                // decodes.
                return Base64.getMimeDecoder().decode(text.trim());
            default:
                // Any other tag fails the whole parse rather than being skipped.
                throw new IllegalArgumentException("Unknown plist element " + e.getTagName());
        }
    }
}
