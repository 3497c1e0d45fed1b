package fr.arnaudguyon.xmltojsonlib;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Replacement for the XML-to-JSON library, which isn't served here, with the members the app calls.
 * It reads the XML with the pull parser Android has: an element becomes an object of its attributes
 * and child elements, a child name seen more than once becomes an array, and an element holding only
 * text becomes that text (as "content" beside attributes or children).
 */
public class XmlToJson {
    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Builder {
        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        /** Returns an empty object when the XML can't be read. */
        public XmlToJson build() {
            JSONObject root = new JSONObject();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                while (parser.next() != XmlPullParser.START_TAG) {
                    if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
                        return new XmlToJson(root);
                }
                add(root, parser.getName(), readElement(parser));
            } catch (XmlPullParserException | IOException | JSONException e) {
                e.printStackTrace();
                root = new JSONObject();
            }
            return new XmlToJson(root);
        }

        /** Reads the element the parser stands on, up to its end tag. */
        private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
            JSONObject element = new JSONObject();
            for (int i = 0; i < parser.getAttributeCount(); i++)
                element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            StringBuilder text = new StringBuilder();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_TAG) {
                if (event == XmlPullParser.START_TAG)
                    add(element, parser.getName(), readElement(parser));
                else if (event == XmlPullParser.TEXT)
                    text.append(parser.getText());
            }
            String content = text.toString().trim();
            if (element.length() == 0)
                return content;
            if (!content.isEmpty())
                element.put("content", content);
            return element;
        }

        private static void add(JSONObject parent, String name, Object value) throws JSONException {
            Object existing = parent.opt(name);
            if (existing == null) {
                parent.put(name, value);
            } else if (existing instanceof JSONArray) {
                ((JSONArray) existing).put(value);
            } else {
                parent.put(name, new JSONArray().put(existing).put(value));
            }
        }
    }
}
