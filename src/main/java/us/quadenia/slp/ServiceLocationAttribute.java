/*
 * Models one attribute as an id with values and converts between that model and attribute-list
 * text: readAttributeList parses text into a Vector of attributes, and toString writes one
 * attribute back. An attribute with no values is a keyword, so simple lists survive parsing and
 * printing unchanged.
 */
package us.quadenia.slp;

import java.util.Vector;

/**
 * An SLP attribute: an id with its values, or a keyword when it has none.
 */
public class ServiceLocationAttribute {
    private String _id;
    private Vector _values;

    public ServiceLocationAttribute(String id, Vector values) {
        _id = id;
        // A null value list becomes an empty one, which toString then prints as a bare keyword.
        _values = values == null ? new Vector() : values;
    }

    /**
     * Reads an attribute list such as <code>(color=red,blue),keyword</code>.
     *
     * @return a <code>Vector</code> of <code>ServiceLocationAttribute</code>s.
     */
    public static Vector readAttributeList(String list) {
        Vector attributes = new Vector();
        int i = 0;
        while (i < list.length()) {
            int end;
            // Tracing "(color=red,blue),keyword": the ')' at 15 closes the first item, giving id
            // color with [red, blue]. The next ',' is at 16, so i moves to 17, where "keyword"
            // runs to the end of the text and becomes a keyword.
            if (list.charAt(i) == '(') {
                end = list.indexOf(')', i);
                // An unclosed '(' takes the rest of the text as its item.
                end = end < 0 ? list.length() : end;
                String item = list.substring(i + 1, end);
                int eq = item.indexOf('=');
                Vector values = new Vector();
                for (String v : item.substring(eq + 1).split(",")) {
                    values.addElement(v.trim());
                }
                // Without '=' the item is a keyword, and the values split above are thrown away.
                attributes.addElement(new ServiceLocationAttribute(eq < 0 ? item.trim() : item.substring(0, eq).trim(), eq < 0 ? null : values));
                // Skips to the comma after ')'. A result of -1 means there are no more items and
                // ends the loop.
                end = list.indexOf(',', end);
            } else {
                end = list.indexOf(',', i);
                end = end < 0 ? list.length() : end;
                // Blank items, such as the one between ",,", are skipped.
                if (list.substring(i, end).trim().length() > 0) {
                    attributes.addElement(new ServiceLocationAttribute(list.substring(i, end).trim(), null));
                }
            }
            i = end < 0 ? list.length() : end + 1;
        }
        return attributes;
    }

    public String getId() {
        return _id;
    }

    public Vector getValues() {
        return _values;
    }

    /**
     * @return <code>(id=v1,v2)</code>, or the id alone for a keyword.
     */
    public String toString() {
        if (_values.isEmpty()) {
            return _id;
        }
        StringBuffer buffer = new StringBuffer("(").append(_id).append('=');
        for (int i = 0; i < _values.size(); i++) {
            buffer.append(i > 0 ? "," : "").append(_values.elementAt(i));
        }
        return buffer.append(')').toString();
    }
}
