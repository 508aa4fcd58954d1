package stubserver;

/**
 * Favourites (issue: favourites). To be filled by its issue.
 */
public class FavApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		return false;
	}
}
