package stubserver;

/**
 * Settings: update check and deactivation (issue: settings). To be filled by its issue.
 */
public class SettingsApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		return false;
	}
}
