package stubserver;

/**
 * Comments (issue: comments). To be filled by its issue.
 */
public class CommentApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		return false;
	}
}
