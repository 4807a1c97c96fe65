/*
 * Shows every file from the opened file's directory in a swipeable pager, starting at the file
 * named in the launching intent, and keeps the remote peer informed of which photo is showing. On
 * a synced client each page reads a local cache copy, and the pager, the adapter and the received
 * or failed callbacks share one downloading flag so that at most one preload runs at a time. Each
 * time the current photo's cache file arrives or fails, or the mode or configuration changes,
 * notifyDataSetChanged is called; because getItemPosition answers POSITION_NONE, that rebuilds
 * every page from the current paths. On the server side the menu adds send and open actions for
 * the current photo, which wait behind a sync dialog when not yet synced.
 */
package com.nortetia.organizer;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.organizer.util.FileUtil;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewerActivity extends BaseOrganizerActivity 
{
    private final static String TAG = "PhotoViewerActivity";

    public static final String FILE_PATH = "file_path";
    public static final String KEY_IS_DOWNLOADING = "isDownloading";

    private boolean mFinished = false;

    private ViewPager viewpager;
    private MyPagerAdapter adapter;
    /**
     * Cleared in setPrimaryItem. While it is true, a pager entering the settling state rebuilds
     * its pages.
     */
    public static boolean isScaled = false;
    private List<String> list;
    private String filePath;
	/**
	 * Pixel width read once in onCreate; half of it becomes the gap between pages, so a 720 px
	 * screen gives a 360 px margin.
	 */
	private int screenWidth;

    /**
     * Written to the saved state under KEY_IS_DOWNLOADING. It is also checked in onDestroy to
     * decide whether a preload must be cancelled.
     */
    private boolean downloading;
    
    /**
     * Cache path of the current photo whose download last failed, compared against each page's
     * path in instantiateItem; empty or null means no failure is pending.
     */
    private String failedFilePath;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Set ahead of super.onCreate, and the activity then asks for sensor orientation itself.
    	overrideOrientaionRequest = true;
        super.onCreate(savedInstanceState);        
        
        setContentView(R.layout.organizer_photo_viewer);
        
        if(this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
        {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
                
        DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        // Only the width at creation is kept; it is not read again after a rotation.
        screenWidth = dMetrics.widthPixels;
        
        filePath = getIntent().getStringExtra(FILE_PATH);

        Log.d(TAG, "onCreate, filePath = " + filePath);

        if (TextUtils.isEmpty(filePath)) 
        {
            Log.e(TAG, "filePath is empty");
            finish();
        } 
        else 
        {
            // The listed directory is the parent of the opened file, so a file at /a/b/c.jpg pages
            // through /a/b.
            final String bucketName = new File(filePath).getParent();
            list = getFileListInBucket(bucketName);

            Log.d(TAG, "photo files list count = " + list.size());

            if (list.size() == 0) 
            {
                Log.e(TAG, "photo files list empty");
                finish();
            } 
            else 
            {
            	if(GeneralUtil.isServer(this))
            	{
            		// Tells the server's top UI node which file is showing; onPageScrolled keeps
            		// it current while the user swipes.
            		SyncManager.server().getUiHierarchy().top().setFilePath(filePath);
            	}

                // The saved downloading flag is not restored: the previous instance cancelled its
                // preload in onDestroy, so the checks below may start it again.
                
				adapter = new MyPagerAdapter();
                viewpager = (ViewPager) findViewById(R.id.viewpager);
                viewpager.setAdapter(adapter);
                viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
                {
                    @Override
                    public void onPageScrollStateChanged(int status) 
                    {
                        Log.i(TAG, String.format("onPageScrollStateChanged, current position = %d, status = %d", 
                        		viewpager.getCurrentItem(), status));                         

                        if (PhotoViewerActivity.isScaled) 
                        {
                        	if (status == ViewPager.SCROLL_STATE_SETTLING) 
                            {
                            	adapter.notifyDataSetChanged();
                            }
                        }
                        
                        // When idle, check whether the current fragment has already loaded the pic
                        if (status == ViewPager.SCROLL_STATE_IDLE)
                        {
                        	// Uses the pager's current item rather than a callback position, so
                        	// the check applies to the page that settled.
                        	final String filePathInDB = list.get(viewpager.getCurrentItem());
                        	if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE && GeneralUtil.isClient(PhotoViewerActivity.this)) 
                            {
                                String cacheFilePath = SyncManager.client().getCacheFilePath(filePathInDB);

                                // Pages are looked up by an Integer tag equal to their position; a
                                // null result means the current page is not attached.
                                ScaleImageViewLayout scaleImageViewLayout = (ScaleImageViewLayout) viewpager.findViewWithTag(viewpager.getCurrentItem());
                                if(scaleImageViewLayout != null)
                                {
	                                // A layout without the tagged scale view and with a valid
	                                // cache file means the file arrived after the page was built,
	                                // so every page is rebuilt to pick it up.
	                                ScaleImageView view = (ScaleImageView) scaleImageViewLayout.findViewWithTag("scale_image_view_tag");
	
	                                // Need to reload the pic into the imageview
	                                if(view == null && FileUtil.filePathValid(cacheFilePath))
	                                {
	                                	Log.d(TAG, String.format("Image View %s don't have image, should reload", scaleImageViewLayout.getTag()));
	                                	adapter.notifyDataSetChanged();
	                                }
                                }
                                else
                                {
                                	Log.e(TAG, "ScaleImageViewLayout is null, this should not be happend!");
                                }
                            }
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float arg1, int arg2) 
                    {
                        if (GeneralUtil.isServer(PhotoViewerActivity.this)) 
                        {
                            // position here is the leftmost page being scrolled, so mid-swipe the
                            // server may briefly record the previous photo.
                            SyncManager.server().getUiHierarchy().top().setFilePath(list.get(position));
                        }
                        
                        ScaleImageViewLayout scaleImageViewLayout = (ScaleImageViewLayout) viewpager.findViewWithTag(viewpager.getCurrentItem());
                        if(scaleImageViewLayout != null)
                        {
	                        // restore the scale of the current item
	                        ScaleImageView view = (ScaleImageView) scaleImageViewLayout.findViewWithTag("scale_image_view_tag");
	                        if (view != null) 
	                        {
	                            // Resets the current page's zoom to 1 on every scroll callback, so
	                            // a zoomed photo returns to normal size as soon as a swipe starts.
	                            view.setScale(1f, 5);
	                        } 
                        }
                    }

                    @Override
                    public void onPageSelected(int position) 
                    {
                        Log.d(TAG, String.format("onPageSelected: position = %d", position));
                        // The title and menu follow the selected page, so the menu is rebuilt for
                        // the new file.
                        setActivityTitleName(new File(list.get(position)).getName());
                        supportInvalidateOptionsMenu();
                        
                        if (GeneralUtil.isClient(PhotoViewerActivity.this)) 
                        {
                            SyncManager.client().sendRemoteCtlPhotoInfo(list.get(position));
                        }    
                        
                        // on client side, will preload photo files
                        if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE && GeneralUtil.isClient(PhotoViewerActivity.this)) 
                        {
                        	final String filePathInDB = list.get(viewpager.getCurrentItem());
                            String cacheFilePath = SyncManager.client().getCacheFilePath(filePathInDB);
                            
                            // If another preload is still running, this page is skipped here;
                            // onReceivedPhotoFile or onReceivedPhotoFileFailed starts it once the
                            // running one ends.
                            if (!FileUtil.filePathValid(cacheFilePath) && !downloading)
                            {
                                SyncManager.client().preloadFileFromRemote(filePathInDB);                                
                                // downloading allows at most one preload at a time. It is cleared
                                // by the received and failed callbacks and on recreation, so
                                // every preload start must check it and then set
                                // it.
                                downloading = true;
                            }
                        }                        
                    }
                });

                if (list.size() > 0) 
                {
                    // Jumps to the opened file's own index, so the pager starts on it rather than
                    // on the first file in the directory.
                    viewpager.setCurrentItem(list.indexOf(filePath));
                    if (GeneralUtil.isClient(PhotoViewerActivity.this)) 
                    {
                        SyncManager.client().sendRemoteCtlPhotoInfo(filePath);
                    }
                    
                    setActivityTitleName(new File(filePath).getName());
                    this.supportInvalidateOptionsMenu();
                }
                
                // on client side, check whether the file to be displayed is loaded. if not, start to load it
                if (GeneralUtil.isClient(PhotoViewerActivity.this) && SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE)
                {
                	String cacheFilePath = SyncManager.client().getCacheFilePath(filePath);

                    // Same single-preload rule as in onPageSelected, applied to the file the
                    // activity was opened with.
                    if (!FileUtil.filePathValid(cacheFilePath) && !downloading) 
                    {
                    	SyncManager.client().preloadFileFromRemote(filePath);                                
                        downloading = true;
                    }
                }
            }
        }          
    }    
    
    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {
		// adapter is null when onCreate finished early, hence the check; rebuilding the pages lets
		// each layout be created again under the new configuration.
		if(adapter != null)
			adapter.notifyDataSetChanged();
		super.onConfigurationChanged(newConfig) ;
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(KEY_IS_DOWNLOADING, this.downloading);
        super.onSaveInstanceState(outState);
    }

    private  class MyPagerAdapter extends PagerAdapter
    {        
        @Override
        public int getCount() 
        {
            // The list is built once in onCreate and never changed, so the page count is fixed for
            // the activity's life.
            return list.size();
        }
        
        @Override
        public synchronized Object instantiateItem(ViewGroup collection, int position) 
        {
            ScaleImageViewLayout scaleImageViewLayout = null;
            
            try
            {
	            Log.i(TAG, "instantiateItem  position = " + position);
	            
	            String filePath;
	            String filePathInDB = list.get(position);
	            // Both the synced and the cache modes on a client read the cache copy; the server
	            // and every other mode read the original path straight from the list.
	            if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE && GeneralUtil.isClient(PhotoViewerActivity.this)) 
	            {
	                filePath = SyncManager.client().getCacheFilePath(filePathInDB);
	            } 
	            else if(SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE && GeneralUtil.isClient(PhotoViewerActivity.this)) 
	            {
	                filePath = SyncManager.client().getCacheFilePath(filePathInDB);
	            } 
	            else 
	            {
	                // otherwise, use the original path
	                filePath = filePathInDB;
	            }
	            
	            boolean receivedPhotoFileFailed = false;
	            // Matched against the cache path, which is why onReceivedPhotoFileFailed stores
	            // the cache form. The mark is then cleared whether or not it matched, so only the
	            // first page built after a failure can see it.
	            if(filePath.equals(failedFilePath))
	            {
	            	receivedPhotoFileFailed = true;
	            }
	            failedFilePath = "";
	            
	            scaleImageViewLayout = new ScaleImageViewLayout(PhotoViewerActivity.this, filePath, position, receivedPhotoFileFailed);
	            scaleImageViewLayout.setPadding(0, 0, 0, 0);
	            scaleImageViewLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	            
	            ((ViewPager) collection).setPageMargin(screenWidth/2);
	            ((ViewPager) collection).addView(scaleImageViewLayout,0);
            }
            catch(Exception ex)
            {
            	ex.printStackTrace(System.err);
            }
            // The layout itself is the page key, which isViewFromObject relies on; after an
            // exception null is returned and nothing was added.
            return scaleImageViewLayout;
        }
        
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) 
        {
           	Log.i(TAG, "destroyItem  position = " + position);
           	((ViewPager) collection).removeView((View) view);            
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) 
        {
            return view == ((View) object);
        }
        
        @Override
        public void setPrimaryItem(View container, int position, Object object) 
        {
            isScaled = false;

            if (position >= list.size()) 
            {
            }
        }
        
        @Override
        public int getItemPosition(Object object)
        {
        	// Answering POSITION_NONE makes each notifyDataSetChanged destroy and re-instantiate
        	// all live pages, which is how a newly cached image gets shown.
        	return POSITION_NONE;
        }
    }
    
    public void setLastPage() 
    {
        int cur = viewpager.getCurrentItem();
        // Moves one page back only when one exists; pages are rebuilt first so the target shows
        // fresh content.
        if (cur - 1 >= 0) 
        {
        	adapter.notifyDataSetChanged();
        	viewpager.setCurrentItem(cur - 1);            
        }
    }
    
    public void setNextPage() 
    {
        int cur = viewpager.getCurrentItem();
        // With three photos and the pager on index 2, 3 < 3 fails and nothing happens.
        if (cur + 1 < list.size())
        {
        	adapter.notifyDataSetChanged();
            viewpager.setCurrentItem(cur + 1);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        Log.d(TAG, "onCreateOptionsMenu");
        
        createOptionsMenuForContent(menu);

        MenuItem mi;
        // Refresh and search are hidden because the list is fixed for this screen.
        if((mi = menu.findItem(R.id.organizer_menu_refresh)) != null)
        {
           	mi.setVisible(false);
        }
        if((mi = menu.findItem(R.id.organizer_menu_search)) != null)
        {
           	mi.setVisible(false);
        }
        
        // Only the server shows the two remote actions; the client never makes them visible here.
        if(GeneralUtil.isServer(this))
        {
            if((mi = menu.findItem(R.id.selection_menu_send_to_remote_device)) != null)
            {
               	mi.setVisible(true);
            }
            if((mi = menu.findItem(R.id.selection_menu_open_to_remote_device)) != null)
            {
               	mi.setVisible(true);
            }
        }

        return super.onCreateOptionsMenu(menu);
     }

    @Override
    public void onSendToRemoteDevice(MenuItem item) 
    {
        if (GeneralUtil.isServer(this)) 
        {
            String currentFilePath = list.get(viewpager.getCurrentItem());
            List<String> list = new ArrayList<String>();
            list.add(currentFilePath);
            // Without a synced peer the request is stored as a pending operation with code 2 and
            // the one-photo list, and the sync dialog is raised instead of sending.
            if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE) 
            {
                pendingOperation = new PendingOperation();
                pendingOperation.operation = 2;
                pendingOperation.list = list;

                triggerRequireSyncDialog(true);
            } 
            else 
            {
                // trigger sending files
                if(list.size() > 0)
                {
                    // Sends only the current photo; the open variant below differs in its second
                    // argument and its pending code 1.
                    sendFileToClient(list, false, true, FileExtraInfo.FILE_TYPE_PHOTO);
                }
            }
        }
    }
    
    @Override
    public void onOpenInRemoteDevice(MenuItem item) 
    {
        if (GeneralUtil.isServer(this)) 
        {
            String currentFilePath = list.get(viewpager.getCurrentItem());
            List<String> list = new ArrayList<String>();
            list.add(currentFilePath);
            if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE) 
            {
                pendingOperation = new PendingOperation();
                pendingOperation.operation = 1;
                pendingOperation.list = list;

                triggerRequireSyncDialog(true);
            } 
            else 
            {
                // trigger sending files
                if(list.size() > 0)
                {
                    sendFileToClient(list, true, true, FileExtraInfo.FILE_TYPE_PHOTO);
                }
            }
        }
    } 
    
    protected void onReceivedPhotoFile(Message msg)
    {
        // Cleared first so the else branch can start the next preload at once.
        downloading = false;
        final String receivedFilePath = msg.getData().getString("original_file");
        // Compared by original path, as the message carries original_file and not the cache path.
        final String currentFilePath = list.get(viewpager.getCurrentItem());

        Log.d(TAG, "#####receivedFilePath = " + receivedFilePath);
        Log.d(TAG, "#####currentFilePath = " + currentFilePath);

        // update photo file
        if (receivedFilePath.equals(currentFilePath)) 
        {            
            Log.d(TAG, "notifyDataSetChanged 2");
            adapter.notifyDataSetChanged();
        } 
        // otherwise, preload the current photo file
        else 
        {
            final String cacheFilePath = SyncManager.client().getCacheFilePath(currentFilePath);

            // If the user swiped from A to B while A was loading, B was skipped in onPageSelected;
            // when A arrives it no longer matches B, so B is preloaded now.
            if (!FileUtil.filePathValid(cacheFilePath) && !downloading)
            {
            	SyncManager.client().preloadFileFromRemote(currentFilePath);                
                downloading = true;
            }
        }        
    } 
    
    protected void onReceivedPhotoFileFailed(Message msg)
    {
        downloading = false;
        final String curFailedFilePath = msg.getData().getString("original_file");
        final String currentFilePath = list.get(viewpager.getCurrentItem());
        
        if(curFailedFilePath.equals(currentFilePath))
        {
        	// Stored as a cache path so the page rebuilt just after this can show its failed
        	// state.
        	failedFilePath = SyncManager.client().getCacheFilePath(curFailedFilePath);        	
        	adapter.notifyDataSetChanged();
        }
        else
        {
        	final String cacheFilePath = SyncManager.client().getCacheFilePath(currentFilePath);

            // Like the received case, a failure for a photo no longer on screen hands the single
            // preload slot to the current one.
            if (!FileUtil.filePathValid(cacheFilePath) && !downloading)
            {
            	SyncManager.client().preloadFileFromRemote(currentFilePath);
                
                downloading = true;
            }
        }        
    } 
 
    @Override
    protected void onReceivedFile(Message msg) 
    {
    	// The send reason is read before delegating; when it equals SEND_FILE_OPEN the viewer
    	// closes once the base class has handled the file.
    	boolean close = msg.getData().getInt("send_reason") == FileExtraInfo.SEND_FILE_OPEN;
    	super.onReceivedFile(msg);
    	if(close)
    	{
    		finish();
    	}
    }
    
    @Override
    protected void loadData(LoadDataReason reason)
    {
    	// do NOT need to reload
    }
        
    @Override
    protected void onDestroy() 
    {
        // Only a preload this activity marked as running is cancelled.
        if (downloading)
        {        	
        	SyncManager.client().cancelPreloadFile();
        }
        
        super.onDestroy();        
    } 
    
    private void onNextPhoto(final String filePath) 
    {
    	try
    	{
	        // The pager moves to the named photo's index with a smooth scroll.
	        int next = list.indexOf(filePath);
	        Log.i(TAG, "onNextPhoto, next = " + next);
	        
	        viewpager.setCurrentItem(next, true);
	
	        // Brings the task to the front when this viewer is not the foreground activity; any
	        // exception along the way is only printed.
	        if(!isRunningInForeground("com.nortetia.organizer.PhotoViewerActivity"))
	        {
	            Log.i(TAG, "onNextPhoto, bring to foreground");
	            this.moveTaskToFront();
	        }
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace(System.err);
    	}
    }
 
    @Override
    public boolean handleMessage(Message msg) 
    {
        switch (msg.what) 
        {
            // Codes 1111, 1112 and 1501 are handled here and answer true; any other code goes to
            // the base class, whose result is returned.
            case 1111: 
            {
                onReceivedPhotoFile(msg);
            } break;
            
            case 1112: 
            {
                onReceivedPhotoFileFailed(msg);
            } break;
            
            case 1501:
            {
                onNextPhoto((String)msg.obj);
            } break;
            
            default:
            {
                return super.handleMessage(msg);
            }
        }
        
        return true;
    }
    
    @Override
	protected void onAppConnectionLost()
	{
		super.onAppConnectionLost();
		
		// Runs after the base handling so each rebuilt page reads the mode again and picks its
		// path anew.
		adapter.notifyDataSetChanged();
	}
}
