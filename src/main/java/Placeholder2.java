/**
 * Has no members.
 */
public final class Placeholder2 {
}
