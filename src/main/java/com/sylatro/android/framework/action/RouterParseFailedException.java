/*
 * Checked exception thrown by every Router parse method when a uri or parameter map cannot be
 * converted.
 */
package com.sylatro.android.framework.action;

public class RouterParseFailedException extends Exception {}
