/*
 * Checked exception raised when a Response cannot be built from its Request.
 */
package com.sylatro.android.framework.action;

public class ResponseNotProcessException extends Exception {}
