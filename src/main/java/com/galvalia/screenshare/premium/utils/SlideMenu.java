/*
 * Builds a popup list menu that is shown against a base view. Callers add items with addMenuItem;
 * each item is stored in mMenuList as a map of icon, text, has-checkbox, checked and enabled
 * values, and the inner adapter renders that map row by row. popMenu records the base view and
 * shows the PopupWindow. The window is then sized from the measured list height, the visible
 * window frame, and whether the base view sits in the top or bottom half. An item click toggles
 * the row's checkbox, reports to the listener and closes the menu; a touch reaching the menu view
 * itself, or Menu or Back released on the list, also closes it.
 */
package com.galvalia.screenshare.premium.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvalia.screenshare.suite.browser.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlideMenu {
    private onMenuClickListener mListener;

    /**
     * These are the keys of each item map. initPopMenuView passes them to the adapter in this
     * order, and getView reads them by index (0 to 4), so the order must stay matched.
     */
    private final static String KEY_ICON_ID = "iconid"; //value type (Integer)
    private final static String KEY_STRING_ID = "stringid"; //value type (Integer)  
    private final static String KEY_HAS_CHECKBOX = "hascheckbox"; //value type (Boolean)    
    private final static String KEY_CHECKED = "checked"; //value type (Boolean)
    private final static String KEY_ENABLED = "enabled"; //value type (Boolean)     

    private Context mContext;
    private PopupWindow mMenuWindow;
    private View mMenuView;
    private View mBaseView;
    private ListView mMenuListView;
    private List<Map<String, Object>> mMenuList;
    private int mMenuWidth;
    private int mMenuHeight;
    /**
     * This is the list height, measured on the first show and reused after that; 0 means it has
     * not been measured yet.
     */
    private int mOriginalHeight = 0;

    private final static int MENUWIDTH = 218;  //dps
    private final static int MENUITEM_HEIGHT = 54;  //dps 

    /**
     * menuId is the row's icon resource id, because getItemId returns the KEY_ICON_ID value. For
     * an enabled row, needChecked is the inverse of the checkbox state shown before the click,
     * even when the checkbox is hidden; for a disabled row it is false.
     */
    public interface onMenuClickListener{
        // menuId is key value of each menu item, 
        // index is index of the item, needChecked tell the state of the menu item.
        void onClick(int menuId, int index, boolean needChecked);
    }

    /**
     * The menu view and its adapter are created here, so items can be added before the first
     * popMenu call.
     */
    public SlideMenu(Context inContext, onMenuClickListener listener){
        mContext = inContext;
        mListener = listener;
        mMenuList = new ArrayList<Map<String, Object>>();
        initPopMenuView();
    }

    /**
     * Inflates every row through the adapter, measures it with unspecified specs (0, 0), sums the
     * heights, and adds one divider between each pair of rows. Example: 3 rows of 54 px with a 1
     * px divider give 162 + 2 = 164.
     */
    private int getListViewHeight(ListView listView) {  
        // Get the adapter.  
        ListAdapter listAdapter = listView.getAdapter();  
        if (listAdapter != null ) {  
            int totalHeight = 0;  
            for (int i = 0; i < listAdapter.getCount(); i++) {  
                // Get a view item which contained in a list. 
                View listItem = listAdapter.getView(i, null, listView);  
                listItem.measure(0, 0);  
                // Accumule the heights of all items.
                totalHeight += listItem.getMeasuredHeight();  
            }  

            totalHeight += listView.getDividerHeight() * (listAdapter.getCount()-1);  
            return totalHeight;
        } else {  
            return 0;
        }  
    }  

    /**
     * Sets mMenuWidth and mMenuHeight. It needs mBaseView to be set and laid out, because it reads
     * the view's screen position and height.
     */
    private void calculateViewSize() {
        mMenuWidth = ApplicationUtils.dip2px(mContext, MENUWIDTH);
        if (mOriginalHeight == 0){
            mOriginalHeight = getListViewHeight(mMenuListView);
        }
        mMenuHeight = mOriginalHeight;

        //Get this window size
        Rect r = new Rect(); 
        View contentView = mBaseView.getRootView();
        contentView.getWindowVisibleDisplayFrame(r);
        int totalHeight = r.height(); 
        // The dip-based width is cut to the visible frame's width on narrow windows.
        if (mMenuWidth > r.width()){
            mMenuWidth = r.width();
        }

        // Get the base view position
        int [] basePos = new int[2];
        mBaseView.getLocationOnScreen(basePos);
        int baseHeight = mBaseView.getHeight();

        //limite height
        if (mMenuHeight > totalHeight){
            mMenuHeight = totalHeight;
        }

        // Decide whether under base view or above base view
        boolean isBelow = false;
        // The base view counts as upper when its top y is above half the frame height. The menu
        // then has the room below the view; otherwise it has the room above.
        if (basePos[1] < totalHeight/2){
            isBelow = true;
        }

        int tmpHeight;
        if (isBelow){
            // Example with frame height 1000 and base height 50: a base top of 100 is upper,
            // giving room 1000-100-50=850. A base top of 700 gives room 700-50=650.
            tmpHeight =  totalHeight - basePos[1] -baseHeight;
        } else {
            tmpHeight = basePos[1] - baseHeight;
        }
        // A list taller than the room is cut to the room. A list that fits gets 35 pixels added on
        // top.
        if (mMenuHeight > tmpHeight){
            mMenuHeight = tmpHeight;
        } else {
            mMenuHeight += 35;            
        }

        // The 135-dip floor is applied last, so it overrides the room limit and the frame limit.
        int minHeight = ApplicationUtils.dip2px(mContext, 135);

        if (minHeight > mMenuHeight){
            mMenuHeight = minHeight;
        }
    }

    /**
     * The popup is created once with a 200x150 placeholder size and focusable set, so it takes key
     * events. It is shown as a drop-down under mBaseView, then resized in place with update using
     * the computed size.
     */
    private void showMenu() {
        if (mMenuWindow == null ) {            
            mMenuWindow = new PopupWindow(mMenuView, 200, 150, true);
        }
        mMenuWindow.showAsDropDown(mBaseView);
        calculateViewSize();
        mMenuWindow.setHeight(mMenuHeight);
        mMenuWindow.setWidth(mMenuWidth);
        mMenuWindow.update(mMenuWidth, mMenuHeight);
    }

    private void initPopMenuView() {
        LayoutInflater mInf = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = mInf.inflate(R.layout.browser_slidemenu, null, false);
        //To disable click events to underlying views
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {   
                if (mMenuWindow != null && mMenuWindow.isShowing()) {
                    try{
                        closeMenu();
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    return true;
                }
                return false;
            }
        });

        mMenuListView = (ListView)mMenuView.findViewById(R.id.menulist);

        // Keys and view ids match by index: from[0..2] fill the icon, text and checkbox views.
        // from[3] and from[4] have no view of their own and are read directly in getView.
        menuAdapter adp1 = new menuAdapter(
                R.layout.browser_slidemenu_item,
                new String[]{KEY_ICON_ID,KEY_STRING_ID,KEY_HAS_CHECKBOX,KEY_CHECKED, KEY_ENABLED},
                new int[] { R.id.menu_icon,R.id.menu_content,R.id.menu_checkbox});
        // The adapter holds the same list object as mMenuList, so later additions appear once
        // notifyDataSetChanged runs.
        adp1.setData(mMenuList);

        mMenuListView.setAdapter(adp1);
        // This listener always returns true, so every key on the list is consumed. Only the
        // release of Menu or Back closes the menu.
        mMenuListView.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (mMenuWindow!= null &&
                        event.getAction() == KeyEvent.ACTION_UP 
                        && (keyCode == KeyEvent.KEYCODE_MENU
                        || keyCode == KeyEvent.KEYCODE_BACK)) {
                    closeMenu();
                }
                return true;
            }
        });

        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                if (Constants.DEBUG_ALL){
                    Log.e("menu", "click " + position);
                }

                boolean needChecked = false;
                // The layout always provides the checkbox, even when it is GONE. The toggle
                // therefore runs for every enabled row, but only the view changes; the item map
                // keeps its stored checked value.
                CheckBox cb = (CheckBox)(view.findViewById(R.id.menu_checkbox));
                if (cb != null){
                    // Update check box state
                    if (view.isEnabled()){
                        needChecked = cb.isChecked();
                        cb.setChecked(!needChecked);
                        needChecked = !needChecked;
                    }
                }
                if (mListener != null){
                    // Report click event
                    mListener.onClick((int)id, position, needChecked);
                }
                // The menu closes after every item click, whether or not the row has a checkbox.
                closeMenu();
            }
        });
    }

    public void popMenu(View baseView) {
        mBaseView = baseView;
        showMenu();
    }

    public boolean isShowing(){
        boolean isShow = false;
        if (mMenuWindow != null && mMenuWindow.isShowing()){
            isShow = true;
        }
        return isShow;
    }

    public void closeMenu(){
        if (mMenuWindow != null && mMenuWindow.isShowing()){
            mMenuWindow.dismiss();
        }
    }

    /**
     * A fresh row is inflated on every getView call and convertView is ignored, so no row carries
     * state over from another item.
     */
    private class menuAdapter extends BaseAdapter{
        private int mResource;
        private String[] mFrom;
        private int[] mTo;
        private LayoutInflater mInflater;
        private List<? extends Map<String,?>> mData;

        public menuAdapter(int resource, String[] from, int[] to){
            mTo = to;
            mFrom = from;
            mResource = resource;       
            mInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setData(List<? extends Map<String,?>> data){    
            mData = data;
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            // Because the id is the icon resource, two items with the same icon report the same
            // menuId to the listener.
            int ItemId = (Integer)(mData.get(position).get(mFrom[0]));
            return ItemId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            view = mInflater.inflate(mResource, parent, false);

            if (mData != null) {
                Map<String, Object> dataSet = (Map<String, Object>) mData.get(position);
                if (dataSet != null){
                    String[] from = mFrom;        
                    int[] to = mTo;

                    ImageView iv = (ImageView)view.findViewById(to[0]);
                    TextView it = (TextView)view.findViewById(to[1]);
                    CheckBox checkbox = (CheckBox)view.findViewById(to[2]);        

                    // Each key must hold a non-null value of the cast type, because unboxing a
                    // missing value throws NullPointerException. addMenuItem always sets all five
                    // keys.
                    iv.setImageResource((Integer)dataSet.get(from[0])); 
                    it.setText((Integer)dataSet.get(from[1]));
                    boolean hasCheckBox = (Boolean)dataSet.get(from[2]);
                    checkbox.setChecked((Boolean)dataSet.get(from[3]));
                    checkbox.setVisibility(hasCheckBox?View.VISIBLE:View.GONE);
                    view.setEnabled((Boolean)dataSet.get(from[4]));        	
                }
            }
            return view;
        }
    }

    /**
     * Every mutator ends here. Rebinding the list and calling notifyDataSetChanged makes the
     * ListView rebuild its rows to show the edit.
     */
    private void prepareList(){
        ((menuAdapter)mMenuListView.getAdapter()).setData(mMenuList);
        ((BaseAdapter)mMenuListView.getAdapter()).notifyDataSetChanged();      
    }

    /**
     * index must be between 0 and size-1, or List.get throws. The map is changed in place, so the
     * set call stores the same object.
     */
    public void setEnabled(int index, boolean enable){
        Map<String,Object> hashmap = mMenuList.get(index);                
        hashmap.remove(KEY_ENABLED);
        hashmap.put(KEY_ENABLED, enable);
        mMenuList.set(index, hashmap);
        prepareList();
    }

    /**
     * Besides setting the checked state, this overload also forces the item back to enabled.
     */
    public void updateItem(int index, boolean checked){
        Map<String,Object> hashmap = mMenuList.get(index);                
        hashmap.remove(KEY_CHECKED);
        hashmap.put(KEY_CHECKED, checked);
        hashmap.put(KEY_ENABLED, true);
        mMenuList.set(index, hashmap);
        prepareList();
    }

    /**
     * This overload replaces all five values of an existing item and re-enables it.
     */
    public void updateItem(int index, int iconRes, int strRes, boolean hasCheckBox, boolean checked){
        Map<String,Object> hashmap = mMenuList.get(index);                
        hashmap.put(KEY_ICON_ID, iconRes);
        hashmap.put(KEY_STRING_ID, strRes);
        hashmap.put(KEY_HAS_CHECKBOX, hasCheckBox);
        hashmap.put(KEY_CHECKED, checked);
        hashmap.put(KEY_ENABLED, true);
        mMenuList.set(index, hashmap);
        prepareList();
    }   

    public int  addMenuItem(int iconRes, int strRes, boolean hasCheckBox){
        return addMenuItem(iconRes,strRes, hasCheckBox,false, true);      
    }

    public int  addMenuItem(int iconRes, int strRes, boolean hasCheckBox, boolean checked) {
        return addMenuItem(iconRes,strRes, hasCheckBox,checked, true);   	
    }

    /**
     * The returned position is valid for setEnabled and updateItem, because items are only ever
     * appended and never removed.
     */
    public int addMenuItem(int iconRes, int strRes, boolean hasCheckBox, boolean checked, boolean enabled) {
        // Add menu to local data here
        Map<String,Object> hashmap = new HashMap<String,Object>();                
        hashmap.put(KEY_ICON_ID, iconRes);
        hashmap.put(KEY_STRING_ID, strRes);
        hashmap.put(KEY_HAS_CHECKBOX, hasCheckBox);
        hashmap.put(KEY_CHECKED, checked);                
        hashmap.put(KEY_ENABLED, enabled);

        mMenuList.add(hashmap);
        prepareList();
        return mMenuList.size()-1;
    }
}
