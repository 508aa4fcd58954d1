package stubserver;

/**
 * Video lookups, playlists and segments (issue: video). To be filled by its issue.
 */
public class VideoApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		return false;
	}
}
