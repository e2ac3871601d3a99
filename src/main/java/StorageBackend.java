/**
 * Final and empty: it declares no fields, constructors or methods, and holds no state.
 */
public final class StorageBackend {
}
