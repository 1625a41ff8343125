/*
 * Holds an extension's id and its encoded data, which subclasses build and SLPMessage.addExtension
 * writes into a message after the id.
 */
package us.quadenia.slp;

/**
 * An SLP message extension: its id and its data.
 */
public class SLPExtension {
    private int _id;
    private byte[] _data;

    protected SLPExtension(int id, byte[] data) {
        _id = id;
        _data = data;
    }

    public int getId() {
        return _id;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getData() {
        return _data;
    }
}
