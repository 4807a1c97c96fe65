package com.nortetia.screensharesuite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetia.screensharesuite.R;

import java.util.ArrayList;

/**
 * Grid of icons with names (the launcher's apps, the organizer's categories). Cell i shows
 * imageIds[i] over names[i]. The lists are kept, not copied: a caller that adds to them calls
 * notifyDataSetChanged, one that builds new lists calls changeSource.
 */
public class BasicGridAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<Integer> imageIds;
	private ArrayList<String> names;

	public BasicGridAdapter(Context context, ArrayList<Integer> imageIds, ArrayList<String> names)
	{
		this.context = context;
		this.imageIds = imageIds;
		this.names = names;
	}

	public void changeSource(ArrayList<Integer> imageIds, ArrayList<String> names)
	{
		this.imageIds = imageIds;
		this.names = names;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return names.size();
	}

	@Override
	public Object getItem(int position)
	{
		return names.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.organizer_photo_collection_cell, parent, false);
		}

		ImageView imageView = (ImageView) convertView.findViewById(R.id.item_image);
		TextView textView = (TextView) convertView.findViewById(R.id.item_text);
		imageView.setImageResource(imageIds.get(position));
		textView.setText(names.get(position));

		return convertView;
	}
}
