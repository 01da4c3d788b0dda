// Stand-in for the maker's local gallery: a grid of the pictures in the folder given as "path".
package com.wisesharksoftware.localgallery.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.wisesharksoftware.core.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageGridActivity extends Activity {
	private static final int THUMBNAIL_SIZE = 200;
	private final List<String> pictures = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File[] files = new File(getIntent().getStringExtra("path")).listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName().toLowerCase();
				if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif")) {
					pictures.add(file.getAbsolutePath());
				}
			}
		}
		Collections.sort(pictures);
		GridView grid = new GridView(this);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(THUMBNAIL_SIZE);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return pictures.size();
			}

			@Override
			public Object getItem(int position) {
				return pictures.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ImageGridActivity.this);
				view.setLayoutParams(new GridView.LayoutParams(THUMBNAIL_SIZE, THUMBNAIL_SIZE));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setImageBitmap(Utils.getThumbnailFromPath(pictures.get(position), THUMBNAIL_SIZE, THUMBNAIL_SIZE));
				return view;
			}
		});
		setContentView(grid);
	}
}
