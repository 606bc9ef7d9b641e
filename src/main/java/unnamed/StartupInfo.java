package unnamed;

/**
 * What the update check learned from the server.
 */
public final class StartupInfo {
    /**
     * Fields are filled by the update check.
     */
    public String latestVersion;
    public String uuid;
    public int newsId;
    public String newsUrl;
    /**
     * Null when there is no news. The new-version screen then adds nothing.
     */
    public String newsText;
    /** True when the fetched city list differed from the stored one. */
    public boolean listUpdated;
}
