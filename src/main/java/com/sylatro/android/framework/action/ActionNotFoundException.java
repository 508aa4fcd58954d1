/*
 * Checked exception that Dispatcher.getAction throws when a controller has no matching public
 * action method.
 */
package com.sylatro.android.framework.action;

public class ActionNotFoundException extends Exception {}
