/*
 * A dialog that browses directories under rootPath in a DirectoryView and reports the chosen
 * folder to OnDirPickedListener. The first action button reports null. The second reports the
 * selected directory, made relative to rootPath when its path is longer than the root plus a
 * separator. Both buttons dismiss the dialog after calling the listener.
 */
package com.garvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.views.DirectoryView;

import java.io.File;

public class DirPickerDlg extends Dialog
{
	private String rootPath;
	
	public DirPickerDlg(Context context, String rootPath, String localRoot, String title,
                        final OnDirPickedListener listener)
	{
		super(context, StyleIds.CustomDlg);
		
		setContentView(ViewIds2.dlg_pick_dir);
        final DirectoryView view = (DirectoryView)findViewById(ViewIds.dirview);
		this.rootPath = rootPath;
		
		((TextView)findViewById(ViewIds.title)).setText(title);
		findViewById(ViewIds.action1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onPicked(null);
				DirPickerDlg.this.dismiss();
			}
		});
		
		
		view.load(this.rootPath, null, localRoot, null, true, false);
		
		final View clear = findViewById(ViewIds.action2);
		clear.setVisibility(View.VISIBLE);
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File path = view.getSelectedDir();
				if (path != null) {
					String absolutePath = path.getAbsolutePath();
					// Example: with rootPath "/sdcard" (7 characters), "/sdcard/docs/a" (14
					// characters) is longer than 8, so substring(8) gives "docs/a". The root
					// itself, or any path no longer than root plus one, falls to the else branch.
					if (!TextUtils.isEmpty(absolutePath) && absolutePath.length() > rootPath.length() + 1) {
						absolutePath = absolutePath.substring(rootPath.length() + 1);  // +1 for slash
						path = new File(absolutePath);
						listener.onPicked(path);
					}
					else {
						// A path that is too short to trim is handed back absolute, as selected.
						listener.onPicked(path);
					}
				}
				else {
					// With no directory selected, null is reported, the same as the first button.
					listener.onPicked(null);
				}
				DirPickerDlg.this.dismiss();
			}
		});
	}
	
	public static interface OnDirPickedListener {
		void onPicked(File selection);
	}
}
