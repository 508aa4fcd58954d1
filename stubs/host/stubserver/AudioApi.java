package stubserver;

/**
 * Audio files (issue: audio). To be filled by its issue.
 */
public class AudioApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		return false;
	}
}
