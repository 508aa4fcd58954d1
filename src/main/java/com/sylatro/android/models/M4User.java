/*
 * Keeps the signed-in user's profile, token, counters, owned nests and temporary nest data in
 * static fields shared by the whole process, and mirrors parts of this data to local SQLite
 * tables. Server replies reach these fields through setData, setUser, verifyAccessToken and the
 * nest callbacks. updateDatabase then writes name/value rows to the users table, and
 * getAccessToken reads the token back from it. Favourites are sent to the server first and then
 * recorded in a favs table. Likes are kept only in a local likes table that allows one per
 * calendar day. clearAccessToken resets memory only, while cleanUserData also empties the users
 * table.
 */
package com.sylatro.android.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.data.Database;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.libs.APILoader;
import com.sylatro.android.libs.HttpTypes;
import com.sylatro.android.libs.bases.Model;
import com.sylatro.android.libs.data.Fav;
import com.sylatro.android.libs.data.Like;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.R;

/**
 * 用户模块，管理用户信息，是否登录，收藏夹，评论等。
 */
public class M4User extends Model {
    public final static String WEIBO_CODE = "2";
    public final static String QQ_CODE = "3";
    public final static String RENREN_CODE = "4";
    public final static String TAOBAO_CODE = "5";
    private static final String FAV_TABLE = "favs";
    /**
     * The placeholders are bound in the order uri, member_id, and every where_args array built for
     * this clause uses that order.
     */
    private static final String FAV_WHERE = "uri=? and member_id=?";
    private static final String[] FAV_COLUMNS = new String[] { "uri", "member_id" };
    public static final String USER_TABLE = "users";
    private static final String USER_WHERE = "name=?";
    private static final String[] USER_COLUMNS = new String[] { "name", "value" };
    // user data
    private static int favs = 0;
    /**
     * Holds the result of the latest requestTempSylatroNum reply. It is -1 until onComplete parses
     * a JSON body, and after that it is one of the MAKE_ERROR codes or whatever other number the
     * server sent.
     */
    private static int error = -1;
    private static int follows = 0;
    private static int updated_at = 0;
    private static int created_at = 0;
    private static String id = "";
    private static String member_id = "";
    private static String avatar = "";
    private static String service = "";
    private static String login_name = "";
    private static String screen_name = "";
    // dynamic data
    private static String access_token = "";
    private static String email = "";// 用户邮箱
    private static String phone_num = "";// 手机号
    private static String real_name = "";// 真实姓名
    private static String sex = "";// 性别
    private static String tempNum = "";// 新建窝临时的窝号
    private static String tempIcon = "";// 新建窝临时的窝头像链接
    private static boolean is_default_avatar = true;// 是否是默认头像
    private static boolean hasQuota = false;// 是否有新建窝的额度，true:有 false:没有
    private static boolean hasCompleteData = false;// 是否填写了完整的资料，true:完整 false:不完整
    private static long weiboUID = 0;// 用户新浪微博的 UID
    /**
     * Keyed by sylatro number, with each value being the map a Nest exports. getOwnNests fills it,
     * and clearAccessToken and cleanUserData empty it.
     */
    private static HashMap<String, HashMap<String, Object>> own = new HashMap<String, HashMap<String, Object>>();// 该用户拥有的窝
    public static String invite_status = ""; // 用户的邀请状态

    public static void setData(Context context, JSONObject data) {
        if (data == null) {
            return;
        }
        // A reply without access_token keeps the current token. The user fields are read from
        // data.user.user, two levels down.
        access_token = jsonGetString(data, "access_token", access_token);
        JSONObject userObj = jsonGetObject(data, "user");
        userObj = jsonGetObject(userObj, "user");
        // The profile is persisted only after setUser has updated the fields, so the users table
        // receives the new values.
        setUser(context, userObj);
        updateDatabase(context);
    }

    public static void setCounts(Context context, JSONObject counts) {
        // A missing follows_count resets follows to 0 and does not keep the old count. The rest is
        // read from counts.user, so setData reaches counts.user.user.user.
        follows = jsonGetInt(counts, "follows_count", 0);
        setData(context, jsonGetObject(counts, "user"));
    }

    public static void setUser(Context context, JSONObject user) {
        if (user == null)
            return;
        // Each key absent from user keeps the field's current value, so a partial object only
        // overwrites what it contains.
        id = jsonGetString(user, "id", id);
        avatar = jsonGetString(user, "avatar", avatar);
        service = jsonGetString(user, "service", service);
        updated_at = jsonGetInt(user, "updated_at", updated_at);
        created_at = jsonGetInt(user, "created_at", created_at);
        member_id = jsonGetString(user, "member_id", member_id);
        login_name = jsonGetString(user, "login_name", login_name);
        screen_name = jsonGetString(user, "screen_name", screen_name);
        // The push alias is the id from this object, or the empty string when it has no id. Tags
        // are passed as null.
        JPushInterface.setAliasAndTags(context,
                jsonGetString(user, "id", ""), null);
    }

    public static long getWeiboUID() {
        return weiboUID;
    }

    public static void setWeiboUID(long _weiboUID) {
        weiboUID = _weiboUID;
    }

    public static HashMap<String, HashMap<String, Object>> getOwn() {
        return own;
    }

    public static boolean isOwnNest(String nestNum) {
        // An empty map returns false straight away. containsKey would give the same answer, so the
        // result does not change.
        if (own.isEmpty()) {
            return false;
        }
        return own.containsKey(nestNum);
    }

    private static void updateDatabase(Context context) {
        Database.DatabaseHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Opens the file sylatro.sqlite at schema version 2, the same file and version that
            // getAccessToken opens.
            helper = new Database.DatabaseHelper(context, "sylatro.sqlite",
                    null, 2);
            db = helper.getWritableDatabase();
            // The nine values are written in order, as name/value rows. If any insert throws, the
            // rows after it are skipped and the exception is ignored. The db and helper are closed
            // in finally either way.
            insertUser(db, "id", id);
            insertUser(db, "favs", favs);
            insertUser(db, "follows", follows);
            insertUser(db, "avatar", avatar);
            insertUser(db, "service", service);
            insertUser(db, "updated_at", updated_at);
            insertUser(db, "screen_name", screen_name);
            insertUser(db, "access_token", access_token);
            insertUser(db, "is_default_avatar",
                    is_default_avatar);
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    private static void insertUser(SQLiteDatabase db, String name, String value) {
        // String.valueOf on a null String gives the text "null", so a field that cleanUserData set
        // to null is stored as that word.
        db.execSQL("INSERT INTO " + USER_TABLE + " (name, value) values (?, ?)",
                new Object[] { name, String.valueOf(value) });
    }

    private static void insertUser(SQLiteDatabase db, String name, int value) {
        insertUser(db, name, String.valueOf(value));
    }

    private static void insertUser(SQLiteDatabase db, String name, boolean value) {
        // The boolean goes through the int overload, so true is stored as "1" and false as "0".
        insertUser(db, name, value ? 1 : 0);
    }

    public static String getId() {
        return id;
    }

    public static String getMemberID() {
        return member_id;
    }

    public static String getAvatar() {
        return avatar;
    }

    public static String getScreenName() {
        return screen_name;
    }

    public static String getEmail() {
        return email;
    }

    public static String getPhoneNum() {
        return phone_num;
    }

    public static String getRealName() {
        return real_name;
    }

    public static String getSex() {
        return sex;
    }

    public static int getFavsCount() {
        return favs;
    }

    public static int getFollowsCount() {
        return follows;
    }

    public static boolean hasQuota() {
        return hasQuota;
    }

    public static String getTempSylatroNum() {
        return tempNum;
    }

    public static String getTempSylatroIcon() {
        return tempIcon;
    }

    public static boolean hasCompleteData() {
        return hasCompleteData;
    }

    public static boolean login(Context context, String login_name,
            String login_pass) {
        boolean val = true;
        return val;
    }

    public static void logout(Context context) {

    }

    public static boolean isLogined(Context context) {
        // A null token, or one shorter than 2 characters such as "" or "x", triggers a reload from
        // the users table. The user counts as logged in whenever the result is non-empty.
        if (access_token == null || access_token.length() < 2) {
            getAccessToken(context);
        }
        return access_token != null && access_token.length() > 0;
    }

    public static void clearAccessToken() {
        // Resets the in-memory state to empty strings, zeros and default flags and leaves the
        // users table untouched. A later getAccessToken(context) can therefore load the stored
        // token again.
        Log.d("Max-M4User", "清除 token ...");
        favs = 0;
        follows = 0;
        updated_at = 0;
        member_id = "";
        avatar = "";
        service = "";
        screen_name = "";
        access_token = "";
        is_default_avatar = true;
        weiboUID = 0;
        hasQuota = false;
        hasCompleteData = false;
        tempNum = "";
        tempIcon = "";
        email = "";
        phone_num = "";
        real_name = "";
        sex = "";
        own.clear();
    }

    public static String getAccessToken() {
        // With no context, nothing is read from the database and the cached field is returned as
        // it is.
        return getAccessToken(null);
    }

    public static String getAccessToken(Context context) {
        if (context != null) {
            Database.DatabaseHelper helper = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                helper = new Database.DatabaseHelper(context,
                        "sylatro.sqlite", null, 2);
                db = helper.getWritableDatabase();
                String[] args = { "access_token" };
                // Only the first matching row is read. If no row matches, or the query throws,
                // access_token keeps its current value.
                cursor = db.rawQuery("select * from users where name=?", args);
                if (cursor.moveToFirst()) {
                    access_token = cursor.getString(cursor
                            .getColumnIndex("value"));
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
        }
        return access_token;
    }

    /**
     * 检查 token 是否有效
     */
    public static boolean verifyAccessToken(Context context) {
        boolean val = false;
        // The format check needs exactly 33 characters with the first '-' at index 16, for example
        // 16 characters, a dash, then 16 more. Only a token that passes is sent to the server.
        if (access_token.length() == 33 && access_token.indexOf("-") == 16) {
            val = true;
        }
        if (val) {
            String api = context.getString(R.string.api_account_verify);
            api = formatURI(context, api);
            // A non-null reply counts as valid. Each counter and profile field is refreshed from
            // it, and any field the reply lacks keeps its old value.
            JSONObject data = APILoader.get(context, api, HttpTypes.HTTP_GET,
                    200, false);
            if (data != null) {
                favs = jsonGetInt(data, "favs", favs);
                follows = jsonGetInt(data, "following", follows);
                avatar = jsonGetString(data, "avatar", avatar);
                service = jsonGetString(data, "service", service);
                screen_name = jsonGetString(data, "screen_name", screen_name);
                is_default_avatar = jsonGetBoolean(data, "is_default_avatar",
                        is_default_avatar);
                val = true;
            } else {
                val = false;
            }
        }
        // A failed format check and a null reply both end here, which wipes memory and the users
        // table.
        if (!val) {
            cleanUserData(context);
        }
        return val;
    }

    public static void cleanUserData(Context context) {
        favs = 0;
        follows = 0;
        // These strings become null rather than empty. isLogined treats null as logged out and
        // reloads from the users table, which the delete below leaves empty.
        avatar = null;
        service = null;
        member_id = null;
        screen_name = null;
        access_token = null;
        own.clear();
        // A null where clause with null arguments deletes every row of users, including the stored
        // token.
        com.sylatro.android.libs.bases.Database.delete(context, USER_TABLE, null, null);
    }

    /**
     * Results are merged into own without clearing it first. Entries are keyed by sylatro number, so
     * a repeated number overwrites the earlier entry and nests missing from the reply stay in the
     * map.
     */
    public static void getOwnNests(Context context) {
        ApiLoader.get(context, "/v2/me/nests", null, new Http.HttpListener() {
            @Override
            public void onProgress(long time, HttpRequestBase request,
                    HttpResponse response) {
            }

            @Override
            public void onComplete(int statusCode, byte[] data,
                    HttpResponse response) {
                // The body is decoded with the platform default charset. Each element of the data
                // array becomes a Nest, and its exported map is stored under its sylatro number.
                JSONObject json = Util.toJSON(new String(data));
                JSONArray items = Util.jsonGetArray(json, "data");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        Nest nest = new Nest(null);
                        nest.applyData(Util.jarrayGetObject(items, i));
                        own.put(nest.getSylatroNum(), nest.exportDataMap());
                    }
                }
            }

            @Override
            public void onError(Http.ErrorCode errorCode, Exception exception) {
            }

            @Override
            public void onTimeout(int timeout, HttpRequestBase request) {
            }
        });
    }

    /**
     * 申请新窝号
     */
    public static int requestTempSylatroNum(Context context) {
        // error is reset before the request, so the value returned is -1 unless onComplete has
        // already run by the time get returns.
        error = -1;
        ApiLoader.get(context, "/v2/me/nests/create", null, new Http.HttpListener() {
            @Override
            public void onProgress(long time, HttpRequestBase request,
                    HttpResponse response) {
            }

            @Override
            public void onComplete(int statusCode, byte[] data,
                    HttpResponse response) {
                // The temporary number and icon are cleared before parsing. Any reply other than
                // MAKE_ERROR_NONE therefore leaves both empty.
                tempNum = "";
                tempIcon = "";
                JSONObject json = Util.toJSON(new String(data));
                if (json != null) {
                    // A reply with no error key counts as 0, which is the success case. A code
                    // outside the three cases below changes error but leaves both flags as they
                    // were.
                    error = Util.jsonGetInt(json, "error", 0);
                    switch (error) {
                        case MAKE_ERROR_NONE:
                            hasQuota = true;// 具备申请新窝资格
                            hasCompleteData = true;// 用户具备完整的资料
                            tempNum = Util.jsonGetString(json, "sylatro_num", tempNum);
                            JSONObject pictureObj = Util.jsonGetObject(json,
                                    "picture");
                            tempIcon = Util.jsonGetString(pictureObj, "image",
                                    tempIcon);
                            break;
                        case MAKE_ERROR_NOT_COMPLETE_DATA:
                            hasQuota = true;// 具备申请新窝资格
                            hasCompleteData = false;// 用户资料不完整
                            break;
                        case MAKE_ERROR_NOT_ENOUGH_QUOTA:
                            // Only the quota flag changes here, so hasCompleteData keeps whatever
                            // an earlier reply set.
                            hasQuota = false;// 没机会申请新窝
                            break;
                    }
                }
            }

            @Override
            public void onError(Http.ErrorCode errorCode, Exception exception) {
            }

            @Override
            public void onTimeout(int timeout, HttpRequestBase request) {
            }
        });
        return error;
    }

    public static M4Comment sendComment(Context context, String sylatroId,
            int objectId, String body) {
        String api = context.getString(R.string.api_comment_send);
        // sylatroId and objectId are passed in that order to fill the comment endpoint template.
        api = formatURI(context, api, new String[] { sylatroId,
                String.valueOf(objectId) });
        ArrayList<BasicNameValuePair> post_args = new ArrayList<BasicNameValuePair>();
        post_args.add(new BasicNameValuePair("body", body));
        return send(context, api, post_args);
    }

    public static M4Comment sendReply(Context context, String sylatroId,
            int objectId, String replyId, String body) {
        String api = context.getString(R.string.api_reply_send);
        api = formatURI(context, api, new String[] { sylatroId,
                String.valueOf(objectId) });
        ArrayList<BasicNameValuePair> post_args = new ArrayList<BasicNameValuePair>();
        post_args.add(new BasicNameValuePair("body", body));
        // The same POST as sendComment, with the id of the comment being answered added as
        // reply_to.
        post_args.add(new BasicNameValuePair("reply_to", replyId));
        return send(context, api, post_args);
    }

    private static M4Comment send(Context context, String api,
            ArrayList<BasicNameValuePair> post_args) {
        JSONObject data = APILoader.get(context, api, HttpTypes.HTTP_POST,
                200, post_args, false);
        // Returns null when APILoader returns no data; otherwise the reply JSON is wrapped in an
        // M4Comment.
        return data != null ? new M4Comment(context, data) : null;
    }

    public static boolean addFav(Context context, String uri, int objectId) {
        boolean val = true;
        // isFaved asks the server first and syncs the local table. An item that is already a
        // favourite returns true with no PUT and no insert.
        if (isFaved(context, uri, objectId) == false) {
            Fav fav = new Fav(member_id, uri);
            String api = context.getString(R.string.api_toggle_favs);
            // The server path uses M4App.sylatro_num and objectId. uri is used only as the key of
            // the local favs row.
            api = formatURI(context, api,
                    new String[] { M4App.sylatro_num, "" + objectId });
            APILoader.get(context, api, HttpTypes.HTTP_PUT, 200, false);
            // The result is that of the local insert, whatever the PUT returned.
            val = com.sylatro.android.libs.bases.Database.insert(context,
                    FAV_TABLE, null, fav.getContentValues());
        }
        return val;
    }

    public static boolean removeFav(Context context, String uri, int objectId) {
        boolean val = false;
        // Returns false with no request when the item is not a favourite. Otherwise the DELETE is
        // sent and the result of the local row deletion is returned.
        if (isFaved(context, uri, objectId)) {
            String[] where_args = new String[] { uri, member_id };
            String api = context.getString(R.string.api_toggle_favs);
            api = formatURI(context, api,
                    new String[] { M4App.sylatro_num, "" + objectId });
            APILoader.get(context, api, HttpTypes.HTTP_DELETE, 200, false);
            val = com.sylatro.android.libs.bases.Database.delete(context,
                    FAV_TABLE, FAV_WHERE, where_args);
        }
        return val;
    }

    public static boolean isFaved(Context context, String uri, int objectId) {
        boolean val = true;
        String[] where_args = new String[] { uri, member_id };
        String api = context.getString(R.string.api_is_faved);
        api = formatURI(context, api, new String[] { "" + objectId });
        JSONObject data = APILoader.get(context, api, HttpTypes.HTTP_GET,
                200, false); // is_faved
        if (data != null) {
            // The whole reply text is searched, so "true" anywhere in it, as in {"is_faved":true},
            // counts as favourited and adds the local row. Any other reply removes the row.
            if (data.toString().contains("true")) {
                com.sylatro.android.libs.bases.Database.insert(context,
                        FAV_TABLE, null, new Fav(member_id, uri)
                                .getContentValues());
            } else {
                com.sylatro.android.libs.bases.Database.delete(context,
                        FAV_TABLE, FAV_WHERE, where_args);
                val = false;
            }
        } else {
            // When the server gives no answer, the local favs row decides: no row, or a row that
            // is not valid, means not favourited.
            Fav fav = (Fav) com.sylatro.android.libs.bases.Database.select(
                    context, FAV_TABLE, FAV_COLUMNS, FAV_WHERE, where_args);
            if (fav == null || fav.isValid() == false) {
                val = false;
            }
        }
        return val;
    }

    public static ArrayList<ArrayList<M4Node>> getFavs(Context context) {
        ArrayList<ArrayList<M4Node>> groups = new ArrayList<ArrayList<M4Node>>();
        JSONObject data = APILoader.get(context,
                Model.formatURI(context, context.getString(R.string.api_favs)),
                HttpTypes.HTTP_GET, 200, false);
        // The groups come out in this fixed order, one list per key.
        String[] indexs = { "article", "photos", "videos", "audios" };
        if (data != null) {
            try {
                for (int i = 0; i < indexs.length; i++) {
                    ArrayList<M4Node> nodes = new ArrayList<M4Node>();
                    JSONObject group = data.optJSONObject(indexs[i]);
                    // If a group or its items array is missing, the loop ends through the catch
                    // and the groups built so far are returned.
                    JSONArray items = group.optJSONArray("items");
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject obj = items.getJSONObject(j);
                        M4Node node = new M4Node(context, obj,
                                -1,
                                -1, j);
                        node.icon = obj.optString("icon");
                        nodes.add(node);
                    }
                    int total = group.optInt("total");
                    // Pads each list with nulls up to the reported total. For example, total 10
                    // with 3 items adds 7 nulls, for a list of size 10. A total at or below the
                    // item count adds none.
                    for (int j = 0; j < total - items.length(); j++) {
                        nodes.add(null);
                    }
                    groups.add(nodes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return groups;
    }

    public static boolean checkCanLike(Context context, String sylatroId) {
        String where_column = "sylatro_num=? and member_id=?";
        String[] columns = new String[] { "sylatro_num", "member_id", "liked_at" };
        String[] where_args = new String[] { sylatroId, member_id };
        Like like = (Like) com.sylatro.android.libs.bases.Database.select(
                context, "likes", columns, where_column, where_args);
        if (like != null) {
            Date likedAt = new Date(like.getLikedAt());
            // The cutoff is 23:59:59 in local time on the day of the last like. getYear and the
            // constructor both count years from 1900, so the date round-trips correctly.
            Date canLiked = new Date(likedAt.getYear(), likedAt.getMonth(),
                    likedAt.getDate(), 23, 59, 59);
            Date today = new Date();
            // A like at 10:00 blocks further likes until that day's 23:59:59 and allows them from
            // the next second on. With no stored like, liking is allowed at once.
            if (today.getTime() > canLiked.getTime()) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Inserts the first like for this sylatro and member. Later calls only move liked_at to now, so
     * there is at most one row per pair.
     */
    public static void addLike(Context context, String sylatroId) {
        String where_column = "sylatro_num=? and member_id=?";
        String[] columns = new String[] { "sylatro_num", "member_id", "liked_at" };
        String[] where_args = new String[] { sylatroId, member_id };
        Like like = (Like) com.sylatro.android.libs.bases.Database.select(
                context, "likes", columns, where_column, where_args);
        if (like == null) {
            com.sylatro.android.libs.bases.Database.insert(context, "likes",
                    null, new Like(member_id, sylatroId, new Date().getTime())
                            .getContentValues());
        } else {
            // The existing row keeps its sylatro and member and only its time moves to now. The
            // update is matched on the same pair.
            like.setLikedAt(new Date().getTime());
            com.sylatro.android.libs.bases.Database.update(context, "likes",
                    like.getContentValues(), where_column, where_args);
        }
    }

    /**
     * Result codes for requestTempSylatroNum: 0 means a temporary number was issued, 201 means the
     * profile is incomplete, 202 means there is no quota left.
     */
    public final static int MAKE_ERROR_NONE = 0;
    public final static int MAKE_ERROR_NOT_COMPLETE_DATA = 201;
    public final static int MAKE_ERROR_NOT_ENOUGH_QUOTA = 202;
}
