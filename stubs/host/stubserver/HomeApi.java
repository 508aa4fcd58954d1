package stubserver;

/**
 * The nest's info feed (issue: info feed). To be filled by its issue.
 */
public class HomeApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		return false;
	}
}
