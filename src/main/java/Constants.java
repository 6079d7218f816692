/**
 * Shared by RecordStorage and GameMidlet; neither reads a member of it.
 */
public interface Constants {
}
