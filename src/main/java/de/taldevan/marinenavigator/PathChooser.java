/*
 * Lets the user browse folders and hands one chosen directory path back to the activity that
 * started it. onCreate picks a starting directory from the retained PathState, the "Path" intent
 * extra, or mounted external storage, then fills a FileListAdapter with that directory's
 * subfolders, KAP files and ZIP files. Tapping a folder or the ".." row updates currentDir and
 * reloads the same adapter in place. The set-path button returns currentDir under "Path" with
 * RESULT_OK, while back, cancel or missing storage end with RESULT_CANCELED. currentDir is shared
 * by the button handler, the list listener and onRetainNonConfigurationInstance, which carries it
 * across a configuration change.
 */
package de.taldevan.marinenavigator;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class PathChooser extends ListActivity {
	
	/**
	 * Directory being listed and returned on confirmation; it stays null when neither the retained
	 * state, the intent extra nor mounted external storage supplies one.
	 */
	private File currentDir = null;
	
	/**
	 * Loaded once in onCreate and shared by every row that getView fills in.
	 */
	private Drawable chartIcon;
	private Drawable archiveIcon;
	private Drawable folderIcon;
	
	
	@Override
    public void onBackPressed() {
		// Back ends the activity with no result data, the same as the cancel button.
		setResult(RESULT_CANCELED);
		finish();
    }

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// NavigatorUtils.applyTheme runs ahead of super.onCreate and setContentView.
		NavigatorUtils.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		
		// Request full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Resources resources = getResources();
		chartIcon   = resources.getDrawable(R.drawable.ic_list_chart);
		archiveIcon = resources.getDrawable(R.drawable.ic_list_archive);
		folderIcon  = resources.getDrawable(R.drawable.ic_list_folder);
		
		setContentView(R.layout.path_chooser_activity);
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				switch (v.getId()) {
				
				case R.id.set_path:
					
					// Confirmation is refused while currentDir is null or unreadable; the toast
					// shows and the activity stays open.
					if (currentDir == null || !currentDir.canRead()) {
						Toast.makeText(PathChooser.this, "invalid directory",
									   Toast.LENGTH_LONG
									  ).show();
					} else {
						Bundle bundle = new Bundle();
						// The result uses the same "Path" key that is read from the starting
						// intent, so a caller can pass the previous choice back in.
						bundle.putString("Path", currentDir.getPath());
						
						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						
						setResult(RESULT_OK, mIntent);
						finish();
					}
					break;
					
				case R.id.cancel:
					setResult(RESULT_CANCELED);
					finish();
					break;
				}
			}
		};
		
		Button setPathButton = (Button) findViewById(R.id.set_path);
		setPathButton.setOnClickListener(clickListener);
		
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(clickListener);
		
		// After a configuration change the retained PathState wins over the intent extra, so the
		// user stays in the folder they browsed to.
		final PathState pathState = (PathState) getLastNonConfigurationInstance();
		
		if (pathState == null) {
			
			String pathname = getIntent().getStringExtra("Path");
			
			if (pathname != null) {
				currentDir = new File(pathname);
			}
	    } else {
	    	currentDir = pathState.directory;
	    }
		
		// currentDir not (yet?) set?
	    if (currentDir == null || !currentDir.isDirectory()) {
	    	
	    	// is the external storage media mounted?
	    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    		// This fallback runs only when the given path is missing or is not a directory. If
	    		// storage is not mounted, currentDir keeps its old value, which may be null or a
	    		// non-directory.
	    		currentDir = Environment.getExternalStorageDirectory();
	    	}
	    }
		
	    // currentDir may still be unset if no external storage is available
	    if (currentDir != null && currentDir.exists()) {
	    	
	        setTitle(currentDir.getPath());
	    	setTitleColor(0xffa0ffa0);
	        
	        // The adapter starts with an empty list that it keeps and reuses; loadDirectory fills
	        // it.
	        FileListAdapter adapter = new FileListAdapter(this, R.layout.list_folder,
	        		                                      new ArrayList<File>()
	        		                                     );
	        adapter.loadDirectory(currentDir);
	        setListAdapter(adapter);
	        
	        ListView lv = getListView();
	        lv.setTextFilterEnabled(true);
	        
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	
	            	File file = (File) parent.getItemAtPosition(position);
	            	
	            	// The ".." row is a bare File named "..", so it is resolved against
	            	// currentDir's parent. At the root getParentFile returns null, and the check
	            	// below turns that into the "invalid directory" toast.
	            	if (file.getName().equals("..")) {
	            		file = currentDir.getParentFile();
	            	}
	            	else if (file.isDirectory() == false) {
	            		// KAP and ZIP rows cannot be entered; tapping them does nothing.
	            		return;
	            	}
	            	
	            	if (file == null || !file.canRead()) {
	            		Toast.makeText(PathChooser.this, "invalid directory",
	            				       Toast.LENGTH_LONG
	            				      ).show();
	            	}
	            	else {
	            		currentDir = file;
	            		
	    	        	setTitle(currentDir.getPath());
	    	        	
	            		FileListAdapter fla = (FileListAdapter) getListAdapter();
	            		// loadDirectory clears and refills the adapter's own backing list, so
	            		// notifyDataSetChanged is enough to redraw it.
	            		fla.loadDirectory(currentDir);
	            		fla.notifyDataSetChanged();
	            	}
	            }
	      });
	        
		} else {
			// Reached when currentDir is null or does not exist, for example with no mounted
			// storage; the activity closes immediately.
			Toast.makeText(PathChooser.this, "external MEDIA not available",
       			       	   Toast.LENGTH_LONG
       			      	  ).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		
		// The superclass result is discarded; only currentDir is carried over.
		super.onRetainNonConfigurationInstance();
		
		PathState pathState = new PathState();
		pathState.directory = currentDir;
		
		return pathState;
    }
	
	
	/**
	 * Puts directories before files and sorts each group by name, ignoring case; for example,
	 * folders "Sea" and "bay" and file "A.KAP" sort as bay, Sea, A.KAP.
	 */
	private class FileComparator implements Comparator<File>{
        
		@Override
		public int compare(File f1, File f2) {
			
            if (f1.isDirectory() && f2.isDirectory()) {
            	return f1.getName().compareToIgnoreCase(f2.getName());
            }
            
            if (f1.isDirectory())
                return -1;
            
            if (f2.isDirectory())
                return 1;
            
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }
	
	
	private class FileListAdapter extends ArrayAdapter<File> {

		/**
		 * Same list object that was passed to super, so changes to it change what the ArrayAdapter
		 * shows.
		 */
		private ArrayList<File> files;
		
		
		public FileListAdapter(Context context, int textViewResourceId,
							   ArrayList<File> files) {
			super(context, textViewResourceId, files);
			this.files = files;
		}
		
			
		/**
		 * Adds subdirectories, then KAP files, then ZIP files, and sorts them. Only then is ".."
		 * inserted at index 0, so it stays first whatever the names. listFiles returns null for an
		 * unreadable directory, which leaves that group empty.
		 */
		public void loadDirectory(File currentDir) {
			
			files.clear();
			
			File[] directories = currentDir.listFiles(new NavigatorUtils.DirectoryFilter());
			
			if (directories != null) {
				for (File directory : directories) {
					// if there is an mnx bundle for this entry it has to be ignored
					if (!new File(directory.getPath() + ".mnx").exists()) {
						// For example, a folder "chart1" is left out when "chart1.mnx" sits next
						// to it.
						files.add(directory);
					}
				}
			}
			
			File[] kaps = currentDir.listFiles(new NavigatorUtils.ExtensionFilter("KAP"));
			
			if (kaps != null) {
				files.addAll(Arrays.asList(kaps));
			}
			
			File[] zips = currentDir.listFiles(new NavigatorUtils.ExtensionFilter("ZIP"));
			
			if (zips != null) {
				files.addAll(Arrays.asList(zips));
			}
			
			// sort by type first (directory vs. file) and within each group
			// in ascending order on the file name
	        Collections.sort(files, new FileComparator());
	        
			// Add the upper directory entry as the first list item
	        files.add(0, new File(".."));
		}
		
		
		@Override
		public View getView(final int position, final View convertView,
				            final ViewGroup parent) {
			// Reuses a recycled row when one is offered and inflates list_folder only otherwise.
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)
						             getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_folder, null);
			}
			
			File file = getItem(position);
			
			if (file != null) {
				
				ImageView folderImage = (ImageView) v.findViewById(R.id.folder_icon);
				
				if (folderImage != null) {
					// The name is upper-cased so "harbor.kap" still gets the chart icon; anything
					// without a .KAP or .ZIP ending, the ".." row included, gets the folder icon.
					String pathname = file.getName().toUpperCase();
					
					if (pathname.endsWith(".KAP")) {
						folderImage.setImageDrawable(chartIcon);
					} else if (pathname.endsWith(".ZIP")) {
						folderImage.setImageDrawable(archiveIcon);
					} else {
						folderImage.setImageDrawable(folderIcon);
					}
				}
				
				final TextView filename = (TextView) v.findViewById(R.id.folder_filename);
				
				if (filename != null) {
					filename.setText(file.getName());
				}
			}
			
			return v;
		}
	}
	
	
	/**
	 * Holds the browsed directory handed from one activity instance to the next.
	 */
	private class PathState {
		File directory;
	}
}
