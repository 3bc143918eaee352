package app.device;

/**
 * A ring of bytes: write appends at the tail and read takes from the head. A write larger than
 * the free room overwrites the oldest bytes, so the ring always holds the newest capacity bytes.
 */
public class AudioRingBuffer {
    public final byte[] buffer;
    public int head;
    public int size;

    public AudioRingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized int size() {
        return size;
    }

    public synchronized void write(byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            buffer[(head + size) % buffer.length] = data[offset + i];
            if (size < buffer.length) {
                size++;
            } else {
                head = (head + 1) % buffer.length;
            }
        }
    }

    /**
     * Moves up to length bytes into data and returns how many were moved.
     */
    public synchronized int read(byte[] data, int offset, int length) {
        int count = Math.min(length, size);
        for (int i = 0; i < count; i++) {
            data[offset + i] = buffer[head];
            head = (head + 1) % buffer.length;
        }
        size -= count;
        return count;
    }
}
