/*
 * Shows a tip bubble in a focusable PopupWindow anchored to a given view. The bubble has a title,
 * HTML content text, a close button and a checkbox, and the checkbox state goes to an
 * onCloseListener when the popup is dismissed. Each show overload picks the content text and calls
 * prepare, which replaces any earlier popup and displays the tip at 0,0. Each layout pass of the
 * inner TipView then calls updateBox, which moves and resizes the popup above or below the anchor
 * and picks the arrow background through adjustArrow. The tip view is built once in the
 * constructor and reused for every show.
 */
package com.galvalia.screenshare.premium.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvalia.screenshare.suite.browser.R;

public class TipMessage implements View.OnClickListener {
    
    /**
     * Receives the checkbox state at the moment the popup is dismissed, for example by the close
     * button, the back key or a later show call.
     */
    public  interface onCloseListener {
        public void onClose(boolean option);
    }
    
    private WindowManager mWindowManager;
    /**
     * Set by updateBox and read by adjustArrow: true when the tip is placed under the anchor
     * rather than above it.
     */
    private boolean mBelowButton = true;
    /**
     * False only when updateBox pushes the tip against the right screen edge.
     */
    private boolean mMiddleArrow = true;
    private View mBaseView;
    private Context mContext;
    private TipView mTipView;
    private PopupWindow mPopWindow;
    private onCloseListener mListener;
    private CheckBox mOption;
    /**
     * Content text held from a show call until prepare sets it as HTML.
     */
    private String mString;
    
    public TipMessage(Context inContext,
            onCloseListener listener) {
        super();
        mContext = inContext;
        mListener = listener;
        mWindowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        buildHintView();
    }
    
    private void buildHintView() {
        mTipView = new TipView(mContext);
        
        Button closeButton = (Button)mTipView.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        
        TextView titleView = (TextView)mTipView.findViewById(R.id.title);
        titleView.setText(Html.fromHtml(mContext.getString(R.string.browser_tip_title)));
        
        //close the box when the back key is pressed on the content
        TextView contentView = (TextView)mTipView.findViewById(R.id.content);
        // Returns true for every key event, so the content view consumes them all; only a back-key
        // press-down closes the tip.
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        close();
                    }
                }
                return true;
            }
        });
        
        mOption = (CheckBox)mTipView.findViewById(R.id.option);
    }
    
    /**
     * Runs on every layout of the tip view, so it relies on mBaseView and mPopWindow, which
     * prepare sets before the popup is shown.
     */
    protected void updateBox() {
        //adjust the width
        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int[] baseLoc = new int[2];
        int[] loc = new int[2];
        mBaseView.getLocationOnScreen(baseLoc);
        int width = mTipView.getWidth();
        int height = mTipView.getHeight();
        width = width > screenWidth ? screenWidth : width;
        
        // The tip is centred on the anchor's horizontal middle and first placed just above it.
        int middleBaseX = baseLoc[0] + mBaseView.getWidth() / 2;
        loc[0] = middleBaseX - width / 2;
        loc[1] = baseLoc[1] - height;
        
        // Goes below when the tip is taller than the space above the anchor; a height of 300 with
        // the anchor top at y 200 puts it below.
        mBelowButton = height > baseLoc[1] ? true : false;
        
        mMiddleArrow = true;
        // Clamps to the screen edges. With a screen 720 wide and a tip 400 wide, a middle at 100
        // gives x 0, and a middle at 650 (more than 520) gives x 320 with the right-hand arrow.
        if (middleBaseX < width / 2) {
            loc[0] = 0;
            mMiddleArrow = true;
        } else if (middleBaseX > screenWidth - width / 2) {
            loc[0] = screenWidth - width;
            mMiddleArrow = false;
        }

        if (mBelowButton) {
            loc[1] = baseLoc[1] + mBaseView.getHeight();
        }
        
        adjustArrow();

        mPopWindow.update(loc[0], loc[1], width, height);
    }
    
    private void prepare(View baseView) {
        // Dismissing an older popup fires its dismiss listener, which reports the checkbox state
        // before the reset below.
        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
        }
        // A view can have only one parent, so the tip view is detached from the previous popup's
        // container before a new PopupWindow takes it.
        ViewGroup parent = (ViewGroup) mTipView.getParent();
        if (parent != null) {
            parent.removeView(mTipView);
        }
        
        mBaseView = baseView;
        mOption.setChecked(false);
        mPopWindow = null;
        // The last argument makes the popup focusable, so it receives key events such as the back
        // key.
        mPopWindow = new PopupWindow(mTipView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,true);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                boolean optionChecked = mOption.isChecked();
                if (mListener != null) {
                    mListener.onClose(optionChecked);
                 }
            }
        });
        
        ColorDrawable background = new ColorDrawable(0);
        mPopWindow.setBackgroundDrawable(background);
        // Shown at 0,0 in the anchor parent's window; the real place is applied by updateBox once
        // the tip view lays out.
        mPopWindow.showAtLocation((View)mBaseView.getParent(), Gravity.NO_GRAVITY, 0, 0);
        
        // Set on each show, because the same tip view is reused with different text.
        TextView contentView = (TextView)mTipView.findViewById(R.id.content);
        contentView.setText(Html.fromHtml(mString));
    }
    
    public void show(View baseView) {
        mString = mContext.getString(R.string.browser_tip_content);
        prepare(baseView);
    }
    
    public void show(View baseView, int stringId) {
        mString = mContext.getString(stringId);
        prepare(baseView);
    }
    
    public void show(View baseView, String text) {
        mString = text;
        prepare(baseView);
    }
    
    /**
     * True only while the tip view is attached to a parent and visible through all its ancestors;
     * false before the first show.
     */
    public boolean isShowing() {
        boolean isShowing = false;
        if (mTipView != null) {
            if (mTipView.getParent() != null) {
                isShowing = mTipView.isShown();
            } else {
                isShowing = false;
            }
        }
        return isShowing;
    }
    
    /**
     * Above the anchor the middle-arrow background is used whatever mMiddleArrow holds; below it,
     * the arrow sits in the middle or at the right.
     */
    private void adjustArrow() {
        View mainView = mTipView.findViewById(R.id.tipsMainView);
        if (mBelowButton) {
            if (mMiddleArrow) {
                // below, arrow is middle
                mainView.setBackgroundResource(R.drawable.browser_tipbox2);
            } else {
                // below, arrow is right
                mainView.setBackgroundResource(R.drawable.browser_tipbox3);
            }
        } else {
            // above, arrow is middle
            mainView.setBackgroundResource(R.drawable.browser_tipbox1);
        }
    }
    
    /**
     * Dismissing runs the listener set in prepare, so each close path reports the checkbox state.
     */
    public void close() {
        mPopWindow.dismiss();
    }
    
    /**
     * Wraps the inflated tip layout so that each layout pass repositions the popup.
     */
    private class TipView extends FrameLayout {

        public TipView(Context context) {
            super(context);
            View view = View.inflate(mContext, R.layout.browser_tipbox, null);
            addView(view);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Called after super.onLayout, so getWidth and getHeight already hold the laid-out
            // size.
            updateBox();
        }
    }

    /**
     * Registered only on the close button.
     */
    @Override
    public void onClick(View v) {
        close();
    }
}
