/**
 * Source handed to a LineReader; the reader keeps nothing from it.
 */
final class ConfigReader {
}
