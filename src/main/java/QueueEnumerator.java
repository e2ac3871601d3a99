import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An Enumeration wrapper over the RingBuffer
 */ 
final class QueueEnumerator implements Enumeration {

    private RingBuffer buffer;
    /**
     * Position in the element array; it wraps to 0 at the array end.
     */
    private int index;
    private final RingBuffer queue;
    
    /**
     * Sets up a new enumerator
     */ 
    public QueueEnumerator(RingBuffer queue, RingBuffer buffer) {
        this.queue = queue;
        this.buffer = buffer;
        // Starts at the head of buffer but stops at the tail of queue, so both should be the same
        // ring.
        this.index = RingBuffer.getHead(buffer);
    } 

    /**
     * Tests if this enumeration contains more elements.
     */ 
    public final boolean hasMoreElements() {
        // Head and tail equal means no more elements; a full ring would look empty here.
        return index != RingBuffer.getTail(queue);
    } 

    /**
     * Returns the next element of this enumeration if this enumeration
     * object has at least one more element to provide.
     */ 
    public final Object nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        // Reads from the live array, so changes to the ring during enumeration are seen.
        final Object result = RingBuffer.getElements(buffer)[index];
        index = (index + 1) % RingBuffer.getElements(buffer).length;
        return result;
    } 
}
