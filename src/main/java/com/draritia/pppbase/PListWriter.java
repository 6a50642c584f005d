/*
 * Builds the whole document as a string: a fixed header, the recursive rendering of data, then the
 * closing tag. It writes the UTF-8 bytes in one call and flushes. The stream is not closed here. A
 * null stream or an IOException is logged and returns false.
 */
package com.draritia.pppbase;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes a map as an Apple XML property list. MapSerializable values are written through
 * toMap(); null values are left out.
 */
public class PListWriter {

    public static boolean writePlist(Map<String, ?> data, OutputStream out) {
        if (out == null) {
            AppUtils.logError("No stream to write the property list to.");
            return false;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n");
        write(xml, data);
        xml.append("</plist>\n");
        try {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            AppUtils.logException(e);
            return false;
        }
    }

    private static void write(StringBuilder xml, Object value) {
        // The toMap result then goes through the same type checks, so it may be a map, a list or a
        // scalar.
        if (value instanceof MapSerializable) {
            value = ((MapSerializable) value).toMap();
        }
        if (value instanceof Map) {
            xml.append("<dict>\n");
            // Copying into a TreeMap sorts the keys, so the output order is stable. Keys must be
            // mutually comparable, and a null key throws.
            for (Map.Entry<?, ?> entry : new TreeMap<Object, Object>((Map<?, ?>) value).entrySet()) {
                // Both the key and its value are skipped, so reading the file back gives an absent
                // key rather than a null.
                if (entry.getValue() == null) continue;
                xml.append("<key>").append(escape(entry.getKey().toString())).append("</key>\n");
                write(xml, entry.getValue());
            }
            xml.append("</dict>\n");
        } else if (value instanceof Collection) {
            xml.append("<array>\n");
            for (Object item : (Collection<?>) value) {
                write(xml, item);
            }
            xml.append("</array>\n");
        } else if (value instanceof Boolean) {
            xml.append((Boolean) value ? "<true/>\n" : "<false/>\n");
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            xml.append("<integer>").append(value).append("</integer>\n");
        } else if (value instanceof Number) {
            xml.append("<real>").append(value).append("</real>\n");
        } else if (value instanceof Date) {
            xml.append("<date>").append(PListParser.dateFormat().format((Date) value)).append("</date>\n");
        } else if (value instanceof byte[]) {
            // The basic encoder adds no line breaks; PListParser's MIME decoder reads it back.
            xml.append("<data>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</data>\n");
        } else {
            // Anything else goes through String.valueOf, e.g. the Character x gives
            // <string>x</string>.
            xml.append("<string>").append(escape(String.valueOf(value))).append("</string>\n");
        }
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added after it are not escaped again;
        // quotes need no escaping in element text.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
