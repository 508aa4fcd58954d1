/*
 * The Uri parsers read the host as version and sylatro number and the path as board id, board type
 * and an optional section. They then add query pairs without overwriting those keys. The map
 * parser writes the same keys back in uri order, removing each from the map, and appends what
 * remains as query pairs.
 */
package com.sylatro.android.framework.action;

import android.net.Uri;

import java.util.HashMap;

/**
 * Converts between sylatro uris and flat parameter maps in both directions.
 */
public class Router {
    public static final int CURRENT_URI_VERSION = 1;

    // uri :
    // sylatro://version.sylatro_num/board_id.board_type/section_type/section_id?key=value&key=value
    public static final HashMap<String, String> parse(Uri uri) throws RouterParseFailedException {
        HashMap<String, String> params = new HashMap<String, String>();
        String[] query = null;

        try {
            String uriHost = uri.getHost();
            String uriPath = uri.getPath();

            // The host must contain a dot; for "1.123" this gives version 1 and sylatro_num 123, and
            // a missing part throws.
            String[] hosts = uriHost.split("\\.");
            params.put("version", hosts[0]);
            params.put("sylatro_num", hosts[1]);

            if (uriPath != null && uriPath.startsWith("/")) {
                uriPath = uriPath.substring(1);
            }

            if (uriPath != null && uriPath.length() > 0) {
                String[] paths = uriPath.split("/");
                // The first path segment must be board_id.board_type, so "12.news" gives board_id
                // 12 and board_type news. A segment without a dot throws and fails the whole
                // parse.
                String[] board = paths[0].split("\\.");

                params.put("board_id", board[0]);
                params.put("board_type", board[1]);

                // Section keys are set only when there are three or more segments. /12.news/list/5
                // gives section_type list and section_id 5, while /12.news/list drops list.
                if (paths.length > 2) {
                    params.put("section_id", paths[2]);
                    params.put("section_type", paths[1]);
                }
            }
        } catch (Exception e) {
            throw new RouterParseFailedException();
        }

        if (uri.getQuery() != null) {
            query = uri.getQuery().split("&");
        }

        if (query != null) {
            for (int i = 0; i < query.length; i++) {
                try {
                    // Pairs without a value are skipped, and for "a=b=c" only b is kept. The first
                    // of any duplicate key wins, and uri-derived keys such as version cannot be
                    // overridden from the query.
                    String[] q = query[i].split("=");
                    if (q.length > 1) {
                        if (params.containsKey(q[0]) == false) {
                            params.put(q[0], q[1]);
                        }
                    }
                } catch (Exception e) {}
            }
        }

        return params;
    }

    public static final HashMap<String, String> parse(String uri) throws RouterParseFailedException {
        return parse(Uri.parse(uri));
    }

    /**
     * Consumes entries from params with remove; version, sylatro_num, board_id and section_id must
     * be integers or the parse fails.
     */
    public static final String parse(HashMap<String, String> params) throws RouterParseFailedException {
        try {
            String uri = "sylatro://";
            uri += Integer.parseInt(params.remove("version"));
            uri += ".";
            uri += Integer.parseInt(params.remove("sylatro_num"));

            if (params.containsKey("board_id")) {
                uri += "/" + Integer.parseInt(params.remove("board_id"));
                uri += "." + params.remove("board_type");

                // Section keys are used only as a pair; if only one is present it stays in params
                // and is written as a query pair.
                if (params.containsKey("section_id") && params.containsKey("section_type")) {
                    uri += "/" + params.remove("section_type") + "/";
                    uri += Integer.parseInt(params.remove("section_id"));
                }
            }

            if (params.isEmpty() == false) {
                uri += "?";
                for (String key : params.keySet().toArray(new String[0])) {
                    // Pairs follow HashMap order, and each ends with &, so the string ends with a
                    // trailing &.
                    uri += key + "=" + params.get(key) + "&";
                }
            }

            return uri;
        } catch (Exception e) {
            throw new RouterParseFailedException();
        }
    }
}
