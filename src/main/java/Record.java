/**
 * Marker type for persistable records; adds no members.
 */
public interface Record extends Persistable {
}
// end interface definition
