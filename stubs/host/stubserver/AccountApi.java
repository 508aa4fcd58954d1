package stubserver;

/**
 * Accounts, logins, tokens and follows (issue: accounts). To be filled by its issue.
 */
public class AccountApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		return false;
	}
}
