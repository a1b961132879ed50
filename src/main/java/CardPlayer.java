/**
 * Declares no members, so implementing it only tags a class by type.
 */
public interface CardPlayer {
}
