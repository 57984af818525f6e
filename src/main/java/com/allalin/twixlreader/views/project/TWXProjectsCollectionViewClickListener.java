/*
 * Reports single taps on a RecyclerView's items without taking the touches over: every event the
 * list offers for interception is fed to a GestureDetector, and when it reports a finished tap,
 * the child under the touch point and its adapter position go to the listener.
 */
package com.allalin.twixlreader.views.project;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/*!
 * @discussion Reports a tap on an item of the projects collection view.
 */
public class TWXProjectsCollectionViewClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mListener;
    private GestureDetector mGestureDetector;

    public TWXProjectsCollectionViewClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes onTouchEvent answer true for the up event that
                // completes a tap, which is the signal onInterceptTouchEvent waits for.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        boolean tapped = mGestureDetector.onTouchEvent(e);
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // A tap between items finds no child and is not reported.
        if (tapped && childView != null) {
            mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
        }
        // Never intercepting leaves scrolling and the children's own clicks working, and is why
        // onTouchEvent below stays empty.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
