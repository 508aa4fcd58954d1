/*
 * Shows one video's details as a single page in a ViewPager and fills the host's navigation bar.
 * onPreLoad and onLoadComplete store the response, set the section's top padding and call setData.
 * setData acts only on a non-empty data map: it inflates the detail bar into the navigation view,
 * binds the fav and share buttons, and resets the adapter so the page is rebuilt from the current
 * data. The page's play button looks up stream URLs by id_v1 and appends them to the player queue
 * on ARM devices. The adapter reads the shared response field, so the page must not be
 * instantiated before a response is stored.
 */
package com.sylatro.android.pages.video;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.ShareButton;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.R;

public class Nodes extends LinearLayout implements Page
{
    private Context context = null;
    private Response response = null;
    private LayoutInflater inflater = null;
    private ShareButton share = null;
    private FavButton fav = null;
    private ViewPager pager = null;

    public Nodes(Context context) 
    {
        super(context);
        this.context = context;
        init();
    }
    
    private Nodes(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    /**
     * Runs in the one-argument constructor, so the pager and adapter exist before any response
     * arrives.
     */
    private void init()
    {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pager = new ViewPager(context);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(onPageChange);
        pager.setOffscreenPageLimit(2);
        addView(pager);
    }
    
    PagerAdapter adapter = new PagerAdapter()
    {
        @Override
        public int getCount() 
        {
            // The pager always holds exactly one page, the detail view.
            return 1;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) 
        {
            // instantiateItem returns the inflated view itself as the page key, so identity
            // comparison matches the page to its view.
            return  view == object;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object view) 
        {
            // Removes the page view that instantiateItem added.
            container.removeView((View)view);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) 
        {
            // Fills title, description and a thumbnail loaded at screen width by 240 from the
            // current response data.
            View view = inflater.inflate(R.layout.video_detail, null, false);
            TextView title = (TextView)view.findViewById(R.id.title);
            title.setText((String)response.getData().get("title"));
            
            TextView desc = (TextView)view.findViewById(R.id.desc);
            desc.setText((String)response.getData().get("description"));
            
            AsyncImageView icon = (AsyncImageView) view.findViewById(R.id.icon);
            icon.loadImg((String)response.getData().get("thumbnail"), Util.getScreenWidth(context), 240);
            
            view.findViewById(R.id.play).setOnClickListener(
                new OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        // With no id_v1, play does nothing. For id_v1 305, the lookup goes to
                        // "/v1/misc/video/lookup/305".
                        if(response.getData().get("id_v1")!=null)
                        {
                            String api = "/v1/misc/video/lookup/"+(Integer)response.getData().get("id_v1");
                            ApiLoader.get(response.getRequest().getContext(), api, null, new Http.HttpListener()
                            {

                                @Override
                                public void onProgress(long time, HttpRequestBase request, HttpResponse response)
                                {
                                    
                                }

                                @Override
                                public void onComplete(int stateCode, byte[] content, HttpResponse response)
                                {
                                    // The body is decoded with the platform default charset, and
                                    // its "urls" array is read. A missing array means nothing is
                                    // queued.
                                    JSONArray urls = Util.jsonGetArray(Util.toJSON(new String(content)), "urls");
                                    if(urls != null)
                                    {
                                        ArrayList<String> m3u8s = new ArrayList<String>();
                                        for(int i=0; i<urls.length(); i++)
                                        {
                                            // Each entry is read as a string, with "" as the
                                            // default.
                                            m3u8s.add(Util.jarrayGetString(urls, i,""));
                                        }
                                        
                                        // The URLs are queued on the player only when
                                        // Build.CPU_ABI contains "arm"; on other ABIs the list is
                                        // dropped.
                                        if(Build.CPU_ABI.indexOf("arm")>-1)
                                        {
                                            AudioServiceController c = AudioServiceController.getInstance();
                                            c.append(m3u8s);
                                        }
                                    }
                                }

                                @Override
                                public void onTimeout(int timeout, HttpRequestBase request)
                                {
                                    
                                }

                                @Override
                                public void onError(Http.ErrorCode errorCode, Exception e)
                                {
                                    // A failed lookup is only printed; nothing is shown to the
                                    // user.
                                    e.printStackTrace();
                                }
                             });
                        }
                    }
                    
                }
            );
            
            ((ViewPager)container).addView(view);
            return view;
        }
    };
    
    ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener()
    {

        @Override
        public void onPageScrollStateChanged(int state)
        {
            
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            
        }

        @Override
        public void onPageSelected(int position)
        {
            
        }
        
    };

    /**
     * Because onPreLoad and onLoadComplete both call this, it runs once for each call that finds
     * non-empty data.
     */
    @Override
    public void setData(Response response)
    {
        // Before the load the response holds an empty map, not null.
        if(response.getData()!=null && !response.getData().isEmpty())
        {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ((Base)context).navigation.addView(inflater.inflate(R.layout.video_detail_bar, null, false), lp);
            
            // The fav button gets the item's uri and id_v1. The share text is the title, a
            // newline, then the description.
            fav = (FavButton)((Base)context).navigation.findViewById(R.id.fav);
            fav.setData((String)response.getData().get("uri"), (Integer)response.getData().get("id_v1"));
            
            share = (ShareButton)((Base)context).navigation.findViewById(R.id.share);
            share.setContent((String)response.getData().get("title")+"\n"+(String)response.getData().get("description"));
            
            // Setting the same adapter again after the notify makes the pager build its single
            // page afresh, from the response now stored.
            pager.getAdapter().notifyDataSetChanged();
            pager.setAdapter(adapter);
            
            ((Base)context).navigation.findViewById(R.id.prev).setVisibility(View.GONE);
            ((Base)context).navigation.findViewById(R.id.next).setVisibility(View.GONE);
        }
    }

    @Override
    public void setStyle(Response response) 
    {
        ((Base)context).section.setPadding(0, DeviceInfo.conversePX(context, 44), 0, 0);
    }
    
    @Override
    public void onPreLoad(Response response)
    {
        // The response is stored before setData so the adapter sees it when the page is built.
        this.response = response;
        setStyle(response);
        setData(response);
    }

    @Override
    public void onLoadProgress(long time)
    {
        
    }

    @Override
    public void onLoadComplete(Response response)
    {
        this.response = response;
        setStyle(response);
        setData(response);
    }

    @Override
    public void onLoadError(Http.ErrorCode errorCode)
    {
        
    }

    @Override
    public void onLoadTimeout(int timeout) 
    {
        
    }
    
}
