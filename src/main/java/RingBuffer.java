import java.util.Enumeration;

/**
 * Queue of at most capacity objects; adding to a full queue drops the oldest. The array has one
 * spare slot, so head == tail means empty.
 */
public final class RingBuffer {

    private final Object[] elements;
    private int head;
    private int tail;

    public RingBuffer(int capacity) {
        this.elements = new Object[capacity + 1];
    }

    /** Appends the object, dropping the oldest one when the queue is full. */
    public synchronized void add(Object o) {
        this.elements[this.tail] = o;
        this.tail = (this.tail + 1) % this.elements.length;
        // Catching up with head means the array has no spare slot left, so the oldest element is
        // dropped. This keeps head == tail meaning empty and caps the size at capacity.
        if (this.tail == this.head) {
            // The dropped slot is cleared so the buffer stops referring to the dropped object.
            this.elements[this.head] = null;
            this.head = (this.head + 1) % this.elements.length;
        }
    }

    public int getCapacity() {
        return this.elements.length - 1;
    }

    public synchronized int getSize() {
        // Adding the length keeps the result non-negative after wrap-around. For example, with
        // capacity 3 (length 4), head 3 and tail 1 give (1 - 3 + 4) % 4 = 2.
        return (this.tail - this.head + this.elements.length) % this.elements.length;
    }

    /** The objects, oldest first. */
    public Enumeration elements() {
        return new QueueEnumerator(this, this);
    }

    static int getHead(RingBuffer buffer) {
        return buffer.head;
    }

    static int getTail(RingBuffer buffer) {
        return buffer.tail;
    }

    static Object[] getElements(RingBuffer buffer) {
        return buffer.elements;
    }
}
