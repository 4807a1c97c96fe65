/*
 * Shows every open browser tab as a grid of scaled snapshots and lets the user switch to a tab or
 * close it. onCreate takes the ordered web view list from MainActivity.INSTANCE, draws one bitmap
 * per view in createAllViewsBitmap, sizes the grid in layoutAllItems and then binds ImageAdapter.
 * mWebViews and mAllViewsBitmap are parallel lists matched by index, and the adapter, the close
 * button and the refresh receiver all read or change both of them. A broadcast carrying a tab
 * index redraws that one snapshot in place, and onDestroy releases every bitmap still in the list.
 */
package com.galvalia.screenshare.premium.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *         All open tabs will display as Grid View 
 *         
 */
public class GridWebViews extends Activity {

    /**
     * Broadcast action that asks for one snapshot to be redrawn; the tab position travels in the
     * int extra "index".
     */
    public static final String ACTION_REFRESH_WEBVIEW = "com.galvalia.browser.refreshwebview";
    private static final String TAG = "GridWebViews";
    private static final boolean DEBUG = Constants.DEBUG_ALL;

    
    private ImageAdapter adapter; 
    /**
     * Tabs in the order MainActivity reports them; position i here matches position i in
     * mAllViewsBitmap and in the grid.
     */
    private List<SpdWebView> mWebViews;
    /** All WebViews bitmap (WebViews' snapshot ) */
    private List<Bitmap> mAllViewsBitmap = new ArrayList<Bitmap>();
    
    private GridView gridView;
    private LayoutInflater mInflater;    
    /** Grid Item's width */
    private int mGridWidth;
    /**
     * Raw display size, read once in onCreate; used for grid column widths and for the scale in
     * the refresh receiver.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Display metrics captured in onCreate and not read again, so isBigScreen and the snapshot
     * scale keep the values from creation.
     */
    DisplayMetrics mMetrics;
    


	/**
	 * Check if this device is big-screen. We always call it "small-screen" if the
	 * screen size less than 480 
	 */
	private boolean isBigScreen(){

		// Uses the shorter side so the answer does not change with orientation: a 720x1280 display
		// gives 720, which is over 480 and counts as big, while 480x800 gives exactly 480 and
		// counts as small.
		int widther = (mMetrics.widthPixels < mMetrics.heightPixels) ? mMetrics.widthPixels : mMetrics.heightPixels;
	    if(widther > 480){
	    	return true;
	    }
	    return false;
	}
   
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_tabs_view);
        setTitle(R.string.browser_all_tabs_title);
        
        mMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = wm.getDefaultDisplay().getWidth();
        mScreenHeight = wm.getDefaultDisplay().getHeight();
        wm.getDefaultDisplay().getMetrics(mMetrics);
        
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Without a live MainActivity there are no tabs to show, so the main screen is started and
        // this one closes; the receiver below is still registered on both paths, and onDestroy
        // unregisters it.
        if(MainActivity.INSTANCE == null){
        	startActivity(new Intent(this, MainActivity.class));
        	finish();
        } else {
            mWebViews = MainActivity.INSTANCE.getAllWebViewsWithOrder();
            this.isBigScreen();
            // Snapshots are built before layoutAllItems runs, because the small landscape layout
            // sets one column per bitmap.
            createAllViewsBitmap();
            gridView = (GridView) findViewById(R.id.myGrid);
            layoutAllItems();
            adapter = new ImageAdapter(this);
            gridView.setAdapter(adapter);
        }
        registerReceiver(mWebViewProgressReceiver, new IntentFilter(ACTION_REFRESH_WEBVIEW));
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Scrolls the grid to the current tab each time the screen comes back; gridView is only
        // assigned when MainActivity existed in onCreate.
        if(MainActivity.INSTANCE != null){
            gridView.setSelection(mWebViews.indexOf(MainActivity.INSTANCE.getCurrentWebView()));
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Unregistering is wrapped so that an exception from it cannot stop the bitmap cleanup
        // that follows.
        try{
            unregisterReceiver(mWebViewProgressReceiver);
        }catch (Exception e) {
            // ignore ...
        }
        
        for(Bitmap bitmap : mAllViewsBitmap){
            ApplicationUtils.releaseBitmap(bitmap);
        }
        mAllViewsBitmap.clear();
    }



 @Override
public void onLowMemory() {
     super.onLowMemory();
    // Tells the user, then closes the grid so that onDestroy frees the snapshot bitmaps.
    Toast.makeText(getApplicationContext(),
            R.string.browser_system_low_memory,
            Toast.LENGTH_LONG).show();

    finish();
}

/**
 * Fills mAllViewsBitmap with one snapshot per web view, reusing existing bitmaps where it can.
 * mGridWidth is the thumbnail width: on a big 720-pixel-wide portrait screen it is 720/3 = 240, so
 * each bitmap is 240x160 and the view is drawn at 240/720, a third of its size; a small landscape
 * screen 800 pixels wide gives 800*6/10 = 480.
 */
private void createAllViewsBitmap(){

     int orientation = getResources().getConfiguration().orientation;
     if(orientation == Configuration.ORIENTATION_LANDSCAPE){
         if(!isBigScreen()){
             mGridWidth = mMetrics.widthPixels * 6 / 10;
         }else{
             mGridWidth = mMetrics.widthPixels / 4;
         }
     }else{
         if(!isBigScreen()){
             mGridWidth = mMetrics.widthPixels * 2 / 3;
         }else{
             mGridWidth = mMetrics.widthPixels / 3;
         }
     }
    
    // Trims snapshots at positions past the web view count and releases each bitmap it takes out.
    for (int index = mWebViews.size() ; index < mAllViewsBitmap.size(); ++index) {
        Bitmap bitmap = mAllViewsBitmap.remove(index);
        ApplicationUtils.releaseBitmap(bitmap);
    }
        
    // Existing bitmaps are redrawn in place at the current scale rather than reallocated.
    for (int i = 0 ; i < mAllViewsBitmap.size(); ++i) {
        
        Bitmap bitmap = mAllViewsBitmap.get(i);
        SpdWebView view = mWebViews.get(i);

        if(bitmap != null && view != null){
        	
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(1.0f * mGridWidth / mMetrics.widthPixels,
     			   1.0f * mGridWidth / mMetrics.widthPixels);
            view.draw(canvas);
        }
    }
    
    // use launcher icon as default snapshot
    InputStream in = getResources().openRawResource(R.drawable.browser_ic_launcher);

    // Creates bitmaps only for web views that have none yet; RGB_565 uses two bytes per pixel with
    // no alpha, and the height is two thirds of the width.
    for (int index = mAllViewsBitmap.size() ; index < mWebViews.size(); ++index) {
        
        Bitmap bitmap = Bitmap.createBitmap(mGridWidth, 2 * mGridWidth / 3, Bitmap.Config.RGB_565);
        // The icon is decoded as a mutable RGB_565 copy, and the stream is rewound so a later
        // fallback in this loop can decode it again.
        if(bitmap == null){
            bitmap = BitmapFactory.decodeStream(in).copy(Bitmap.Config.RGB_565, true);
            try {
                in.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            SpdWebView view = mWebViews.get(index);
            if(view != null){
                Canvas canvas = new Canvas(bitmap);
                canvas.scale(1.0f * mGridWidth / mMetrics.widthPixels,
        			   1.0f * mGridWidth / mMetrics.widthPixels);
                view.draw(canvas);
            }
        }
        
        // Only non-null bitmaps are appended, so this list can end up shorter than mWebViews;
        // getView shows a placeholder for those positions.
        if(bitmap != null){
            mAllViewsBitmap.add(bitmap);
        }
    }
    try {
        in.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Lays the grid out again after a configuration change handled by this activity; the snapshots
    // keep the size they were drawn at.
    layoutAllItems();
}

/**
 * Sets column count, column width and grid size from orientation and screen class, and updates
 * mGridWidth with the same rules as createAllViewsBitmap. Small landscape puts every snapshot in
 * one row of full-screen-width columns, so three tabs on an 800-pixel-wide screen make the grid
 * 2400 pixels wide. Big landscape uses three columns, each a third of the screen width. Big
 * portrait leaves the grid as it was.
 */
private void layoutAllItems(){
     int orientation = getResources().getConfiguration().orientation;
     
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        if(!isBigScreen()){
            mGridWidth = mMetrics.widthPixels * 6 / 10;
            int H = this.mAllViewsBitmap.size() * mScreenWidth;
            gridView.setColumnWidth(mScreenWidth);
            gridView.setNumColumns(mAllViewsBitmap.size());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(H, mScreenHeight);
            layoutParams.gravity = Gravity.CENTER;
            gridView.setLayoutParams(layoutParams);
            gridView.setStretchMode(GridView.NO_STRETCH);
            gridView.setGravity(Gravity.CENTER);
            
        }else{
            mGridWidth = mMetrics.widthPixels / 4;
            int W = mScreenWidth;
            gridView.setColumnWidth(W / 3);
            gridView.setNumColumns(3);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(W, mScreenHeight);
            layoutParams.gravity = Gravity.CENTER;
            gridView.setLayoutParams(layoutParams);
            gridView.setStretchMode(GridView.NO_STRETCH);
            gridView.setGravity(Gravity.CENTER);
        }
    
    } else {
        if(!isBigScreen()){
            mGridWidth = 2 * mMetrics.widthPixels / 3;
            gridView.setNumColumns(1);
            gridView.setColumnWidth(mScreenWidth);
        }
    }
    // Keeps the current tab in view after every relayout.
    gridView.setSelection(mWebViews.indexOf(MainActivity.INSTANCE.getCurrentWebView()));
}

/**
 * Redraws one snapshot when a refresh broadcast arrives. The index is checked against both lists,
 * so a missing extra (-1) or a tab without a bitmap is ignored.
 */
private final BroadcastReceiver mWebViewProgressReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ACTION_REFRESH_WEBVIEW.equals(action)) {
            int index = intent.getIntExtra("index", -1);
            if(index >= 0 && index < mWebViews.size() && index < mAllViewsBitmap.size()){
            
                SpdWebView wv = mWebViews.get(index);
                Bitmap bitmap = mAllViewsBitmap.get(index);
                if(wv != null && bitmap != null){
                    Canvas canvas = new Canvas(bitmap);
                    canvas.scale(1.0f * mGridWidth / mScreenWidth,
                            1.0f * mGridWidth / mScreenWidth);
                    wv.draw(canvas);
                    
                    // Rebinds the grid so the ImageView shows the redrawn pixels.
                    adapter.notifyDataSetChanged();
                }
            }
        } 
    }
};

/**
 * Binds one grid cell per web view; the cell count follows mWebViews, and the image comes from
 * mAllViewsBitmap at the same position.
 */
private class ImageAdapter extends BaseAdapter {

    ImageAdapter(Context c) {
    }

    public int getCount() {
        return mWebViews.size();
    }
    
    public Object getItem(int position) {
        // Out-of-range positions give null, and getView and the click handlers check for it before
        // using the view.
        return (position >=0 && position < mWebViews.size()) ?  mWebViews.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds each cell from browser_tab, with a title, a snapshot image and a close button whose
     * click handlers are bound to this position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        RelativeLayout convertView2;
        RelativeLayout view;
        if (convertView == null) { 
            convertView2 = (RelativeLayout) mInflater.inflate(R.layout.browser_tab, parent, false);
        } else
        convertView2 = (RelativeLayout) convertView;
        
        view = (RelativeLayout)mInflater.inflate(R.layout.browser_tab, parent, false);

        TextView titleView = (TextView) view.findViewById(R.id.ItemTitleText);
        SpdWebView webview = ((SpdWebView)getItem(position));
        if (webview != null) {
            String title = webview.getTitle();
            // Untitled pages show their URL instead.
            if(title == null){
                title = ((SpdWebView)getItem(position)).getUrl();
            }
            titleView.setText(title);
        }

        ImageView imageview = (ImageView) view.findViewById(R.id.ItemImage);
        ImageView closeBtn = (ImageView) view.findViewById(R.id.closeBtn);
        
        imageview.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                SpdWebView wv = (SpdWebView) getItem(position);
                if(wv != null){
                    if (DEBUG) Log.e(TAG, "go to " + position + "\title ="+ wv.getTitle() + "\nurl = " + wv.getUrl());
                    // Switches MainActivity to the chosen tab and closes the grid.
                    MainActivity.INSTANCE.flipToTab(wv);
                    finish();
                }
            }
        });
        
        closeBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                if(position >= 0 && position < mWebViews.size()){
                    SpdWebView wv = (SpdWebView) getItem(position);
                    if(wv != null){
                        // When removeTab succeeds, the bitmap and the web view at this position
                        // are dropped together so the lists stay aligned. The grid is then laid
                        // out again, because the small landscape column count depends on the
                        // bitmap count.
                        if(MainActivity.INSTANCE.removeTab(wv)){
                            if(position < mAllViewsBitmap.size() && position >= 0){
                                 mAllViewsBitmap.remove(position);
                            }
                            
                            mWebViews.remove(wv);
                            layoutAllItems();
                            adapter.notifyDataSetChanged();
                        }else{
                            // When removeTab reports false, a fresh tab is added first, the
                            // removal is tried again and the grid closes.
                            MainActivity.INSTANCE.addTab(true);
                            MainActivity.INSTANCE.removeTab(wv);
                            finish();
                        }
                    }
                }
            }
        });

        // Positions with no snapshot show the low-memory placeholder image.
        if(position >= 0 && position < mAllViewsBitmap.size()){
            imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageview.setImageBitmap(mAllViewsBitmap.get(position));
        }else{
            imageview.setImageResource(R.drawable.browser_lowmemory_empty_image);
        }

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)titleView.getLayoutParams();
         int orientation = getResources().getConfiguration().orientation;
        
        // Sets the title's top margin in raw pixels: 25 or 50 in landscape and 30 or 60 in
        // portrait, with the larger value on big screens.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            if (!isBigScreen()) {
                param.topMargin = 25;
            } else {
                    param.topMargin = 50;
                }
        } else {
            if (!isBigScreen()) {
                param.topMargin = 30;
            } else {
                  param.topMargin = 60;
            }
        }

          return view;
        
    }
}
}
