/*
 * Encodes and decodes object graphs in a tagged binary format on data streams, where each value
 * starts with a short tag followed by its payload. writeObject picks the tag from the runtime type
 * and recurses into Vector, Hashtable and RingBuffer elements; readObject reads the tag and
 * rebuilds the same shapes in the same order. Persistable objects carry a second short, a class
 * id, which readObject maps to a class name and instantiates before the object reads its own
 * fields. Checked exceptions in either direction pass on unchanged but undeclared through rethrow.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class ObjectSerializer {
    private ObjectSerializer() {}

    /**
     * Reads exactly one value, including all nested values of a container, and leaves the stream
     * at the start of the next value. Any failure, checked or not, leaves through rethrow without
     * being declared.
     */
    public static Object readObject(DataInputStream stream) {
        try {
            int elementCount = 0;
            int i = 0;
            int tag = 0;

            // Tags 1 to 8 are scalars and 1000 to 1003 are containers and Persistable; any other
            // tag ends in an IOException.
            switch (tag = stream.readShort()) {
                case 1:
                    // Tag 1 has no payload and stands for null, so null elements survive inside
                    // vectors.
                    return null;

                case 2:
                    // Strings use the modified UTF-8 form of readUTF, with a two-byte length
                    // prefix.
                    return stream.readUTF();

                case 3:
                    // Wrappers are built with their constructors, so each read yields a new
                    // object.
                    return new Byte(stream.readByte());

                case 4:
                    return new Short(stream.readShort());

                case 5:
                    return new Integer(stream.readInt());

                case 6:
                    return new Long(stream.readLong());

                case 7:
                    return new Boolean(stream.readBoolean());

                case 8:
                    // Dates travel as milliseconds since the epoch, as written from getTime.
                    long timestamp = stream.readLong();
                    return new Date(timestamp);

                case 1000:
                    // The count comes first, then each element as a complete tagged value.
                    elementCount = stream.readInt();

                    Vector vector = new Vector(elementCount);

                    i = 0;

                    while (i < elementCount) {
                        // Recursion handles nested containers of any depth, limited only by the
                        // call stack.
                        vector.addElement(readObject(stream));
                        i++;
                    }

                    return vector;

                case 1001:
                    elementCount = stream.readInt();

                    // Doubles the entry count for the initial capacity: for 10 entries that is 20,
                    // and with Hashtable's default load factor of 0.75 up to 15 entries fit before
                    // a rehash.
                    Hashtable hashtable = new Hashtable(elementCount << 1);

                    i = 0;

                    while (i < elementCount) {
                        // Java evaluates arguments left to right, so the key is read before its
                        // value, matching the order writeObject uses. A decoded null key or value
                        // makes put throw.
                        hashtable.put(readObject(stream), readObject(stream));
                        i++;
                    }

                    return hashtable;

                case 1002:
                    // The class id written by writeObject from getTypeId decides which class is
                    // created.
                    short classId = stream.readShort();

                    Persistable p = null;

                    try {
                        short s = classId;

                        // Each case loads a class by name and creates it through its accessible
                        // no-argument constructor. These ids must stay equal to the values each
                        // class returns from getTypeId, or saved data reads back as the wrong
                        // type.
                        switch (s) {
                                /**
                                 * Message Store Path class.
                                 */
                            case 17:
                                p = (Persistable) Class.forName("com.nokia.ems.client.browse.Path").newInstance();
                                break;

                            case 20490:
                                p = (Persistable) Class.forName("Subscription").newInstance();
                                break;

                            case 28673:
                                p = (Persistable) Class.forName("PhoneEntry").newInstance();
                                break;

                            case 28672:
                                p = (Persistable) Class.forName("com.nokia.ems.client.messagebox.MessageInfo").newInstance();
                                break;

                            case 28675:
                                p = (Persistable) Class.forName("ContactBook").newInstance();
                                break;

                            case 12288:
                                p = (Persistable) Class.forName("Node").newInstance();
                                break;

                            case 28674:
                                p = (Persistable) Class.forName("cq").newInstance();
                                break;

                            case 12289:
                                p = (Persistable) Class.forName("InboxItem").newInstance();
                                break;

                            case 8196:
                                p = (Persistable) Class.forName("ah").newInstance();
                                break;

                            case 1:
                                p = (Persistable) Class.forName("RecordValue").newInstance();
                                break;

                            case 20491:
                                p = (Persistable) Class.forName("AppMidlet").newInstance();
                                break;

                            case 24577:
                                p = (Persistable) Class.forName("NameCounter").newInstance();
                                break;

                            case 20484:
                                p = (Persistable) Class.forName("SubscriptionStore").newInstance();
                                break;

                            case 20485:
                                p = (Persistable) Class.forName("Record2").newInstance();
                                break;

                            case 0:
                                p = (Persistable) Class.forName("Album").newInstance();
                                break;

                            case 20486:
                                p = (Persistable) Class.forName("PurchaseItem2").newInstance();
                                break;

                            case 20487:
                                p = (Persistable) Class.forName("StoreData").newInstance();
                                break;

                            case 20488:
                                p = (Persistable) Class.forName("Configuration").newInstance();
                                break;

                            case 20489:
                                p = (Persistable) Class.forName("RequestPacket").newInstance();
                                break;

                            case 16393:
                                p = (Persistable) Class.forName("ExtFont").newInstance();
                                break;

                            case 16394:
                                p = (Persistable) Class.forName("FormPage").newInstance();
                                break;

                            case 16395:
                                p = (Persistable) Class.forName("ScheduledAction").newInstance();
                                break;

                            case 16388:
                                p = (Persistable) Class.forName("ChoiceOption").newInstance();
                                break;

                            case 16389:
                                p = (Persistable) Class.forName("SkinImageRef").newInstance();
                                break;

                            case 16390:
                                p = (Persistable) Class.forName("ScreenBuilder").newInstance();
                                break;

                            case 24576:
                                p = (Persistable) Class.forName("LogStore").newInstance();
                                break;

                            case 16385:
                                p = (Persistable) Class.forName("InputElement").newInstance();
                                break;

                            case 16392:
                                p = (Persistable) Class.forName("MultiChoiceField").newInstance();
                                break;

                            case 16386:
                                p = (Persistable) Class.forName("InputField").newInstance();
                                break;

                            case 16387:
                                p = (Persistable) Class.forName("TextScreen").newInstance();
                                break;

                            case 16406:
                                p = (Persistable) Class.forName("com.nokia.ems.client.messagebox.ExampleMessageInfo").newInstance();
                                break;

                            case 16396:
                                p = (Persistable) Class.forName("ImageElement").newInstance();
                                break;

                            case 20481:
                                p = (Persistable) Class.forName("do").newInstance();
                                break;

                            case 20482:
                                p = (Persistable) Class.forName("AdEntry").newInstance();
                                break;

                            case 16398:
                                p = (Persistable) Class.forName("TypedValue").newInstance();
                                break;

                            case 16399:
                                p = (Persistable) Class.forName("MenuItem").newInstance();
                                break;

                            case 16400:
                                p = (Persistable) Class.forName("TextStringItem").newInstance();
                                break;

                            case 16401:
                                p = (Persistable) Class.forName("MessagePage").newInstance();
                                break;

                            case 16402:
                                p = (Persistable) Class.forName("CountingCache").newInstance();
                                break;

                            case 16403:
                                p = (Persistable) Class.forName("ContentCatalog").newInstance();
                                break;

                            case 16405:
                                p = (Persistable) Class.forName("ReferenceProperty").newInstance();
                                break;

                            case 20480:
                                p = (Persistable) Class.forName("ItemView").newInstance();
                                break;

                            default:
                                // An unknown id throws here; the handlers below do not catch it,
                                // so it leaves through the outer catch.
                                throw new IllegalArgumentException("Invalid class ID: " + s);
                        }

                        // The new object then reads its own fields from the same stream, right
                        // after the class id.
                        p.readFrom(stream);
                        return p;
                    } catch (InstantiationException ex) {
                        ex.printStackTrace();
                    } catch (IllegalAccessException ex) {
                        ex.printStackTrace();
                    } catch (ClassNotFoundException ex) {
                        ex.printStackTrace();
                    }

                    // a class that cannot be made is refused as an unknown id is
                    throw new IllegalArgumentException("Invalid class ID: " + classId);

                case 1003:
                    // Capacity is read before the element count, the order writeObject uses, so
                    // the rebuilt buffer gets the same size limit.
                    int capacity = stream.readInt();
                    elementCount = stream.readInt();

                    RingBuffer ringBuffer = new RingBuffer(capacity);
                    i = 0;

                    while (i < elementCount) {
                        // Elements are added back in the order they were enumerated when written.
                        ringBuffer.add(readObject(stream));
                        i++;
                    }

                    return ringBuffer;
            }

            // Reached only for a tag with no case; like any other error, it is rethrown unchecked.
            throw new IOException();
        } catch (Throwable undeclared) {
            // Catching Throwable means runtime errors pass through rethrow too, which throws the
            // same object again.
            throw rethrow(undeclared);
        }
    }

    /**
     * Writes src and, recursively, everything it contains. The branch order decides the tag, so a
     * subclass of Vector or Hashtable is written as a plain container and reads back as a Vector
     * or Hashtable.
     */
    public static void writeObject(Object src, DataOutputStream stream) {
        try {
            if (src == null) {
                stream.writeShort(1);
            } else if (src instanceof String) {
                stream.writeShort(2);
                // writeUTF throws if the encoded string exceeds 65535 bytes.
                stream.writeUTF((String) src);
            } else if (src instanceof Byte) {
                stream.writeShort(3);
                stream.writeByte(((Byte) src).byteValue());
            } else if (src instanceof Short) {
                stream.writeShort(4);
                stream.writeShort(((Short) src).shortValue());
            } else if (src instanceof Integer) {
                stream.writeShort(5);
                stream.writeInt(((Integer) src).intValue());
            } else if (src instanceof Long) {
                stream.writeShort(6);
                stream.writeLong(((Long) src).longValue());
            } else if (src instanceof Boolean) {
                stream.writeShort(7);
                stream.writeBoolean(((Boolean) src).booleanValue());
            } else if (src instanceof Date) {
                stream.writeShort(8);
                long timestamp = ((Date) src).getTime();
                stream.writeLong(timestamp);
            } else if (src instanceof Vector) {
                stream.writeShort(1000);
                Vector list = (Vector) src;
                // The size precedes the elements, and the order from elements() is the order
                // readObject restores.
                stream.writeInt(list.size());

                Enumeration items = list.elements();
                Object tmp;

                while (items.hasMoreElements()) {
                    writeObject(tmp = items.nextElement(), stream);
                }
            } else if (src instanceof Hashtable) {
                stream.writeShort(1001);
                Hashtable table = (Hashtable) src;
                // Each entry is written as key then value, the order readObject reads them in.
                stream.writeInt(table.size());

                Enumeration details = table.keys();

                while (details.hasMoreElements()) {
                    Object key = details.nextElement();
                    Object instance = table.get(key);
                    writeObject(key, stream);
                    writeObject(instance, stream);
                }
            } else if (src instanceof RingBuffer) {
                stream.writeShort(1003);
                RingBuffer ringBuffer = (RingBuffer) src;
                // Capacity precedes size here, matching the read side.
                stream.writeInt(ringBuffer.getCapacity());
                stream.writeInt(ringBuffer.getSize());

                Enumeration list = ringBuffer.elements();

                while (list.hasMoreElements()) {
                    writeObject(list.nextElement(), stream);
                }
            } else if (src instanceof Persistable) {
                // The class id from getTypeId must have a case in readObject, or the data cannot
                // be read back.
                stream.writeShort(1002);
                Persistable p = (Persistable) src;
                stream.writeShort(p.getTypeId());
                // writeTo and readFrom must handle the same fields in the same order, because
                // nothing in the stream marks where the object's data ends.
                p.writeTo(stream);
            } else {
                // Types outside these branches, such as arrays or Character, cannot be written.
                throw new IllegalArgumentException();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as it is. At the
        // call sites T is inferred as an unchecked type, so no throws clause is needed, and the
        // RuntimeException return type lets callers write throw before the call.
        throw (T) thrown;
    }
}
