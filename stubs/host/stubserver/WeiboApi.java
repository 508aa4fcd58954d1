package stubserver;

/**
 * Sina Weibo's API on api.weibo.com (issue: Weibo). To be filled by its issue.
 */
public class WeiboApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		return false;
	}
}
