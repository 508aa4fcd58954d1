package com.sylatro.android.libs;

/**
 * THe HTTP type to open the page.
 */
public class HttpTypes {
	/**
	 * Get page.
	 */
	public static final int HTTP_GET = 0;
	
	/**
	 * Post page.
	 */
	public static final int HTTP_POST = 1;
	
	/**
	 * Put page.
	 */
	public static final int HTTP_PUT = 2;
	
	/**
	 * Delete page.
	 */
	public static final int HTTP_DELETE = 3;
}
