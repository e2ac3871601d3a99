import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A value that ObjectSerializer writes as its type id followed by its own fields. Implementers
 * need a public no-argument constructor, since reading creates them by class name.
 */
public interface Persistable {
    /** The id written after tag 1002; ObjectSerializer maps it back to the class. */
    short getTypeId();

    /**
     * The fields that readFrom reads back in the same order.
     */
    void writeTo(OutputStream out) throws IOException;

    /**
     * Must read exactly what writeTo wrote, in the same order.
     */
    void readFrom(InputStream in) throws IOException;
}
