/*
 * Checked exception that the Request constructor throws when its uri cannot be parsed.
 */
package com.sylatro.android.framework.action;

public class RequestNotAllowException extends Exception {}
