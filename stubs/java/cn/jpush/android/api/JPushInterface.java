package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

/**
 * Stand-in for JPush's push client (not rebuilt): it only records the alias and tags it is given.
 */
public final class JPushInterface {
	public static String alias = null;
	public static Set<String> tags = null;

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		JPushInterface.alias = alias;
		JPushInterface.tags = tags;
	}
}
