/*
 * Lets a detail screen move between sibling items with horizontal swipes. Every touch is fed to a
 * gesture detector before normal dispatch. A qualifying fling steps nodeIndex back or forward
 * within 0..nodesLength-1, then relaunches the detail activity with the three indexes in its
 * extras, replacing the current one. The context must be an Activity, since navigation casts it in
 * order to finish and animate.
 */
package com.sylatro.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.sylatro.android.activities.ContentDetailActivity;

import org.videolan.vlc.R;

public class NewsDetailLayout extends LinearLayout {
	
	private int viewIndex = -1;
	private int cateIndex = -1;
	private int nodeIndex = -1;
	/**
	 * With the default 0, goNextNode never moves, because nodeIndex would need to be below -1.
	 */
	private int nodesLength = 0;
	
	private Context context = null;
	
	private GestureDetector gesture = new GestureDetector(new SlideSwitch());

	public NewsDetailLayout(Context context) {
		super(context);
		this.context = context;
	}
	
	public NewsDetailLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public NewsDetailLayout(Context context, int viewIndex, int cateIndex, int nodeIndex, int nodesLength) {
		this(context);
		setIndexs(viewIndex, cateIndex, nodeIndex);
		setNodesLength(nodesLength);
	}
	
	public void setIndexs(int viewIndex, int cateIndex, int nodeIndex) {
		this.viewIndex = viewIndex;
		this.cateIndex = cateIndex;
		this.nodeIndex = nodeIndex;
	}
	
	public void setNodesLength(int nodesLength) {
		this.nodesLength = nodesLength;
	}
	
	public int getNodesLength() {
		return nodesLength;
	}
	
	public int getViewIndex() {
		return viewIndex;
	}
	
	public int getCateIndex() {
		return cateIndex;
	}
	
	public int getNodeIndex() {
		return nodeIndex;
	}
	
	public void goPrevNode() {
		if(nodeIndex > 0) {
			--nodeIndex;
			System.out.println("nodeIndex"+nodeIndex);
			goSlibing(R.anim.fadein_left, R.anim.fadeout_right);
		}
	}
	
	public void goNextNode() {
		// Keeps nodeIndex at most nodesLength - 1. Example: with 5 nodes, index 4 stays put.
		if(nodeIndex < nodesLength-1) {
			++nodeIndex;
			System.out.println("nodeIndex"+nodeIndex);
			goSlibing(R.anim.fadein_right, R.anim.fadeout_left);
		}
	}
	
	public void goSlibing(int inanim, int outanim) {
		// replace the current detail activity with one showing the new node
		Intent i = new Intent(context, ContentDetailActivity.class);
		Bundle b = new Bundle();
		b.putInt("viewIndex", viewIndex);
		b.putInt("cateIndex", cateIndex);
		b.putInt("nodeIndex", nodeIndex);
		// Only the three indexes travel to the new activity; nodesLength is not put in the extras.
		i.putExtras(b);
		((Activity)context).finish();
		// The transition override follows finish and startActivity, so the given animations apply
		// to this switch instead of the default ones.
		context.startActivity(i);
		((Activity)context).overridePendingTransition(inanim, outanim);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		gesture.onTouchEvent(event);
		// The detector sees each event first but does not consume it, so child views still receive
		// every touch.
		return super.dispatchTouchEvent(event);
	}
	
	class SlideSwitch extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent me1, MotionEvent me2, float vx, float vy) {
			float x1 = me1.getX();
			float x2 = me2.getX();
			// Only flings faster horizontally than vertically count, and the x distance must
			// exceed 50 pixels. A rightward fling goes to the previous node and a leftward one to
			// the next.
			if(Math.abs(vx) > Math.abs(vy)) {
				if (x2 - x1 > 50) {
					goPrevNode();
					return false;
				} else if (x1 - x2 > 50) {
					goNextNode();
					return false;
				}
			}
			// Returns true when no navigation happened, and false after one.
			return true;
		}
	}
}
