/*
 * Tracks which file paths are selected, treating any non-empty selection as multi-choice mode and
 * telling one registered listener after each change. Toggling adds or removes a single path,
 * validSelection drops paths the database no longer finds, and the getter hands out a copy so
 * callers cannot alter the stored list.
 */
package com.nortetia.organizer;

import android.database.Cursor;

import com.nortetia.organizer.database.DatabaseHelper;

import java.util.ArrayList;

public class MultiChoice {
	
	private ArrayList<String> selectedItemList = new ArrayList<String>();
	
	private Listener mListener;
	
	public void registerListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Replaces the selection with a copy of the given list without notifying the listener; an
	 * equal list leaves the current one in place.
	 */
	public void stuffSelectedItemList(ArrayList<String> list) {
		if (!selectedItemList.equals(list)) {
			this.selectedItemList = new ArrayList<String>(list);
		}
	}
	
	public boolean isMultiChoice() {
		return !selectedItemList.isEmpty();
	}
	
	public boolean isChecked(String filePath) {
		return selectedItemList.contains(filePath);
	}
	
	public ArrayList<String> getSelectedItemList() {
		return new ArrayList<String>(selectedItemList);
	}
	
	public void onItemCheckedStateChanged(String filePath) {
		if (selectedItemList.contains(filePath)) {
			//already exist, user want to de-select this item
			selectedItemList.remove(filePath);
		} else {
			//not exist, user want to select this item
			selectedItemList.add(filePath);
		}
		
		selectedStateChange();
	}
	
	public void selectAll() {
		// Only notifies the listener; the selected list is left as it is.
		selectedStateChange();
	}
	
	public void deselectAll() {
		this.selectedItemList = new ArrayList<String>();
		selectedStateChange();
	}
	
	private void selectedStateChange() {
		if (mListener != null) {
			mListener.onSelectedStateChange();
		}
	}
	
	public void validSelection(DatabaseHelper dbHelper) {
		// Iterates a copy because removeInvalidSelection edits selectedItemList during the loop;
		// each path the database cannot find triggers its own notification.
		ArrayList<String> list = new ArrayList<String>(selectedItemList);
		for (String filePath : list) {
			Cursor cursor = dbHelper.findFile(filePath);
			if (!cursor.moveToFirst()) {
				//not exist
				removeInvalidSelection(filePath);
				selectedStateChange();
			}
			cursor.close();
		}
	}
	
	private void removeInvalidSelection(String filePath) {
		if (selectedItemList.contains(filePath)) {
			selectedItemList.remove(filePath);
		}
	}
	
	public interface Listener {
		public void onSelectedStateChange();
	}
}
