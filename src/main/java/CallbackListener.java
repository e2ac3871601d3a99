/**
 * Declares no members of its own; it only extends ValueHolder.
 */
public interface CallbackListener extends ValueHolder {
}
