/*
 * Base Activity that inflates base_layout, a frame of header, sub-header, content section and
 * bottom navigation. It pushes itself onto M4Application.stack_activity and rewrites the layout's
 * header, button and navigation sizes through Util's dip-to-pixel helpers. Subclasses place
 * content with setSectionView and show or hide header and footer with slide-and-fade animations,
 * which onCreate builds from the converted heights. The fullScreen, showingHeader and
 * showingFooter flags record the last request, and the show and hide methods check them first, so
 * repeated calls do nothing. Lifecycle hooks report resume and pause to MobclickAgent and open and
 * close FlurryAgent sessions in start and stop.
 */
package com.sylatro.android.framework.page;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;
import com.sylatro.android.M4Application;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.SectionLayout;

import org.videolan.vlc.R;

public class Base extends Activity {

    /**
     * Milliseconds for each header or footer show and hide animation.
     */
    private static final int ANIM_DURATION = 200;
    /**
     * The view references below stay null until onCreate assigns them, so subclasses must not
     * touch them before calling super.onCreate.
     */
    public LayoutInflater inflater = null;
    public LinearLayout navigation = null;
    public SectionLayout section = null;
    public FrameLayout header = null;
    /**
     * Assigned in onCreate as navigation's parent rather than looked up by id, so hiding the
     * footer hides navigation together with its surrounding frame.
     */
    public FrameLayout footer = null;

    public FrameLayout sub_header = null;

    public AsyncImageView background = null;
    public AsyncImageView header_background = null;
    public AsyncImageView sub_header_background = null;
    public AsyncImageView section_background = null;
    public AsyncImageView navigation_background = null;

    public ImageButton header_left = null;
    public TextView header_center = null;
    public Button header_right = null;

    public ImageButton sub_header_left = null;
    public TextView sub_header_center = null;
    public Button sub_header_right = null;

    /**
     * Set by hideHeaderFooter and cleared by showHeaderFooter only; the single-bar methods leave
     * it alone. For example, hideHeader followed by showHeaderFooter does nothing, because
     * fullScreen is still false, so the header stays hidden.
     */
    protected boolean fullScreen = false;
    protected boolean showingHeader = true;
    protected boolean showingFooter = true;

    /**
     * Created empty here and filled in onCreate once the header and navigation heights are known.
     * The true argument makes the child animations share one interpolator.
     */
    protected AnimationSet headShowAnim = new AnimationSet(true);
    protected AnimationSet headHideAnim = new AnimationSet(true);
    protected AnimationSet footShowAnim = new AnimationSet(true);
    protected AnimationSet footHideAnim = new AnimationSet(true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity on the shared stack as it is created.
        M4Application.stack_activity.push(this);

        setContentView(R.layout.base_layout);

        inflater = getLayoutInflater();

        header = (FrameLayout) this.findViewById(R.id.header);
        sub_header = (FrameLayout) this.findViewById(R.id.sub_header);
        section = (SectionLayout) this.findViewById(R.id.section);
        navigation = (LinearLayout) this.findViewById(R.id.global_navigation);

        // navigation's parent is cast to FrameLayout, so base_layout must nest the navigation
        // inside a FrameLayout.
        footer = (FrameLayout) (navigation.getParent());

        header_left = (ImageButton) this.findViewById(R.id.header_left);
        header_center = (TextView) this
                .findViewById(R.id.header_center);
        header_right = (Button) this.findViewById(R.id.header_right);

        sub_header_left = (ImageButton) this.findViewById(R.id.sub_header_left);
        sub_header_center = (TextView) this
                .findViewById(R.id.sub_header_center);
        sub_header_right = (Button) this.findViewById(R.id.sub_header_right);

        background = (AsyncImageView) this
                .findViewById(R.id.background);
        header_background = (AsyncImageView) this
                .findViewById(R.id.header_background);
        sub_header_background = (AsyncImageView) this
                .findViewById(R.id.sub_header_background);
        section_background = (AsyncImageView) this
                .findViewById(R.id.section_background);
        navigation_background = (AsyncImageView) this
                .findViewById(R.id.navigation_background);
        
        FrameLayout.LayoutParams lp;

        // Sizes and margins read from base_layout are converted from dip to pixels and written
        // back. This must happen before the animations below, which use the converted header and
        // navigation heights as slide distances.
        lp = (FrameLayout.LayoutParams) header.getLayoutParams();
        lp.height = Util.heightDipToPx(this, lp.height);
        header.setLayoutParams(lp);
        lp = (FrameLayout.LayoutParams) header_left.getLayoutParams();
        lp.width = Util.widthDipToPx(this, lp.width);
        lp.height = Util.heightDipToPx(this, lp.height);

        lp.leftMargin = Util.widthDipToPx(this, lp.leftMargin);
        header_left.setLayoutParams(lp);
        lp = (FrameLayout.LayoutParams) header_center.getLayoutParams();
        lp.leftMargin = Util.widthDipToPx(this, lp.leftMargin);
        lp.rightMargin = Util.widthDipToPx(this, lp.rightMargin);
        header_center.setLayoutParams(lp);
        lp = (FrameLayout.LayoutParams) header_right.getLayoutParams();
        lp.width = Util.widthDipToPx(this, lp.width);
        lp.height = Util.heightDipToPx(this, lp.height);

        lp.rightMargin = Util.widthDipToPx(this, lp.rightMargin);
        header_right.setLayoutParams(lp);

        lp = (FrameLayout.LayoutParams) sub_header.getLayoutParams();
        lp.height = Util.heightDipToPx(this, lp.height);
        sub_header.setLayoutParams(lp);

        lp = (FrameLayout.LayoutParams) sub_header_left.getLayoutParams();
        lp.width = Util.widthDipToPx(this, lp.width);
        lp.height = Util.heightDipToPx(this, lp.height);
        lp.leftMargin = Util.widthDipToPx(this, lp.leftMargin);
        sub_header_left.setLayoutParams(lp);
        lp = (FrameLayout.LayoutParams) sub_header_center.getLayoutParams();
        lp.leftMargin = Util.widthDipToPx(this, lp.leftMargin);
        lp.rightMargin = Util.widthDipToPx(this, lp.rightMargin);
        sub_header_center.setLayoutParams(lp);
        lp = (FrameLayout.LayoutParams) sub_header_right.getLayoutParams();
        lp.width = Util.widthDipToPx(this, lp.width);
        lp.height = Util.heightDipToPx(this, lp.height);

        lp.rightMargin = Util.widthDipToPx(this, lp.rightMargin);
        sub_header_right.setLayoutParams(lp);

        lp = (FrameLayout.LayoutParams) navigation.getLayoutParams();
        lp.height = Util.heightDipToPx(this, lp.height);
        navigation.setLayoutParams(lp);

        // The navigation background is converted like the navigation bar, so both keep the same
        // pixel height.
        lp = (FrameLayout.LayoutParams) navigation_background.getLayoutParams();
        lp.height = Util.heightDipToPx(this, lp.height);
        
        navigation_background.setLayoutParams(lp);

        // Slides the header down from one header height above its place while fading in; with a
        // height of 90 px it starts at y -90. showHeadAnimListener makes the header visible as the
        // animation starts.
        headShowAnim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -header.getLayoutParams().height,
                Animation.ABSOLUTE, 0.0f));
        headShowAnim.addAnimation(new AlphaAnimation(0.0f, 1.0f));
        headShowAnim.setAnimationListener(showHeadAnimListener);
        headShowAnim.setDuration(ANIM_DURATION);

        // Slides the header up by its own height while fading out. hideHeadAnimListener then sets
        // it GONE, because a view animation only moves the drawing and does not change the layout.
        headHideAnim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,  0.0f,
                Animation.ABSOLUTE, -header.getLayoutParams().height));
        headHideAnim.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        headHideAnim.setAnimationListener(hideHeadAnimListener);
        headHideAnim.setDuration(ANIM_DURATION);

        // Slides the footer up from one navigation height below while fading in. The distance
        // comes from navigation's height, not the footer frame's.
        footShowAnim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, navigation.getLayoutParams().height,
                Animation.ABSOLUTE, 0.0f));
        footShowAnim.addAnimation(new AlphaAnimation(0.0f, 1.0f));
        footShowAnim.setAnimationListener(showFootAnimListener);
        footShowAnim.setDuration(ANIM_DURATION);

        // Slides the footer down by the navigation height while fading out; hideFootAnimListener
        // sets it GONE when the animation finishes.
        footHideAnim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, navigation.getLayoutParams().height));
        footHideAnim.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        footHideAnim.setAnimationListener(hideFootAnimListener);
        footHideAnim.setDuration(ANIM_DURATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call below so MobclickAgent can time each foreground stretch of
        // this activity.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The FlurryAgent session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onBackPressed() {
        // goBack routes through this method, so a subclass that overrides onBackPressed also
        // changes what goBack does.
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public void setSectionView(int layoutRes) {
        // Inflated with no parent, so the root's layout_ attributes are dropped; setSectionView
        // then applies match-parent params instead.
        this.setSectionView(inflater.inflate(layoutRes, null));
    }

    public void setSectionView(View view) {
        // Replaces any earlier content. The -1 values are MATCH_PARENT for both width and height.
        section.removeAllViews();
        section.addView(view, new LinearLayout.LayoutParams(-1, -1));
    }

    /**
     * Takes a View so a layout can name it as an onClick handler; the view argument is ignored.
     */
    public void goBack(View view) {
        this.onBackPressed();
    }

    public void toggleHeaderFooter() {
        // Decides by fullScreen, not by the per-bar flags, so after a single hideHeader this still
        // hides both bars.
        if (this.fullScreen) {
            this.showHeaderFooter();
        } else {
            this.hideHeaderFooter();
        }
    }

    /**
     * 显示Header和Footer
     */
    public void showHeaderFooter() {
        if (this.fullScreen) {
            this.showHeader();
            this.showFooter();
            this.fullScreen = false;
        }
    }

    /**
     * 隐藏Header和Footer
     */
    public void hideHeaderFooter() {
        if (!this.fullScreen) {
            this.hideHeader();
            this.hideFooter();
            this.fullScreen = true;
        }
    }

    /**
     * 显示或隐藏Header
     */
    public void toggleHeader() {
        if (this.showingHeader) {
            this.hideHeader();
        } else {
            this.showHeader();
        }
    }

    /**
     * 显示Header
     */
    public void showHeader() {
        // The flag changes at once, before the animation finishes, so it reflects the request
        // rather than what is on screen. If a subclass sets the protected animation field to null,
        // visibility switches directly with no animation.
        if (!this.showingHeader) {
            if (this.headShowAnim != null) {
                this.header.startAnimation(headShowAnim);
            } else {
                this.header.setVisibility(View.VISIBLE);
            }
            this.showingHeader = true;
        }
    }

    /**
     * 隐藏Header
     */
    public void hideHeader() {
        // Same pattern as showHeader: the flag flips immediately, and with a null animation the
        // header goes GONE at once.
        if (this.showingHeader) {
            if (this.headHideAnim != null) {
                this.header.startAnimation(headHideAnim);
            } else {
                this.header.setVisibility(View.GONE);
            }
            this.showingHeader = false;
        }
    }

    /**
     * 显示或隐藏Footer
     */
    public void toggleFooter() {
        if (this.showingFooter) {
            this.hideFooter();
        } else {
            this.showFooter();
        }
    }

    /**
     * 显示Footer
     */
    public void showFooter() {
        // Same pattern as showHeader, applied to the footer frame that holds the navigation.
        if (!this.showingFooter) {
            if (this.footShowAnim != null) {
                this.footer.startAnimation(footShowAnim);
            } else {
                this.footer.setVisibility(View.VISIBLE);
            }
            this.showingFooter = true;
        }
    }

    /**
     * 隐藏Footer
     */
    public void hideFooter() {
        // Same pattern as hideHeader, applied to the footer frame.
        if (this.showingFooter) {
            if (this.footHideAnim != null) {
                this.footer.startAnimation(footHideAnim);
            } else {
                this.footer.setVisibility(View.GONE);
            }
            this.showingFooter = false;
        }
    }

    /**
     * Makes the header visible when the slide-in starts, since an earlier hide left it GONE and
     * the animation would otherwise not be drawn.
     */
    Animation.AnimationListener showHeadAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            Base.this.header.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }
    };

    /**
     * Makes the footer visible when the slide-in starts, so the animation is drawn even if an
     * earlier hide left it GONE.
     */
    Animation.AnimationListener showFootAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            Base.this.footer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }
    };

    /**
     * Sets the header GONE only after the slide-out finishes, so it stops taking space without
     * cutting the animation short.
     */
    Animation.AnimationListener hideHeadAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Base.this.header.setVisibility(View.GONE);
        }
    };

    /**
     * Sets the footer GONE after its slide-out, freeing the space it took at the bottom.
     */
    Animation.AnimationListener hideFootAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Base.this.footer.setVisibility(View.GONE);
        }
    };

}
