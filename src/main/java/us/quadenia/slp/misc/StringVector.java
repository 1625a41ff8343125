/*
 * Offers a Vector of Strings with count and index accessors named getNumberOfElements and
 * getElementAt.
 */
package us.quadenia.slp.misc;

import java.util.Vector;

/**
 * A vector of Strings.
 */
public class StringVector extends Vector<String> {
    public int getNumberOfElements() {
        return size();
    }

    public String getElementAt(int i) {
        return elementAt(i);
    }
}
