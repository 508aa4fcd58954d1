/*
 * Checked exception that Dispatcher.getController throws when no controller class exists for a
 * board type.
 */
package com.sylatro.android.framework.action;

public class ControllerNotFoundException extends Exception {}
