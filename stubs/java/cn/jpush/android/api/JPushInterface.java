package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

/**
 * Stand-in for JPush's push client (not rebuilt): it takes the alias and tags it is given and
 * registers nothing.
 */
public final class JPushInterface {
	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
	}
}
