package com.sylatro.android;

/**
 * The local database, read by reflection in framework.data.Database: its file name and the tables
 * made when it is created.
 */
public class Config {
	/**
	 * The file name of the local database, opened by framework.data.Database.
	 */
	public static String database_name = "sylatro.sqlite";

	/**
	 * Every statement uses IF NOT EXISTS, so running the list against an existing database leaves
	 * its tables and rows alone.
	 */
	public static String[] tables = {
		"CREATE TABLE IF NOT EXISTS jsons (uri TEXT, json TEXT)",
		"CREATE TABLE IF NOT EXISTS favs (uri TEXT, member_id TEXT)",
		"CREATE TABLE IF NOT EXISTS likes (sylatro_num TEXT, member_id TEXT, liked_at INTEGER)",
		"CREATE TABLE IF NOT EXISTS corresponds (url TEXT, field TEXT)",
		// One row per name: writing a name again replaces its value.
		"CREATE TABLE IF NOT EXISTS users (name TEXT PRIMARY KEY ON CONFLICT REPLACE, value TEXT)",
	};
}
