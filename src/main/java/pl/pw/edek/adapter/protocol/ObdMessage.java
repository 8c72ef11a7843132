/*
 * Holds the parts of one OBD frame: header, source, destination, payload and checksum byte, each
 * set once in the constructor.
 */
package pl.pw.edek.adapter.protocol;

public class ObdMessage {
    private byte header;
    private byte source;
    private byte destination;
    private byte[] data;
    private byte crc;

    public ObdMessage(byte header, byte source, byte destination, byte[] data, byte crc) {
        this.header = header;
        this.source = source;
        this.destination = destination;
        this.data = data;
        this.crc = crc;
    }

    /**
     * Returns -1 for a null payload, so a missing payload is told apart from an empty one, which
     * gives 0.
     */
    public int getDataLength() {
        if (data == null) {
            return -1;
        }
        return data.length;
    }

    public byte getHeader() {
        return header;
    }

    public byte getSource() {
        return source;
    }

    public byte getDestination() {
        return destination;
    }

    public byte[] getData() {
        return data;
    }

    public byte getCrc() {
        return crc;
    }
}
