package unnamed;

/**
 * Record keys in RecordStoreCache shared by several screens.
 */
public class StorageKeys {
	/** The id of the wallpaper chosen for the roster. */
	public static final String rosterWallpaperKey = "rosterwp";
}
