/*
 * Shows a directory tree as a vertical list of row views, one for each directory and, when files
 * are included, one for each file, and reports file clicks to a SelectListener. Two trees are
 * kept, a full one and one filtered by an extension, and showAll chooses which one is shown. load
 * builds the chosen tree on a background task: ExpandPathTask or ScanPathTask opens the nodes
 * along a given path, and ScanPathTask then starts ScanCsvTask to load the root's children.
 * refresh rebuilds the rows from the tree, reusing row views, and directory clicks expand or
 * collapse nodes. currentTask holds the running path or scan task and is cleared in each of those
 * tasks' onPostExecute.
 */
package com.garvalio.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.activities.DirectoryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DirectoryView extends ViewGroup {
    /**
     * Step added to the indent for each tree level, and added once more to file rows so they sit
     * further right than directory rows at the same level.
     */
    private final int indentPadding;
    /**
     * Indent of the root row; it is also passed to each new row view.
     */
    private int indent;

    public interface SelectListener {
        void onSelected(File file);
    }

    private Paint paint;
    private Bitmap openFolderBitmap;
    private Bitmap closedFolderBitmap;
    private Bitmap openDirBitmap;
    private Bitmap fileBitmap;
    private DirNode fullRootDir;
    private DirNode filteredRootDir;
    private boolean showAll;
    private boolean includeFiles;
    /**
     * The running path or scan task, or null. It is set before execute and cleared in
     * onPostExecute, and directory clicks are ignored while it is set and not cancelled.
     */
    private AsyncTask currentTask;
    /**
     * Directory picked last. It is only tracked when files are not included, and its row is drawn
     * selected.
     */
    private File selectedDir;
    private SelectListener selectListener;

    /**
     * One directory in a tree. files is null when the tree lists directories only, loaded marks
     * that the directory's children were read once, expanded decides whether addToView emits its
     * children, and enabled is true only for a root node.
     */
    private static class DirNode {
        File dir;
        ArrayList<File> files;
        ArrayList<DirNode> subdirs = new ArrayList<DirNode>();
        boolean expanded;
        boolean loaded;
        String extFilter;
        boolean enabled;

        DirNode(File dir, boolean listFiles, String extFilter, boolean enabled) {
            this.dir = dir;
            if (listFiles) {
                files = new ArrayList<File>();
            }
            this.extFilter = extFilter;
            this.enabled = enabled;
        }

        /**
         * Returns the existing node of that name, or adds a new one and returns null.
         */
        private DirNode addSubdir(File dir) {
            // Matches by name, not by path, so a directory already added by expandTo keeps its
            // node and state instead of being added twice.
            String dirName = dir.getName();
            for (DirNode subDir : subdirs) {
                if (subDir.dir.getName().equals(dirName)) {
                    return subDir;
                }
            }
            // A new child inherits whether files are listed and the filter, and is never enabled.
            subdirs.add(new DirNode(dir, hasFileList(), extFilter, false));
            return null;
        }

        private void addFile(File file) {
            String fileName = file.getName();
            // A linear name check keeps files unique when a directory is read by both expandTo and
            // loadChildren.
            for (File f : files) {
                if (f.getName().equals(fileName)) {
                    return;
                }
            }
            files.add(file);
        }

        private boolean hasFileList() {
            return files != null;
        }

        void addToView(DirectoryView dirView, int indent, int indentIncr, boolean isRoot) {
            // Add self; line types 1 and 2 mark a directory with contents, 4 and 3 an empty one
            // or the root, 2 and 3 being the expanded forms.
            int linetype;
            // A non-root node shows as empty only after loading has shown it has no files or
            // subdirectories; before loading it shows as a directory with contents. The root
            // always uses the empty forms.
            if (!isRoot) {
                if (loaded && (files == null || files.isEmpty()) && subdirs.isEmpty()) {
                    linetype = expanded ? 3 : 4;
                } else {
                    linetype = expanded ? 2 : 1;
                }
            } else {
                linetype = expanded ? 3 : 4;
            }
            FileItemView childView = dirView.obtainDirView(dir, indent, linetype);
            // The directory click listener reads the node back from this tag.
            childView.setTag(this);
            dirView.addView(childView);

            // Add subdirectories
            if (expanded) {
                // Subdirectories come before files, each one level deeper; a collapsed node adds
                // only its own row.
                for (DirNode subDir : subdirs) {
                    subDir.addToView(dirView, indent + indentIncr, indentIncr, false);
                }
                // Add files
                if (hasFileList()) {
                    for (File file : files) {
                        dirView.addView(dirView.obtainFileView(file, indent + indentIncr));
                    }
                }
            }
        }

        public void collapse() {
            expanded = false;
        }

        public boolean isEmpty() {
            return subdirs.isEmpty() && (files == null || files.isEmpty());
        }

        /**
         * Used to load just the contents of a single directory.
         */
        public void loadFiles() {
            // Reads files only, not subdirectories, and leaves loaded unset, so a later
            // loadChildren still reads the directory.
            if (dir.exists()) {
                File[] list = dir.listFiles();
                if (list != null) {
                    for (File file : list) {
                        if (file.isFile()) {
                            // extFilter is compared with the lowercased name, so only a lowercase
                            // filter can match; a null filter accepts every file.
                            if ((hasFileList() && (extFilter == null || file.getName().toLowerCase().endsWith(extFilter)))) {
                                addFile(file);
                            }
                        }
                    }
                }
            }

            expanded = true;
        }

        /**
         * Adds the subdirectory called name and returns its new node, or returns null if there is
         * none or the task is cancelled. With forSave every subdirectory and matching file is
         * added as well; without it only the named one is added and the scan stops there. filtered
         * decides whether the new nodes list files, and a null name with forSave just fills this
         * node.
         */
        public DirNode expandTo(AsyncTask task, String name, boolean forSave, boolean filtered) {
            File[] list = dir.listFiles();
            DirNode target = null;
            if (list != null) {
                for (File file : list) {

                    if (task != null && task.isCancelled()) {
                        return null;
                    }

                    if (file.isDirectory()) {
                        if (forSave) {
                            DirNode subNode = new DirNode(file, filtered, extFilter, false);
                            subdirs.add(subNode);
                            // expanded is set only when something is added, so a node with no
                            // subdirectories or matching files stays collapsed.
                            expanded = true;
                            if (file.getName().equals(name)) {
                                target = subNode;
                            }
                        } else if (file.getName().equals(name)) {
                            DirNode subNode = new DirNode(file, filtered, extFilter, false);
                            subdirs.add(subNode);
                            expanded = true;
                            target = subNode;
                            break;
                        }
                    } else if (forSave && file.isFile()) {
                        if (hasFileList() && (extFilter == null || file.getName().toLowerCase().endsWith(extFilter))) {
                            expanded = true;
                            addFile(file);
                        }
                    }
                }
            }
            return target;
        }

        /**
         * Reads the directory only once; later calls just mark the node expanded. With forSave
         * every subdirectory is added, otherwise only those holding a matching file somewhere
         * below. A child that already exists, is expanded and is not loaded, such as one opened
         * along a path, is then loaded in turn.
         */
        public void loadChildren(AsyncTask task, boolean forSave) {
            if (dir.exists() && !loaded) {
                loaded = true;
                File[] list = dir.listFiles();
                if (list != null) {
                    for (File file : list) {

                        if (task != null && task.isCancelled()) {
                            return;
                        }

                        if (file.isDirectory()) {
                            DirNode realNode = null;
                            if (forSave) {
                                addSubdir(file);
                            } else if (containsMatchingFile(file, extFilter)) {
                                realNode = addSubdir(file);

                                if (realNode != null && realNode.expanded && !realNode.loaded) {
                                    realNode.loadChildren(task, forSave);
                                }
                            }
                        } else if (file.isFile()) {
                            if ((hasFileList() && (extFilter == null || file.getName().toLowerCase().endsWith(extFilter)))) {
                                addFile(file);
                            }
                        }
                    }
                }
            }
            // Set even when the directory is missing or already loaded, so clicking a loaded node
            // simply reopens it.
            expanded = true;
        }
    }

    /**
     * Loads the text paint, the four row icons and the two indent sizes once, and passes them to
     * each row view it creates.
     */
    public DirectoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(res.getDimension(DimenIds.directory_text_size));
        paint.setColor(Color.BLACK);
        openFolderBitmap = ((BitmapDrawable) res.getDrawable(DrawableIds.openfolder)).getBitmap();
        closedFolderBitmap = ((BitmapDrawable) res.getDrawable(DrawableIds.closedfolder)).getBitmap();
        openDirBitmap = ((BitmapDrawable) res.getDrawable(DrawableIds.open_dir)).getBitmap();
        fileBitmap = ((BitmapDrawable) res.getDrawable(DrawableIds.filebitmap)).getBitmap();
        indentPadding = res.getDimensionPixelSize(DimenIds.directory_indent_padding);
        indent = res.getDimensionPixelSize(DimenIds.directory_indent);
    }

    private DirNode getViewRootDir() {
        return showAll ? fullRootDir : filteredRootDir;
    }

    /**
     * Row views removed by recycleChildren wait here; obtainDirView and obtainFileView take from
     * these pools before creating new views.
     */
    private List<FileItemView> unusedDirViews = new LinkedList<FileItemView>();
    private List<FileItemView2> unusedFileViews = new LinkedList<FileItemView2>();

    /**
     * Must run before rows are added again: it moves each current row into its pool and then
     * empties the layout.
     */
    private void recycleChildren() {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            if (child instanceof FileItemView) {
                unusedDirViews.add(((FileItemView) child));
            } else if (child instanceof FileItemView2) {
                unusedFileViews.add(((FileItemView2) child));
            }
        }
        removeAllViews();
    }

    /**
     * Returns true when dir holds, at any depth, a file whose lowercased name ends with extFilter;
     * with a null filter any existing directory counts. Hidden subdirectories are not searched,
     * and the search stops at the first match.
     */
    private static boolean containsMatchingFile(File dir, String extFilter) {
        if (!dir.exists()) {
            return false;
        }
        if (extFilter == null) {
            return true;
        }
        File[] list = dir.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory()) {
                    if (file.getName().equals(".") || file.getName().equals("..") || file.isHidden()) {
                        continue;
                    }

                    if (containsMatchingFile(file, extFilter)) {
                        return true;
                    }
                } else if (file.isFile()) {
                    if (file.getName().toLowerCase().endsWith(extFilter)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A reused view is rebound to the new directory. Selection is set on both paths, so a recycled
     * row cannot keep an old highlight.
     */
    private FileItemView obtainDirView(File dir, int indent, int linetype) {
        FileItemView view;
        if (!unusedDirViews.isEmpty()) {
            view = unusedDirViews.remove(0);
            view.setFileInfo(dir, indent, linetype);
        } else {
            view = new FileItemView(getContext(), dir, paint, openFolderBitmap, closedFolderBitmap, openDirBitmap, indent, this.indent, linetype, dirClickListener);
        }
        view.setDirSelected(dir.equals(selectedDir));
        return view;
    }

    /**
     * File rows get indentPadding on top of their level's indent. Example: with a root indent of
     * 16 and a padding of 8, a subdirectory row of the root gets 24 and a file row of the root
     * gets 32.
     */
    private FileItemView2 obtainFileView(File file, int indent) {
        FileItemView2 view;
        if (!unusedFileViews.isEmpty()) {
            view = unusedFileViews.remove(0);
            view.bind(file, indent + indentPadding);
        } else {
            view = new FileItemView2(getContext(), file, paint, fileBitmap, indent + indentPadding, this.indent, fileClickListener);
        }
        return view;
    }

    public File getSelectedDir() {
        return selectedDir;
    }

    /**
     * Rebuilds every row from the shown tree and returns true when its root has any subdirectory
     * or file. The shown tree must already have been created by load.
     */
    public boolean refresh() {
        recycleChildren();
        DirNode rootDirNode = getViewRootDir();
        rootDirNode.addToView(this, indent, indentPadding, true);

        return !getViewRootDir().isEmpty();
    }

    public View.OnClickListener dirClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DirNode dirNode = (DirNode) view.getTag();
            // Only non-root rows respond, and only while no tree task is running. When files are
            // not being picked, a click also selects the directory.
            if (!dirNode.enabled && (currentTask == null || currentTask.isCancelled())) {
                if (!includeFiles) {
                    selectedDir = ((FileItemView) view).getFile();
                }
                // A row that reports itself interactive is collapsed; any other row is opened.
                if (((FileItemView) view).isInteractive()) {
                    dirNode.collapse();
                    refresh();
                } else {
                    // An unloaded node is read on an ExpandTask, with a progress dialog only in
                    // the filtered view. A loaded node is re-expanded in place and redrawn at
                    // once.
                    if (!dirNode.loaded) {
                        ProgressDialog progressDialog = showAll ? null : ProgressDialog.show(getContext(), "Loading Files", getContext().getString(ResourceIds.pleaseWait));
                        new ExpandTask(progressDialog).execute(dirNode);
                    } else {
                        dirNode.loadChildren(currentTask, showAll);
                        refresh();
                    }
                }
            }
        }
    };
    /**
     * Passes the clicked file to the listener set by load; if no listener is set, a click does
     * nothing.
     */
    public View.OnClickListener fileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectListener != null) {
                selectListener.onSelected(((FileItemView2) view).file);
            }
        }
    };

    @Override
    protected void onLayout(boolean change, int l, int t, int r, int b) {
        // Stacks the children from the top at their measured sizes, so onMeasure must run first.
        // Example: rows of height 40, 40 and 30 get tops at 0, 40 and 80.
        int topPos = 0;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            int h = child.getMeasuredHeight();
            child.layout(0, topPos, child.getMeasuredWidth(), topPos + h);
            topPos += h;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Children get an unspecified height, so each takes the height it asks for; this view's
        // height is their sum and its width is the spec's size.
        int childMeasuredSpecs = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSum = 0;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, childMeasuredSpecs);
            heightSum += child.getMeasuredHeight();
        }
        setMeasuredDimension(width, heightSum);
    }

    private class ExpandTask extends AsyncTask<DirNode, Void, Void> {
        private ProgressDialog pd;

        ExpandTask(ProgressDialog progressDialog) {
            this.pd = progressDialog;
        }

        @Override
        protected Void doInBackground(DirNode... params) {
            // Cancellation is checked on this task, which is never cancelled.
            params[0].loadChildren(this, showAll);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // pd is null in the full view, where no dialog is shown.
            if (pd != null) {
                pd.dismiss();
            }
            refresh();
        }
    }

    private class ScanPathTask extends AsyncTask<String, Void, Void> {
        private DirNode dirNode;
        private boolean includeFiles;

        ScanPathTask(DirNode dirNode, boolean includeFiles) {
            this.dirNode = dirNode;
            this.includeFiles = includeFiles;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Walks the path one name at a time from the root, opening only the matching directory
            // at each level, and stops if a name is not found. An empty path just loads the root's
            // files.
            if (!TextUtils.isEmpty(params[0])) {
                String[] parts = params[0].split("/");
                DirNode candidate = dirNode;
                for (String part : parts) {
                    if (isCancelled()) {
                        return null;
                    }
                    candidate = candidate.expandTo(currentTask, part, false, includeFiles);
                    if (candidate == null) {
                        return null;
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                // The last directory only gets its files here. ScanCsvTask then loads the root
                // and, through it, the expanded nodes on this path that hold a matching file.
                candidate.loadFiles();
            } else {
                dirNode.loadFiles();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            currentTask = null;
            // The rows found along the path are drawn before the scan, and a dialog is shown only
            // when this first pass found nothing.
            if (!isCancelled()) {
                boolean empty = !refresh();
                if (empty) {
                    ProgressDialog progressDialog = ProgressDialog.show(getContext(), "Loading Files", "Looking for CSV files...");
                    currentTask = new ScanCsvTask(progressDialog);
                    ((ScanCsvTask) currentTask).execute();
                } else {
                    currentTask = new ScanCsvTask(null);
                    ((ScanCsvTask) currentTask).execute();
                }
            }
        }
    }

    private class ScanCsvTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        ScanCsvTask(ProgressDialog progressDialog) {
            this.pd = progressDialog;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // showAll is read when the task runs, so it loads whichever tree is shown then. The
            // full tree gets every subdirectory, the filtered tree only those holding matching
            // files.
            if (showAll) {
                fullRootDir.loadChildren(currentTask, true);
            } else {
                filteredRootDir.loadChildren(currentTask, false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            currentTask = null;
            if (pd != null) {
                pd.dismiss();
            }
            // An empty tree is reported to the activity, which requires the context to be a
            // DirectoryActivity.
            boolean empty = !refresh();
            if (empty) {
                ((DirectoryActivity) getContext()).showNoFilesAlert();
            } else {
                requestLayout();
            }
        }
    }

    /**
     * Each mode builds its tree once: the first load creates the root and starts the path task,
     * and later loads only redraw the existing tree and ignore path, filterString and directory.
     * directory is a path below the root, split on "/", and includeFiles decides whether nodes
     * list files.
     */
    public void load(String path, String filterString, String directory, SelectListener selectListener, boolean showAll, boolean includeFiles) {
        this.showAll = showAll;
        this.includeFiles = includeFiles;
        this.selectListener = selectListener;
        if (showAll) {
            if (fullRootDir == null) {
                fullRootDir = new DirNode(new File(path), includeFiles, filterString, true);
                currentTask = new ExpandPathTask(fullRootDir, includeFiles);
                ((ExpandPathTask) currentTask).execute(directory);
            } else {
                refresh();
            }
        } else {
            if (filteredRootDir == null) {
                filteredRootDir = new DirNode(new File(path), includeFiles, filterString, true);
                currentTask = new ScanPathTask(filteredRootDir, includeFiles);
                ((ScanPathTask) currentTask).execute(directory);
            } else {
                refresh();
            }
        }
    }

    /**
     * cancel(false) does not interrupt a running task; the tasks check isCancelled or currentTask
     * themselves. Leaving a mode while a task runs drops that mode's tree so the next load
     * rebuilds it. All rows are removed until load or refresh runs.
     */
    public void setShowAll(boolean showAll) {
        if (currentTask != null) {
            currentTask.cancel(false);
            // this.showAll still holds the mode being left.
            if (!this.showAll) {
                filteredRootDir = null;
            } else {
                fullRootDir = null;
            }
        }
        this.showAll = showAll;
        recycleChildren();
    }

    private class ExpandPathTask extends AsyncTask<String, Void, Void> {
        private DirNode dirNode;
        private final boolean includeFiles;

        ExpandPathTask(DirNode dirNode, boolean includeFiles) {
            this.dirNode = dirNode;
            this.includeFiles = includeFiles;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Opens every level fully and skips empty parts, so "a//b" splits into "a", "" and "b"
            // and only a and b are looked up. The last directory is then filled and, when only
            // directories are picked, becomes the selection.
            if (!TextUtils.isEmpty(params[0])) {
                String[] parts = params[0].split("/");
                DirNode candidate = dirNode;
                for (String part : parts) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (!TextUtils.isEmpty(part)) {
                        candidate = candidate.expandTo(currentTask, part, true, includeFiles);
                        if (candidate == null) {
                            return null;
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                candidate.expandTo(currentTask, null, true, includeFiles);
                if (!includeFiles) {
                    selectedDir = candidate.dir;
                }
            } else {
                dirNode.expandTo(currentTask, null, true, includeFiles);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared before the check so directory clicks work again even after cancellation; the
            // rows are redrawn only when the task was not cancelled.
            currentTask = null;
            if (!isCancelled()) {
                refresh();
            }
        }
    }
}
