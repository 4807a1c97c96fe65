package com.galvalia.screenshare.premium.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

/**
 * A support Fragment that shows an ExpandableListView, as ExpandableListActivity does for an
 * activity. A subclass layout must hold an ExpandableListView with the id @android:id/list;
 * without one the fragment makes the list itself. Child clicks come to onChildClick, other item
 * clicks to onListItemClick.
 */
public class ExpandableListFragment extends Fragment implements ExpandableListView.OnChildClickListener {

    private ExpandableListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ExpandableListView list = new ExpandableListView(inflater.getContext());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureList();
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    public ExpandableListView getExpandableListView() {
        ensureList();
        return mList;
    }

    /**
     * Called for clicks on list items other than children (for instance header views).
     */
    public void onListItemClick(ExpandableListView l, View v, int position, long id) {
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }

    private void ensureList() {
        if (mList != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        View list = root.findViewById(android.R.id.list);
        if (!(list instanceof ExpandableListView)) {
            throw new RuntimeException("Content has view with id attribute 'android.R.id.list' "
                    + "that is not an ExpandableListView class");
        }
        mList = (ExpandableListView) list;
        mList.setOnChildClickListener(this);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ExpandableListView) parent, view, position, id);
            }
        });
    }
}
