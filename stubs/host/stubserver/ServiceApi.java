package stubserver;

/**
 * Services: POST /v2/services/checkin keeps each check-in's access list.
 */
public class ServiceApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		if (ex.is("POST", "v2/services/checkin")) {
			store.checkins.add(ex.form.getOrDefault("accessinfo", ""));
			ex.send(200, Exchange.object("success", true));
			return true;
		}
		return false;
	}
}
