package stubserver;

/**
 * One part of the content server stand-in's API: answers the requests it knows and returns true,
 * or returns false to let the next part look.
 */
public interface Api {
	boolean handle(Exchange ex, Store store) throws Exception;
}
