/*
 * Holds the current app's configuration as process-wide static state and fills it from the API.
 * exists() queries an app by its number, and setExists copies name, icon, ids and read/write
 * permissions into the statics. loadBoards fetches the board array for parseBoardsData, which
 * rebuilds the visible board list, the per-board themes and the navigation and splash styling.
 * loadAPI fetches the app status and hands it to setData, which rebuilds the views list. Image
 * URLs found along the way are gathered in PhotoDownload, and release() puts the fields back to
 * empty or default values.
 */
package com.sylatro.android.models;

import android.content.Context;
import android.util.Log;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.libs.APILoader;
import com.sylatro.android.libs.HttpTypes;
import com.sylatro.android.libs.bases.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.R;

public class M4App extends Model {

	/**
	 * Indexed by display_mode. The operation-area getters use it as the key, so the order must
	 * stay NAV_1X5..NAV_1X5_MORE; the 1x5 bar with its "more" pop-up shares the 1x5 styles.
	 */
	public static final String DISPLAY_MODES[] = { "1x5", "2x4", "3x3", "3x4", "1x5" };

	public static final int SYLATRO_NUM_LENGTH = 6;
	public static final int NUM_CACHE_LENGTH = 20;

	/**
	 * 导航样式
	 */
	public static final int NAV_1X5 = 0;
	public static final int NAV_2X4 = 1;
	public static final int NAV_3X3 = 2;
	public static final int NAV_3X4 = 3;
	public static final int NAV_1X5_MORE = 4;

	/**
	 * App 是否存在
	 */
	public static int follows = 0;
	public static String splash = "";
	public static boolean is_vip = false;

	/**
	 * Image URLs collected while parsing, for later download. Entries build up across loads until
	 * release() clears the list.
	 */
	public static ArrayList<String> PhotoDownload = new ArrayList<String>();

	public static final int NO_UPDATES = 0;
	public static final int HAS_UPDATES = 1;

	/**
	 * App 结果数据
	 */
	public static String icon = "";
	public static String title = "";
	/**
	 * sylatro_num
	 */
	public static String sylatro_num = "";
	public static String object_id = "";
	public static String description = "";
	public static String backgrounds[] = null;
	/**
	 * 是否启用 Wysiwyg_editor 编辑器
	 */
	public static boolean wysiwyg_editor = true;

	/**
	 * 导航栏类型
	 */
	public static int navigation_type = NAV_1X5;
	/**
	 * Raw "tabs" array from the last setData. views holds one M4View per entry, built in array
	 * order.
	 */
	public static JSONArray viewsArray = new JSONArray();
	public static ArrayList<M4View> views = new ArrayList<M4View>();

	/**
	 * 板块
	 */
	private static int display_mode = 0;
	private static boolean has_ad = false;
	private static boolean nest_can_read = false;
	private static boolean nest_can_write = false;
	private static boolean show_board_name = true;
	/**
	 * Replaced by the "nest_type" value exported from the Nest data in setExists.
	 */
	private static String nest_type = "public";
	private static String board_name_color = "#000000";

	// Start: 启动画面
	private static String splash_background = "image";
	private static String splash_background_image = null;
	private static String splash_background_color = "#00000000";

	// Start: 导航板块
	private static String navigation_board_id = null;
	// Start: 导航板块: 背景
	private static String navigation_background = "image";
	private static String navigation_background_image = null;
	private static String navigation_background_color = "#00000000";

	// Start: 导航板块: 操作区域背景
	private static HashMap<String, String> operation_area_backgrounds = new HashMap<String, String>();
	/**
	 * These three maps and operation_area_backgrounds share keys taken from DISPLAY_MODES.
	 * parseNavigationBoardData writes all three for each key together.
	 */
	private static HashMap<String, String> operation_area_background_colors = new HashMap<String, String>();
	private static HashMap<String, String> operation_area_background_images = new HashMap<String, String>();

	// Start: 功能.板块列表
	public static ArrayList<HashMap<String, Object>> boards = new ArrayList<HashMap<String, Object>>();
	/**
	 * Maps a board id to that board's exported theme map. Only boards that are visible and have a
	 * "themes" object get an entry, and only when parseBoardsData runs with update_themes.
	 */
	public static HashMap<String, HashMap<String, String>> themes = new HashMap<String, HashMap<String, String>>();

	/**
	 * 设备是否可用
	 * 
	 * @param context
	 * @return 始终返回 1
	 */
	public static int status(Context context) {
		return 1;
	}

	/**
	 * 是否 1*5 导航模式
	 * 
	 * @return
	 */
	public static boolean isNavigation1X5() {
		// Modes 0 and 4 both count, because the 1x5 bar with its "more" pop-up is still a single
		// row of five.
		return getDisplayMode() == NAV_1X5 || getDisplayMode() == NAV_1X5_MORE;
	}

	/**
	 * 导航栏模式
	 * 
	 * @return
	 */
	public static int getDisplayMode() {
		return M4App.display_mode;
	}

	public static boolean isShowBoardName() {
		return M4App.show_board_name;
	}

	public static boolean isCanRead() {
		return M4App.nest_can_read;
	}

	public static boolean isCanWrite() {
		return M4App.nest_can_write;
	}

	public static String getNestType() {
		return M4App.nest_type;
	}

	public static String getBoardNameColor() {
		return M4App.board_name_color;
	}

	public static String getNavigationBoardId() {
		return M4App.navigation_board_id;
	}

	public static String getSplashBackgroundType() {
		return M4App.splash_background;
	}

	public static String getSplashBackgroundColor() {
		return M4App.splash_background_color;
	}

	public static String getSplashBackgroundImage() {
		return M4App.splash_background_image;
	}

	public static String getNavigationBackgroundType() {
		return M4App.navigation_background;
	}

	public static String getNavigationBackgroundColor() {
		return M4App.navigation_background_color;
	}

	public static String getNavigationBackgroundImage() {
		return M4App.navigation_background_image;
	}

	public static String getOperationAreaBackgroundType() {
		// The key comes from the current display mode. Mode 4 maps to "1x5", the same entry as
		// mode 0. The result is null until parseNavigationBoardData has run or after release() has
		// cleared the maps.
		return M4App.operation_area_backgrounds
				.get(M4App.DISPLAY_MODES[M4App.getDisplayMode()]);
	}

	public static String getOperationAreaBackgroundColor() {
		return M4App.operation_area_background_colors
				.get(M4App.DISPLAY_MODES[M4App.getDisplayMode()]);
	}

	public static String getOperationAreaBackgroundImage() {
		return M4App.operation_area_background_images
				.get(M4App.DISPLAY_MODES[M4App.getDisplayMode()]);
	}

	/**
	 * 判断应用是否存在
	 * 
	 * @param context
	 * @param sylatro_num
	 * @return
	 */
	public static boolean exists(Context context, String sylatro_num) {
		// Calls the loader, then inspects the statics. onComplete only copies data in when the
		// body parses as a JSON object.
		String api = "/v2/objects/sylatro/" + sylatro_num;
		ApiLoader.get(context, api, null, new Http.HttpListener() {
			@Override
			public void onProgress(long time, HttpRequestBase request,
					HttpResponse response) {
			}

			@Override
			public void onComplete(int statueCode, byte[] content,
					HttpResponse response) {
				JSONObject nest = Util.toJSON(new String(content));
				if (nest != null) {
					setExists(nest);
				}
			}

			@Override
			public void onTimeout(int timeout, HttpRequestBase request) {
			}

			@Override
			public void onError(Http.ErrorCode errorCode, Exception e) {
			}

		});
		// Fields start as "" and only release() or setExists set them to null. Any null sends
		// control to the reset branch, which stores empty strings, 0 and false instead of nulls.
		if (M4App.sylatro_num != null && M4App.title != null
				&& M4App.icon != null && M4App.object_id != null) {
			return true;
		} else {
			M4App.icon = "";
			M4App.title = "";
			M4App.splash = "";
			M4App.follows = 0;
			M4App.sylatro_num = "";
			M4App.object_id = "";
			M4App.is_vip = false;
			return false;
		}
	}

	/**
	 * Runs the raw JSON through Nest so that key names and defaults come from Nest's export map.
	 * follows and the three flags are unboxed from that map.
	 */
	private static void setExists(JSONObject app) {
		Nest nest = new Nest(null);
		nest.applyData(app);
		HashMap<String, Object> data = nest.exportDataMap();
		M4App.title = (String) data.get("name");
		M4App.icon = (String) data.get("picture");
		M4App.object_id = (String) data.get("id");
		M4App.sylatro_num = (String) data.get("sylatro_num");
		M4App.nest_type = (String) data.get("nest_type");
		M4App.follows = (Integer) data.get("follows");
		M4App.is_vip = (Boolean) data.get("is_vip");
		M4App.nest_can_read = (Boolean) data.get("nest_can_read");
		M4App.nest_can_write = (Boolean) data.get("nest_can_write");
	}

	public static void loadBoards(Context context) {
		// The path uses the current static sylatro_num, so exists() or another setter must have
		// stored the app number before this call.
		String api = "/v2/objects/sylatro/" + M4App.sylatro_num + "/themes";
		ApiLoader.get(context, api, null, new Http.HttpListener() {

			@Override
			public void onProgress(long time, HttpRequestBase request, HttpResponse response) {
			}

			@Override
			public void onTimeout(int timeout, HttpRequestBase request) {
			}

			@Override
			public void onError(Http.ErrorCode errorCode, Exception e) {
			}

			@Override
			public void onComplete(int statueCode, byte[] content,
					HttpResponse response) {
				// parseBoardsData returns at once when the body does not parse as an array,
				// leaving the previous boards and themes untouched.
				JSONArray data = Util.toJSONArray(new String(content));
				M4App.parseBoardsData(data, true);
			}
		});
	}

	/**
	 * 解析板块数据
	 * 
	 * @param data
	 */
	public static void parseBoardsData(JSONArray data, boolean update_themes) {
		if (data == null) {
			return;
		}

		// Boards are rebuilt on every call, but themes are cleared only when update_themes is
		// true. With false, the themes from the last full parse stay.
		M4App.boards.clear();
		if (update_themes) {
			M4App.themes.clear();
		}

		JSONObject boardObject;
		JSONObject json;

		for (int i = 0; i < data.length(); ++i) {
			boardObject = Util.jarrayGetObject(data, i);
			Board board = new Board(boardObject);

			// The navigation and splash entries configure global styling and are never added to
			// boards. With update_themes false they are skipped entirely.
			if ("navigation".equals(board.getContentType())) {
				if (update_themes) {
					M4App.navigation_board_id = Util.jsonGetString(boardObject,
							"id", null);
					json = Util.jsonGetObject(
							Util.jsonGetObject(boardObject, "themes"),
							"navigation_view");
					parseNavigationBoardData(json);
				}
				continue;
			} else if ("splash".equals(board.getContentType())) {
				if (update_themes) {
					json = Util.jsonGetObject(
							Util.jsonGetObject(boardObject, "themes"),
							"splash_view");

					M4App.splash_background = Util.jsonGetString(json,
							"mobile_background", "image");
					// Defaults to "#00000000", which is fully transparent in Android's #AARRGGBB
					// colour form.
					M4App.splash_background_color = Util.jsonGetString(json,
							"mobile_background_coloe", "#00000000");

					// A colour sent without its hash is prefixed: "ff8800" becomes "#ff8800".
					if (splash_background_color.indexOf("#") == -1) {
						splash_background_color = "#"
								+ splash_background_color;
					}

					// The image URL is the "mobile@2x" entry of the nested
					// "mobile_background_image" object. It is null when either object or key is
					// missing.
					M4App.splash_background_image = Util.jsonGetString(Util
							.jsonGetObject(json, "mobile_background_image"),
							"mobile@2x", null);
					if (M4App.splash_background_image != null
							&& !M4App.PhotoDownload
									.contains(M4App.splash_background_image)) {
						M4App.PhotoDownload.add(M4App.splash_background_image);
					}

				}
				continue;
			} else if (board.isVisible()) {
				HashMap<String, Object> boardData = board.exportDataMap();

				// Adds fields specific to each content type that the Board export does not carry.
				// The weibo and webview values default to "" when absent.
				if ("sina_weibo".equals(board.getContentType())) {
					String weibo_id = Util.jsonGetString(boardObject,
							"weibo_id", "");
					boardData.put("weibo_id", weibo_id);
				}
				if ("webview".equals(board.getContentType())
						|| "webview_board".equals(board.getContentType())) {
					String url = Util.jsonGetString(boardObject, "webview_url",
							"");
					boardData.put("webview_url", url);
				}
				// For about boards, "data" becomes a nested map with "body", "type" and "style".
				// Each of these is null when missing.
				if ("about".equals(board.getContentType())
						|| "about_board".equals(board.getContentType())) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					json = Util.jsonGetObject(boardObject, "data");
					map.put("body", Util.jsonGetString(json, "body", null));
					map.put("type", Util.jsonGetString(json, "type", null));
					map.put("style", Util.jsonGetString(json, "style", null));
					boardData.put("data", map);
				}
				M4App.boards.add(boardData);

				if (update_themes) {
					if (board.getPicture() != null
							&& !M4App.PhotoDownload.contains(board.getPicture())) {
						M4App.PhotoDownload.add(board.getPicture());
					}

					JSONObject themesObject = Util.jsonGetObject(boardObject,
							"themes");
					if (themesObject != null) {
						// applyThemes must run before getThemes and exportThemesMap, which read
						// the themes it stores. Every theme image URL found there is queued for
						// download.
						board.applyThemes(themesObject);
						for (String photo : board.getThemes()) {
							if (photo != null
									&& !M4App.PhotoDownload.contains(photo)) {
								M4App.PhotoDownload.add(photo);
							}
						}
						M4App.themes.put(board.getId(),
								board.exportThemesMap());
					}
				}
			}
		}
	}

	public static void parseNavigationBoardData(JSONObject navigationView) {
		// Read first because the board_name_color default below depends on the new display mode.
		M4App.display_mode = Util.jsonGetInt(navigationView,
				"mobile_display_mode", 0);

		// True only when the value is exactly 1, with 1 as the default. For example, 0 or 2 hides
		// board names.
		M4App.show_board_name = Util.jsonGetInt(navigationView,
				"mobile_show_board_name", 1) == 1;

		M4App.navigation_background = Util.jsonGetString(navigationView,
				"mobile_background", "image");
		M4App.navigation_background_image = Util.jsonGetString(
				(Util.jsonGetObject(navigationView, "mobile_background_image")),
				"mobile@2x", null);

		if (M4App.navigation_background_image != null
				&& !M4App.PhotoDownload
						.contains(M4App.navigation_background_image)) {
			M4App.PhotoDownload.add(M4App.navigation_background_image);
		}

		// A missing key here defaults to white "#ffffff". The field's initial value and release()
		// use transparent instead.
		M4App.navigation_background_color = Util.jsonGetString(
				navigationView, "mobile_background_color", "#ffffff");

		if (M4App.navigation_background_color.indexOf("#") < 0) {
			M4App.navigation_background_color = "#"
					+ M4App.navigation_background_color;
		}

		// The default is "#000000" only for mode 0. Modes 1 to 4, including 1x5-more, default to
		// "#ffffff".
		M4App.board_name_color = Util.jsonGetString(navigationView,
				"mobile_board_name_color",
				getDisplayMode() == NAV_1X5 ? "#000000" : "#ffffff");

		if (M4App.board_name_color.indexOf("#") < 0) {
			M4App.board_name_color = "#" + M4App.board_name_color;
		}

		// For type "2x4" the keys read are "mobile_operation_area_background_2x4", "…_2x4_image"
		// and "…_2x4_color". "1x5" appears twice in DISPLAY_MODES, so its entries are written
		// twice with the same values.
		for (String type : M4App.DISPLAY_MODES) {
			String background = Util.jsonGetString(navigationView,
					"mobile_operation_area_background_" + type, null);

			String image = Util.jsonGetString((Util.jsonGetObject(
					navigationView, "mobile_operation_area_background_" + type
							+ "_image")), "mobile@2x", null);

			if (image != null && !M4App.PhotoDownload.contains(image)) {
				M4App.PhotoDownload.add(image);
			}

			String color = Util.jsonGetString(navigationView,
					"mobile_operation_area_background_" + type + "_color",
					"#000000");
			if (color.indexOf("#") == -1) {
				color = "#" + color;
			}

			// background and image may be stored as null. color always holds a value because it
			// defaults to black "#000000".
			M4App.operation_area_backgrounds.put(type, background);
			M4App.operation_area_background_colors.put(type, color);
			M4App.operation_area_background_images.put(type, image);
		}
	}

	/**
	 * 加载 App
	 * 
	 * @param context
	 * @return
	 */
	public static boolean loadAPI(Context context) {
		return M4App.loadAPI(context, false);
	}

	/**
	 * Builds the status URL from a string resource and the current sylatro_num. With force, a
	 * millisecond timestamp is appended as the query string, so each forced request has a distinct
	 * URL.
	 */
	public static boolean loadAPI(Context context, boolean force) {
		String api = context.getString(R.string.api_app_status);
		api = M4App.formatURI(context, api, M4App.sylatro_num);

		if (force) {
			api += "?" + new Date().getTime();
		}
		JSONObject app = APILoader.get(context, api, HttpTypes.HTTP_GET, 200, force);

		if (app != null) {
			// 收集响应中的图片地址以便下载
			Pattern pattern = Pattern.compile("http(.*?)\"");
			Matcher m = pattern.matcher(app.toString());
			while (m.find()) {
				M4App.PhotoDownload
						.add(m.group().substring(0, m.group().length() - 1));
			}

			// setData runs only for a non-null response. A null response returns false and leaves
			// the statics unchanged.
			setData(context, app);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * 重置 App 参数
	 */
	public static void release() {
		// Each M4View gets release() before the list is cleared. Identity fields become null, so a
		// later exists() takes its reset branch unless setExists refills them.
		PhotoDownload.clear();
		for (int i = 0; i < views.size(); i++) {
			views.get(i).release();
		}

		views.clear();
		M4App.icon = null;
		M4App.title = null;
		M4App.object_id = null;
		M4App.sylatro_num = null;
		M4App.description = null;
		M4App.backgrounds = null;
		// viewsArray becomes null here, and setData replaces it from the next response.
		M4App.viewsArray = null;

		M4App.navigation_type = 0;
		M4App.display_mode = 0;
		M4App.show_board_name = true;
		M4App.board_name_color = "#000000";

		// Start: 启动画面
		M4App.splash_background = "image";
		M4App.splash_background_image = null;
		M4App.splash_background_color = "#00000000";

		// Start: 导航板块
		M4App.navigation_board_id = null;
		// Start: 导航板块: 背景
		M4App.navigation_background = "image";
		M4App.navigation_background_image = null;
		M4App.navigation_background_color = "#00000000";
		M4App.operation_area_backgrounds.clear();
		M4App.operation_area_background_colors.clear();
		M4App.operation_area_background_images.clear();

		M4App.boards.clear();
		M4App.themes.clear();
	}

	/**
	 * 设置 App 数据
	 * 
	 * @param context
	 * @param app
	 */
	private static void setData(Context context, JSONObject app) {

		Log.d("Max-M4App.java", "设置 app 数据...");

		// Each lookup passes the current static as its default, so keys missing from the response
		// keep earlier values.
		M4App.is_vip = jsonGetBoolean(app, "is_vip", M4App.is_vip);
		M4App.description = jsonGetString(app, "description",
				M4App.description);

		JSONArray background_images = jsonGetArray(app, "background_images");
		// backgrounds is replaced only when the response has a non-empty array. Otherwise the
		// previous array, or null, stays.
		if (background_images != null && background_images.length() > 0) {
			M4App.backgrounds = new String[background_images.length()];
			for (int i = 0; i < background_images.length(); ++i) {
				// Each entry is the string under the key named by IMAGE_TYPE in that array
				// element, or "" when it is absent.
				M4App.backgrounds[i] = jsonGetString(
						jarrayGetObject(background_images, i), IMAGE_TYPE,
						"");
				System.out.println(M4App.backgrounds[i]);
			}
		}

		M4App.navigation_type = jsonGetInt(app, "navigation_type",
				M4App.navigation_type);

		M4App.viewsArray = jsonGetArray(app, "tabs");
		// views is cleared and rebuilt from "tabs". Each M4View receives its position i, so the
		// tab order follows the array order.
		M4App.views.clear();
		for (int i = 0; i < M4App.viewsArray.length(); ++i) {
			M4App.views.add(new M4View(context, jarrayGetObject(
					M4App.viewsArray, i), i));
		}

		Log.d("Max-M4App.java", "完成 app 数据设置 ...");
	}
}
