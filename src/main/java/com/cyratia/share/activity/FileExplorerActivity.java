package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.share.compat.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists folders and files, starting at extra file_path; ".." goes up, a folder opens,
 * a file returns RESULT_OK with extra file_path. Subclasses supply the icons.
 */
public abstract class FileExplorerActivity extends Activity {

	private File folder;
	private List<File> entries = new ArrayList<File>();
	private ArrayAdapter<File> adapter;
	private TextView path_view;

	protected abstract int getFileImageRes();

	protected abstract int getFolderImageRes();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		path_view = new TextView(this);
		path_view.setTextSize(16);
		path_view.setTypeface(Typeface.DEFAULT_BOLD);
		path_view.setTextColor(0xffffffff);
		path_view.setPadding(20, 20, 20, 20);
		layout.addView(path_view);

		// Resource 0 is never inflated because getView builds every row; convertView is ignored,
		// so rows are not recycled.
		adapter = new ArrayAdapter<File>(this, 0, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reads entries, the same list the adapter holds, so open() shows after
				// notifyDataSetChanged.
				return row(entries.get(position));
			}
		};

		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = entries.get(position);
				// The ".." entry is a folder too, so clicking it opens the parent.
				if (file.isDirectory()) {
					open(file);
				} else {
					Intent data = new Intent();
					data.putExtra("file_path", file.getPath());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		layout.addView(list);

		setContentView(layout);
		adjustLayout(layout, 0xff333333);
		layout.setBackgroundColor(0xff333333);

		// Extra file_path must be set; new File(null) throws NullPointerException.
		open(new File(getIntent().getStringExtra("file_path")));
	}

	// lists ".." (the parent), then folders, then files
	private void open(File dir) {
		folder = dir;
		path_view.setText(dir.getPath());
		entries.clear();

		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable path or a non-folder; it is then shown empty,
		// with only "..".
		if (files == null)
			files = new File[0];
		Arrays.sort(files);

		// A root has no parent and so no "..".
		if (dir.getParentFile() != null)
			entries.add(dir.getParentFile());
		for (File f : files)
			if (f.isDirectory())
				entries.add(f);
		for (File f : files)
			if (! f.isDirectory())
				entries.add(f);

		adapter.notifyDataSetChanged();
	}

	private View row(File file) {
		LinearLayout row = new LinearLayout(this);
		row.setPadding(10, 10, 10, 10);
		row.setGravity(Gravity.CENTER_VERTICAL);

		ImageView icon = new ImageView(this);
		icon.setImageResource(file.isDirectory() ? getFolderImageRes() : getFileImageRes());
		row.addView(icon);

		TextView name = new TextView(this);
		// Compared with the current folder's parent so only that entry is named "..".
		name.setText(file.equals(folder.getParentFile()) ? ".." : file.getName());
		name.setTextSize(18);
		name.setTextColor(0xffffffff);
		name.setPadding(20, 0, 0, 0);
		row.addView(name);

		return row;
	}
}
