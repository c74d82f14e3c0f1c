package unnamed;

/**
 * An entry of AppState.photoGroups, which the app only clears.
 */
public class PhotoGroup {
}
