/*
 * Shows one Sina Weibo user's profile and latest posts, and lets the viewer follow that user.
 * onCreate reads the target uid from the launching intent, builds a ListView whose header view
 * holds the profile, and calls loadWeibos. The timeline response gives both the post list and,
 * from the first post's author, the profile that freshUserInfoUI draws into the header. The follow
 * button in the page header starts hidden and is shown only when the profile belongs to someone
 * other than the signed-in user. It switches to a followed badge once loadRelation or loadFollow
 * confirms the relationship; both need a valid access token on mWeibo, which onResume and the
 * button's click handler check first. weiboAdapter binds each WeiboItem to a recycled row and
 * shows post times relative to mNowTime.
 */
package com.sylatro.android.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.weibo.SinaAPI;
import com.sylatro.android.models.M4User;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.GeneralTips;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.vlc.R;

/**
 * Uses header_background, header_left, header_center, header_right, header, section and
 * background, which are inherited from Base and not declared here; this screen restyles the header
 * and places its own content into section.
 */
public class WeiboActivity extends Base
{
    private static final String TAG = "WeiboActivity";

    /**
     * Intent extra key whose string value is the uid of the profile to show; onCreate reads it
     * once into mWeiboUId.
     */
    public static final String WEIBO_UID = "com.sylatro.android.activities.WeiboActivity.WEIBO_UID";

    /**
     * Application context, used for inflating the root layouts, dip-to-pixel conversion, the
     * follow POST and the login intent.
     */
    private Context mContext;

    /**
     * mHeaderView is the profile layout added as the list header; the profile view fields below it
     * are looked up from it only in freshUserInfoUI, so they stay null until a timeline response
     * carries a user.
     */
    private LinearLayout mHeaderView;
    private RelativeLayout mUpperContainer, mProfileHeader, mProfileBody;
    private ImageView mArrowImg;
    private AsyncImageView mAvatarImg;
    /**
     * mHiddenWeiboCountTxt sits in weiboRoot rather than the header, so it can float over the list
     * when the header has scrolled away.
     */
    private TextView mScreenNameTxt, mHiddenWeiboCountTxt;
    private ImageView mGenderImg;
    private TextView mLocationTxt, mFanCountTxt, mFollowCountTxt, mWeiboCountTxt,
                     mIntroduceTxt;
    private ImageView mVerifiedImg;
    private TextView mVerifiedReasonTxt;
    private ImageView mVIconImg;
    private ListView mWeibosList;

    /**
     * Captured once when the activity object is created; formatTime measures every post's age
     * against this instant, so shown ages do not advance while the screen stays open.
     */
    private long mNowTime = System.currentTimeMillis();
    /**
     * Absolute format that formatTime uses for posts 28 days old or more: two-digit year, month
     * and day, then 24-hour hours and minutes.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm");

    /**
     * Target user's uid; sent as uid to the timeline and follow calls, as target_id to the
     * relation call, and used in the profile page address.
     */
    private String mWeiboUId;
    /**
     * Its accessToken decides whether loadRelation may run on resume and whether a follow tap
     * posts or opens the login screen.
     */
    private Weibo mWeibo;

    /**
     * Set as a side effect of json2Weibos from the first status's user object; it stays null when
     * the timeline is empty, and then the profile header is never filled.
     */
    private UserInfo mWeiboUserInfo;
    /**
     * Null until the first successful timeline callback; the adapter is attached only after this
     * is non-null, because getCount and getView read it directly.
     */
    private ArrayList<WeiboItem> mWeibos;

    /**
     * These match the verified_type number json2UserInfo reads from the user object;
     * freshUserInfoUI switches on them to choose badge and V icon images.
     */
    private static final int WEIBO_VERIFY_TYPE_PERSONAL = 0;    // personal verified
    private static final int WEIBO_VERIFY_TYPE_COMPANY = 2;     // company verified
    private static final int WEIBO_VERIFY_TYPE_GIRL = 10;       // vgirl verified
    private static final int WEIBO_VERIFY_TYPE_TALENT_1 = 200;  // talent verified type one
    private static final int WEIBO_VERIFY_TYPE_TALENT_2 = 220;  // talent verified type two
    private static final int WEIBO_VERIFY_TYPE_NONE = -1;       // none verified

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();
        mWeiboUId = getIntent().getStringExtra(WEIBO_UID);

        // The Weibo instance is created with the same source value sent in every API call and the
        // redirect string resource.
        mWeibo = Weibo.getInstance("YOUR_SINA_APP_KEY", getString(R.string.sina_redirect));

        header_background.setBackgroundColor(0xff000000);
        header_background.setImageResource(R.drawable.header_bg_black);
        header_left.setImageResource(R.drawable.back_index);
        header_center.setTextColor(0xffffffff);
        header_center.setText(getString(R.string.sina_weibo));
        header_right.setBackgroundResource(R.drawable.follow);
        header_right.setText(getString(R.string.sina_follow));
        header_right.setTextColor(0xffffffff);
        // Stays hidden until json2Weibos knows whose profile this is.
        header_right.setVisibility(View.GONE);
        // Resizes header_right to 120 by 58 dip; the cast relies on header_right sitting inside a
        // FrameLayout.
        FrameLayout.LayoutParams f = (FrameLayout.LayoutParams)header_right.getLayoutParams();
        f.height = Util.dipToPx(mContext, 58);
        f.width = Util.dipToPx(mContext, 120);
        header_right.setLayoutParams(f);

        LayoutInflater li = LayoutInflater.from(mContext);

        // Both layouts are inflated without a parent; weiboRoot is added to section below and
        // mHeaderView becomes the list header.
        RelativeLayout weiboRoot = (RelativeLayout)li.inflate(R.layout.weibo_root, null);
        mHeaderView = (LinearLayout)li.inflate(R.layout.weibo, null);

        mWeibosList = (ListView)weiboRoot.findViewById(R.id.sina_list);
        mHiddenWeiboCountTxt = (TextView)weiboRoot.findViewById(R.id.sina_hidden_weibo_count);
        // Keeps the floating post count drawn above the list, whose visibility the scroll listener
        // toggles.
        mHiddenWeiboCountTxt.bringToFront();

        mWeibosList.setOnScrollListener(weiboListScrollListener);
        // The header is added before loadWeibos can call setAdapter; older Android releases
        // require addHeaderView to come before setAdapter.
        mWeibosList.addHeaderView(mHeaderView);

        this.background.setBackgroundColor(0xffffffff);
        // Top padding equal to the page header's height so the list starts below the header
        // instead of under it.
        this.section.setPadding(0, this.header.getLayoutParams().height, 0, 0);
        this.section.addView(weiboRoot);

        // The relation check is not made here; onResume, which runs after onCreate, makes it when
        // a valid session exists.
        loadWeibos();
    }

    /**
     * Requests the target user's 10 most recent statuses. On success json2Weibos fills mWeibos and
     * mWeiboUserInfo, the profile is drawn when a user was found, and only then is the adapter
     * attached. Both failure callbacks show the same error tip for 2500 ms and leave the list with
     * no adapter, so only the header shows.
     */
    private void loadWeibos()
    {

        HashMap<String, String> paras = new HashMap<String, String>();

        paras.put("source", "YOUR_SINA_APP_KEY");

        paras.put("uid", "" + mWeiboUId);
        paras.put("count", "" + 10);

        SinaAPI.get("statuses/user_timeline.json", paras, new SinaAPI.SinaAPIListener() {

            @Override
            public void onException(String exception) {
                GeneralTips.getInstance(WeiboActivity.this).showError("未绑定微博", 2500);
            }

            @Override
            public void onError(int errorCode) {
                GeneralTips.getInstance(WeiboActivity.this).showError("未绑定微博", 2500);
            }

            @Override
            public void onCompelete(JSONObject obj) {
                mWeibos = json2Weibos(obj);
                // A null result, from a missing response object or missing statuses array, is
                // replaced by an empty list so getCount can read it.
                if (mWeibos == null)
                {
                    mWeibos = new ArrayList<WeiboItem>();
                }
                if (mWeiboUserInfo != null)
                {
                    freshUserInfoUI();
                }
                mWeibosList.setAdapter(weiboAdapter);
            }
        });
    }

    /**
     * Asks whether the signed-in user (source_id, from M4User) follows the target (target_id) and,
     * if so, turns header_right into a non-clickable followed badge. It reads mWeibo.accessToken,
     * so callers must make sure a token exists; a not-following answer and both failure callbacks
     * leave the button unchanged.
     */
    private void loadRelation()
    {
        HashMap<String, String> paras = new HashMap<String, String>();

        paras.put("source", "YOUR_SINA_APP_KEY");

        paras.put("access_token", mWeibo.accessToken.getToken());
        paras.put("source_id", "" + M4User.getWeiboUID());
        paras.put("target_id", "" + mWeiboUId);

        SinaAPI.get("friendships/show.json", paras, new SinaAPI.SinaAPIListener() {

            @Override
            public void onCompelete(JSONObject obj)
            {
               JSONObject sourceObj = obj.optJSONObject("source");
               boolean following = sourceObj.optBoolean("following");
               if (following)
               {
                   header_right.setBackgroundResource(R.drawable.followed);
                   header_right.setText(getString(R.string.sina_followed));
                   header_right.setTextColor(0xff000000);
                   header_right.setClickable(false);
               }
            }

            @Override
            public void onException(String exception)
            {

            }

            @Override
            public void onError(int errorCode)
            {

            }
        });
    }

    /**
     * Posts a follow request for the target uid and screen name. It reads
     * mWeiboUserInfo.mScreenName, so it must run after the profile was parsed; it is reached only
     * through the follow button listener, which freshUserInfoUI installs after that point.
     */
    private void loadFollow()
    {
        HashMap<String, String> paras = new HashMap<String, String>();

        paras.put("source", "YOUR_SINA_APP_KEY");

        paras.put("access_token", mWeibo.accessToken.getToken());
        paras.put("uid", "" + mWeiboUId);
        paras.put("screen_name", mWeiboUserInfo.mScreenName);


        SinaAPI.post(mContext, "friendships/create.json", paras, new SinaAPI.SinaAPIListener() {

            @Override
            public void onCompelete(JSONObject obj)
            {
                // Success is judged by a nonzero "id" in the response; optLong gives 0 when the
                // key is missing, so such a response leaves the button as it was.
                long followId  = obj.optLong("id");
                if (followId != 0)
                {
                    header_right.setBackgroundResource(R.drawable.followed);
                    header_right.setText(getString(R.string.sina_followed));
                    header_right.setTextColor(0xff000000);
                    header_right.setClickable(false);
                }
            }

            @Override
            public void onException(String exception)
            {

            }

            @Override
            public void onError(int errorCode)
            {

            }
        }, null);
    }

    @Override
    public void onResume()
    {
        // Runs on every return to this screen, including after LoginActivity finishes, so a login
        // made there is picked up here and the follow state is refreshed.
        super.onResume();


        if (mWeibo.accessToken != null && mWeibo.accessToken.isSessionValid())
        {
            loadRelation();
        }
    }

    /**
     * Looks up the header's views and fills them from mWeiboUserInfo, which callers must ensure is
     * non-null. It also installs the follow, collapse and profile-link click listeners, so none of
     * those respond before the first timeline success.
     */
    private void freshUserInfoUI()
    {
        mUpperContainer = (RelativeLayout)mHeaderView.findViewById(R.id.sina_profile_upside);
        mAvatarImg = (AsyncImageView)mHeaderView.findViewById(R.id.sina_avatar);
        mScreenNameTxt = (TextView)mHeaderView.findViewById(R.id.sina_screen_name);
        mGenderImg = (ImageView)mHeaderView.findViewById(R.id.sina_gender);
        mLocationTxt = (TextView)mHeaderView.findViewById(R.id.sina_location);
        mFanCountTxt = (TextView)mHeaderView.findViewById(R.id.sina_fan_count);
        mFollowCountTxt = (TextView)mHeaderView.findViewById(R.id.sina_follow_count);
        mWeiboCountTxt = (TextView)mHeaderView.findViewById(R.id.sina_weibo_count);
        mIntroduceTxt = (TextView)mHeaderView.findViewById(R.id.sina_introduce);
        mVerifiedImg = (ImageView)mHeaderView.findViewById(R.id.sina_verified);
        mVerifiedReasonTxt = (TextView)mHeaderView.findViewById(R.id.sina_verified_reason);
        mVIconImg = (ImageView)mHeaderView.findViewById(R.id.sina_v_icon);
        mProfileHeader = (RelativeLayout)mHeaderView.findViewById(R.id.sina_profile_part);
        mProfileBody = (RelativeLayout)mHeaderView.findViewById(R.id.sina_introduce_verified_part);
        mArrowImg = (ImageView)mHeaderView.findViewById(R.id.sina_arrow);

        header_right.setOnClickListener(onFollowBtnClickListener);
        mProfileHeader.setOnClickListener(onProfileHeaderClickListener);
        mUpperContainer.setOnClickListener(onContainerClickListener);


        mAvatarImg.loadImg(mWeiboUserInfo.mAvatarUrl, 75, 75);

        mScreenNameTxt.setText(mWeiboUserInfo.mScreenName);

        // Any gender other than "m" or "f" leaves the image as the layout defines it.
        if (mWeiboUserInfo.mGender.equals("m"))
        {
            mGenderImg.setImageResource(R.drawable.wb_m);
        }
        else if (mWeiboUserInfo.mGender.equals("f"))
        {
            mGenderImg.setImageResource(R.drawable.wb_fm);
        }

        mLocationTxt.setText(mWeiboUserInfo.mLocation);
        // Each count is followed by a grey label through Html.fromHtml, e.g. 120 fans becomes
        // "120" plus the grey fans label; the post count text is copied to the floating
        // mHiddenWeiboCountTxt too.
        mFanCountTxt.setText(Html.fromHtml(mWeiboUserInfo.mFanCount + "<font color=\"#808080\">粉丝</font>"));
        mFollowCountTxt.setText(Html.fromHtml(mWeiboUserInfo.mFollowCount + "<font color=\"#808080\">关注</font>"));
        mWeiboCountTxt.setText(Html.fromHtml(mWeiboUserInfo.mWeiboCount + "<font color=\"#808080\">条微博</font>"));
        mHiddenWeiboCountTxt.setText(Html.fromHtml(mWeiboUserInfo.mWeiboCount + "<font color=\"#808080\">条微博</font>"));

        mIntroduceTxt.setText(mWeiboUserInfo.mIntroduce);

        // For verified users the intro text is aligned with the left edge of the verification
        // reason; unverified users get noVerifiedAdjust instead.
        if (mWeiboUserInfo.mVerified)
        {
            mVerifiedReasonTxt.setText(mWeiboUserInfo.mVerifiedReason);
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)mIntroduceTxt.getLayoutParams();
            para.addRule(RelativeLayout.ALIGN_LEFT, R.id.sina_verified_reason);
            mIntroduceTxt.setLayoutParams(para);
        }
        else
        {
            noVerifiedAdjust();
        }

        // Company and personal types set both the badge and the V icon; the girl type and both
        // talent types set only the V icon; the none type and any other value change nothing,
        // leaving the layout's images.
        switch (mWeiboUserInfo.mVerifiedType)
        {
            case WEIBO_VERIFY_TYPE_COMPANY:
                mVerifiedImg.setImageResource(R.drawable.wb_sina_verify_b);
                mVIconImg.setImageResource(R.drawable.v_blue);
                break;
            case WEIBO_VERIFY_TYPE_GIRL:
                mVIconImg.setImageResource(R.drawable.vgirl_profile);
                break;
            case WEIBO_VERIFY_TYPE_PERSONAL:
                mVerifiedImg.setImageResource(R.drawable.wb_sina_verify_a);
                mVIconImg.setImageResource(R.drawable.v_yellow);
                break;
            case WEIBO_VERIFY_TYPE_TALENT_1:
                mVIconImg.setImageResource(R.drawable.v_red);
                break;
            case WEIBO_VERIFY_TYPE_TALENT_2:
                mVIconImg.setImageResource(R.drawable.v_red);
                break;
            case WEIBO_VERIFY_TYPE_NONE:
                break;
            default:
        }


    }

    /**
     * Hides the verification reason, the badge and the divider, and gives the intro text a fixed
     * 26 dip left margin in place of alignment with the hidden reason.
     */
    private void noVerifiedAdjust()
    {
        mVerifiedReasonTxt.setVisibility(View.GONE);
        mVerifiedImg.setVisibility(View.GONE);
        mHeaderView.findViewById(R.id.sina_profile_divider).setVisibility(View.GONE);

        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)mIntroduceTxt.getLayoutParams();
        para.leftMargin = Util.dipToPx(mContext, 26);
        mIntroduceTxt.setLayoutParams(para);
    }

    /**
     * Converts the "statuses" array into WeiboItems in response order and returns null when obj or
     * the array is missing. The first entry also supplies the profile: its user object becomes
     * mWeiboUserInfo, and its screen name decides the follow button, hidden when it equals the
     * signed-in user's name and shown otherwise. A 10-entry array gives a 10-item list and one
     * user parse.
     */
    private ArrayList<WeiboItem> json2Weibos(JSONObject obj)
    {
        if (obj != null)
        {
            JSONArray arry = obj.optJSONArray("statuses");
            if (arry != null)
            {
                ArrayList<WeiboItem> list = new ArrayList<WeiboItem>();

                for (int i = 0; i < arry.length(); i++)
                {
                    JSONObject o = null;
                    try {
                        o = arry.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (i == 0)
                    {
                        mWeiboUserInfo = json2UserInfo(o.optJSONObject("user"));
                        if (M4User.getScreenName().equals(mWeiboUserInfo.mScreenName))
                        {
                            header_right.setVisibility(View.GONE);
                        }
                        else
                        {
                            header_right.setVisibility(View.VISIBLE);
                        }
                    }
                    // An entry whose getJSONObject threw leaves o null and is not added to the
                    // list.
                    if (o != null)
                    {
                        list.add(json2Weibo(o));
                    }
                }
                return list;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Builds one WeiboItem from a status object; fields absent from the JSON come out as 0 or ""
     * through the opt getters. A retweeted_status object is converted by calling this method
     * again, so the item nests as deep as the JSON does.
     */
    private WeiboItem json2Weibo(JSONObject obj)
    {
        if (obj != null)
        {

            long mid = obj.optLong("mid");
            String createdAt = obj.optString("created_at");
            String content = obj.optString("text");
            int repostCount = obj.optInt("reposts_count");
            int commentCount = obj.optInt("comments_count");
            JSONObject retweetObj = obj.optJSONObject("retweeted_status");
            WeiboItem repost = null;
            if (retweetObj != null)
            {
                repost = json2Weibo(retweetObj);
            }
            String thumbnailPicUrl = obj.optString("thumbnail_pic");
            String middlePicUrl = obj.optString("bmiddle_pic");
            String originalPicUrl = obj.optString("original_pic");
            String source = obj.optString("source");
            // keep only the text between the HTML link tags
            int start = source.indexOf('>');
            int end = source.lastIndexOf('<');
            // Any source without a '>' gives start -1, so the substring begins at index 0; when no
            // '<' follows the '>' the source is kept as it is. For "<a href=\"x\">Phone</a>" start
            // is 11, end is 17, leaving "Phone".
            if (end > start)
            {
                source = source.substring(start + 1, end);
            }

            // The three picture addresses are "" when the status has no picture; the adapter
            // checks the thumbnail for "" to decide whether to show it.
            return new WeiboItem(mid, createdAt, content, repostCount, commentCount,
                    repost, thumbnailPicUrl, middlePicUrl, originalPicUrl, source);
        }
        else
        {
            return null;
        }

    }

    /**
     * Maps a user object to UserInfo; missing numbers become 0, missing strings "" and a missing
     * verified flag false. Returns null for a null object.
     */
    private UserInfo json2UserInfo(JSONObject obj)
    {
        if (obj != null)
        {
            String avatarUrl = obj.optString("profile_image_url");
            String screenName = obj.optString("screen_name");
            String gender = obj.optString("gender");
            String location = obj.optString("location");
            int fanCount = obj.optInt("followers_count");
            int followCount = obj.optInt("friends_count");
            String introduce = obj.optString("description");
            boolean verified = obj.optBoolean("verified");
            int verified_type = obj.optInt("verified_type");
            String verified_reason = obj.optString("verified_reason");
            int weibo_count = obj.optInt("statuses_count");
            UserInfo userInfo = new UserInfo(avatarUrl, screenName, gender, location, fanCount,
                    followCount, introduce, verified, verified_type, verified_reason, weibo_count);
            return userInfo;
        }
        else
        {
            return null;
        }
    }

    /**
     * Parses created_at with the Date(String) constructor, then picks the largest unit whose
     * threshold the age is under, truncating with integer division: seconds below 60, minutes
     * below an hour, hours below a day, days below 7 days, weeks below 28 days, and
     * mSimpleDateFormat beyond that.
     */
    private String formatTime(String time)
    {
        Date date = new Date(time);
        long seconds = (mNowTime - date.getTime()) / 1000;
        if (seconds < 60)
        {
            return seconds + "秒前";
        }
        else if (seconds < 60 * 60)
        {
            // 90 s gives 90 / 60 = 1, so one minute.
            return seconds / 60 + "分钟前";
        }
        else if (seconds < 60 * 60 * 24)
        {
            // 3700 s is past the one-hour threshold of 3600; 3700 / 60 = 61, then 61 / 60 = 1, so
            // one hour.
            return (seconds / 60) / 60 + "小时前";
        }
        else if (seconds < 60 * 60 * 24 * 7)
        {
            return ((seconds / 60) / 60) / 24 + "天前";
        }
        else if (seconds < 60 * 60 * 24 * 7 * 4)
        {
            // 10 days is 864000 s; dividing by 60, 60 and 24 gives 10 days, and 10 / 7 = 1 week.
            // From 2419200 s (28 days) on, the absolute format is used.
            return (((seconds / 60) / 60) / 24) / 7 + "周前";
        }
        else
        {
            return mSimpleDateFormat.format(date);
        }
    }

    /**
     * One parsed status, filled once by json2Weibo and read by weiboAdapter; mRepostWeibo is null
     * unless the status reposts another one.
     */
    class WeiboItem
    {
        public long mWeiboMID;
        public String mCreatedAt;
        public String mContent;
        public int mRepostCount;
        public int mCommentCount;
        public WeiboItem mRepostWeibo;
        public String mThumbnailPicUrl;
        public String mMiddlePicUrl;
        public String mOriginalPicUrl;
        public String mSource;

        public WeiboItem(long weiboMID, String createdAt, String content, int repostCount, int commentCount,
                         WeiboItem repostWeibo, String thumbnailPicUrl, String middlePicUrl, String originalPicUrl,
                         String source)
        {
            mWeiboMID = weiboMID;
            mCreatedAt = createdAt;
            mContent = content;
            mRepostCount = repostCount;
            mCommentCount = commentCount;
            mRepostWeibo = repostWeibo;
            mThumbnailPicUrl = thumbnailPicUrl;
            mMiddlePicUrl = middlePicUrl;
            mOriginalPicUrl = originalPicUrl;
            mSource = source;
        }
    }

    /**
     * Profile fields from json2UserInfo, read by freshUserInfoUI, loadFollow and the screen-name
     * check in json2Weibos.
     */
    class UserInfo
    {
        public String mAvatarUrl;
        public String mScreenName;
        public String mGender;
        public String mLocation;
        public int mFanCount;
        public int mFollowCount;
        public String mIntroduce;
        public boolean mVerified;
        public int mVerifiedType;
        public String mVerifiedReason;
        public int mWeiboCount;

        public UserInfo(String avatarUrl, String screenName, String gender, String location, int fanCount,
                        int followCount, String introduce, boolean verified, int verifiedType,
                        String verifiedReason, int weiboCount)
        {
            this.mAvatarUrl = avatarUrl;
            this.mScreenName = screenName;
            this.mGender = gender;
            this.mLocation = location;
            this.mFanCount = fanCount;
            this.mFollowCount = followCount;
            this.mIntroduce = introduce;
            this.mVerified = verified;
            this.mVerifiedType = verifiedType;
            this.mVerifiedReason = verifiedReason;
            this.mWeiboCount = weiboCount;
        }
    }

    /**
     * Caches a row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder
    {
        TextView mContentTxt;
        TextView mCreatedAtTxt;
        TextView mSourceTxt;
        TextView mRepostCountTxt;
        TextView mCommentCountTxt;
        ImageView mRepostLine;
        TextView mRepostContentTxt;
        AsyncImageView mThumbnailImg;
    }


    /**
     * Position 0 is the profile header; once it scrolls off (first visible at 1 or more) the
     * floating count appears, and it hides again when the header returns. Checking the current
     * visibility first means setVisibility is only called on a change.
     */
    private AbsListView.OnScrollListener weiboListScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount)
        {
            if (mHiddenWeiboCountTxt.getVisibility() == View.GONE && firstVisibleItem >= 1)
            {
                mHiddenWeiboCountTxt.setVisibility(View.VISIBLE);
            }
            else if (mHiddenWeiboCountTxt.getVisibility() == View.VISIBLE && firstVisibleItem == 0)
            {
                mHiddenWeiboCountTxt.setVisibility(View.GONE);
            }

        }
    };

    /**
     * After a completed authorization it refreshes the follow state; cancel and both error
     * callbacks do nothing.
     */
    private WeiboAuthListener weiboAuthListener = new WeiboAuthListener()
    {

        @Override
        public void onCancel()
        {

        }

        @Override
        public void onComplete(Bundle values)
        {
            loadRelation();
        }

        @Override
        public void onError(WeiboDialogError e)
        {

        }

        @Override
        public void onWeiboException(WeiboException e)
        {

        }
    };

    /**
     * Without a valid session it opens LoginActivity with request code 0, and onResume runs
     * loadRelation on return once the token is valid; with a session it posts the follow at once.
     */
    private View.OnClickListener onFollowBtnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (mWeibo.accessToken == null || !mWeibo.accessToken.isSessionValid())
            {
                Intent i = new Intent(mContext, LoginActivity.class);
                startActivityForResult(i, 0);
            }
            else
            {
                loadFollow();
            }


        }
    };

    /**
     * Opens WebLinkActivity on the target user's mobile profile page, whose address is built from
     * mWeiboUId.
     */
    private View.OnClickListener onContainerClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            Intent i = new Intent(WeiboActivity.this, WebLinkActivity.class);
            i.putExtra("com.sylatro.android.activities.WebLinkActivity.WEB_LINK", "http://www.weibo.cn/u/" + mWeiboUId);
            startActivity(i);

        }
    };

    /**
     * Toggles the profile body and swaps the arrow to match: down when collapsed, up when
     * expanded.
     */
    private View.OnClickListener onProfileHeaderClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (mProfileBody.getVisibility() == View.VISIBLE)
            {
                mProfileBody.setVisibility(View.GONE);
                mArrowImg.setImageResource(R.drawable.sina_down_arrow);
            }
            else
            {
                mProfileBody.setVisibility(View.VISIBLE);
                mArrowImg.setImageResource(R.drawable.sina_up_arrow);
            }
        }
    };

    /**
     * Serves the mWeibos rows. The list has a header view, so ListView wraps this adapter and
     * subtracts the header from positions; position therefore indexes mWeibos directly.
     */
    private BaseAdapter weiboAdapter = new BaseAdapter()
    {

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ViewHolder vh;
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(WeiboActivity.this);
                convertView = li.inflate(R.layout.weibo_item, null);
                vh = new ViewHolder();
                vh.mContentTxt
                    = (TextView)convertView.findViewById(R.id.weibo_item_content);
                vh.mRepostLine
                    = (ImageView)convertView.findViewById(R.id.weibo_item_repost_line);
                vh.mRepostContentTxt
                    = (TextView)convertView.findViewById(R.id.weibo_item_repost_content);
                vh.mThumbnailImg
                    = (AsyncImageView)convertView.findViewById(R.id.weibo_item_thumbnail);
                vh.mSourceTxt
                    = (TextView)convertView.findViewById(R.id.weibo_item_source);
                vh.mCreatedAtTxt
                    = (TextView)convertView.findViewById(R.id.weibo_item_created_at);
                vh.mRepostCountTxt
                    = (TextView)convertView.findViewById(R.id.weibo_item_repost_count);
                vh.mCommentCountTxt
                    = (TextView)convertView.findViewById(R.id.weibo_item_comment_count);
                convertView.setTag(vh);
            }
            else {
                vh = (ViewHolder)convertView.getTag();
            }

            final WeiboItem wb = mWeibos.get(position);

            // A plain post shows its own thumbnail; a repost shows the reposted status's text and
            // uses that status's thumbnail in place of the outer one.
            if (wb.mRepostWeibo == null)
            {
                vh.mRepostLine.setVisibility(View.GONE);
                vh.mRepostContentTxt.setVisibility(View.GONE);
                if (wb.mThumbnailPicUrl != null && !wb.mThumbnailPicUrl.equals(""))
                {
                    vh.mThumbnailImg.loadImg(wb.mThumbnailPicUrl, 125, 125);
                    // The listener is replaced on every bind, so a recycled row opens the picture
                    // of the item it now shows.
                    vh.mThumbnailImg.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {
                            final AsyncImageView av = new AsyncImageView(WeiboActivity.this);
                            // Loads the original picture bounded by the screen size in a new view,
                            // shown in a dialog that taps outside or back can close.
                            av.loadImg(wb.mOriginalPicUrl, Util.getScreenWidth(mContext), Util.getScreenHeight(mContext));
                            final Dialog d = new Dialog(WeiboActivity.this, R.style.dialog);
                            av.setOnCompleteListener(new AsyncImageView.OnCompleteListener() {

                                @Override
                                public void onComplete(BitmapDrawable drawable)
                                {
                                    if (drawable != null)
                                    {
                                        Bitmap b = drawable.getBitmap();
                                        Display display = getWindowManager().getDefaultDisplay();
                                        int width;
                                        // Each side is clamped to the display separately: a 2000 x
                                        // 800 bitmap on a 1080 x 1920 display gets 1080 x 800.
                                        if (b.getWidth() > display.getWidth()) {
                                            width = display.getWidth();
                                        }
                                        else {
                                            width = b.getWidth();
                                        }
                                        int height;
                                        if (b.getHeight() > display.getHeight()) {
                                            height = display.getHeight();
                                        }
                                        else {
                                            height = b.getHeight();
                                        }
                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                                        d.setContentView(av, lp);
                                    }
                                }
                            });
                            // The dialog opens with the view before the image arrives; onComplete
                            // later sets the same view again with the clamped size, and a null
                            // drawable leaves the default layout.
                            d.setContentView(av);
                            d.setCancelable(true);
                            d.setCanceledOnTouchOutside(true);
                            d.show();
                        }
                    });
                    vh.mThumbnailImg.setVisibility(View.VISIBLE);
                }
                else
                {
                    vh.mThumbnailImg.setVisibility(View.GONE);
                }
            }
            else
            {
                vh.mRepostLine.setVisibility(View.VISIBLE);
                vh.mRepostContentTxt.setVisibility(View.VISIBLE);
                vh.mRepostContentTxt.setText(wb.mRepostWeibo.mContent);

                if (wb.mRepostWeibo.mThumbnailPicUrl != null && !wb.mRepostWeibo.mThumbnailPicUrl.equals(""))
                {
                    vh.mThumbnailImg.loadImg(wb.mRepostWeibo.mThumbnailPicUrl, 125, 125);
                    // Same viewer flow as for a plain post, but for the reposted status's original
                    // picture.
                    vh.mThumbnailImg.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {
                            final AsyncImageView av = new AsyncImageView(WeiboActivity.this);
                            av.loadImg(wb.mRepostWeibo.mOriginalPicUrl, Util.getScreenWidth(mContext), Util.getScreenHeight(mContext));
                            final Dialog d = new Dialog(WeiboActivity.this, R.style.dialog);
                            av.setOnCompleteListener(new AsyncImageView.OnCompleteListener() {

                                @Override
                                public void onComplete(BitmapDrawable drawable)
                                {
                                    if (drawable != null)
                                    {
                                        Bitmap b = drawable.getBitmap();
                                        Display display = getWindowManager().getDefaultDisplay();
                                        int width;
                                        if (b.getWidth() > display.getWidth()) {
                                            width = display.getWidth();
                                        }
                                        else {
                                            width = b.getWidth();
                                        }
                                        int height;
                                        if (b.getHeight() > display.getHeight()) {
                                            height = display.getHeight();
                                        }
                                        else {
                                            height = b.getHeight();
                                        }
                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                                        d.setContentView(av, lp);
                                    }
                                }
                            });
                            d.setContentView(av);
                            d.setCancelable(true);
                            d.setCanceledOnTouchOutside(true);
                            d.show();
                        }
                    });
                    vh.mThumbnailImg.setVisibility(View.VISIBLE);
                }
                else
                {
                    vh.mThumbnailImg.setVisibility(View.GONE);
                }
            }

            vh.mContentTxt.setText(wb.mContent);
            vh.mSourceTxt.setText(wb.mSource);
            // The time column shows formatTime's relative text, measured against mNowTime.
            vh.mCreatedAtTxt.setText(formatTime(wb.mCreatedAt));
            vh.mRepostCountTxt.setText("" + wb.mRepostCount);
            vh.mCommentCountTxt.setText("" + wb.mCommentCount);

            return convertView;
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are plain positions; the adapter has no stable ids.
            return position;
        }

        @Override
        public Object getItem(int position)
        {
            return mWeibos.get(position);
        }

        @Override
        public int getCount()
        {
            return mWeibos.size();
        }
    };

    /**
     * Watches pages loaded in a WebView for the Weibo redirect address, which ends the
     * authorization flow.
     */
    private class WeiboWebViewClient extends WebViewClient
    {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            if (url.startsWith(Weibo.redirecturl)) { // redirect reached: sync cookies and refresh the follow state
                CookieSyncManager.getInstance().sync();
                loadRelation();
                return;
            }
            // Every other address loads as normal; the redirect address returns early and skips
            // the superclass call.
            super.onPageStarted(view, url, favicon);
        }

    }
}
