/*
 * Supplies the file and folder icons used by the shared file explorer screen.
 */
package com.cyratia.clock_widget;

import com.cyratia.share.activity.FileExplorerActivity;

public class ExplorerActivity extends FileExplorerActivity {

	@Override
	protected int getFileImageRes() {
		return R.drawable.file48;
	}

	@Override
	protected int getFolderImageRes() {
		return R.drawable.folder48;
	}


}
