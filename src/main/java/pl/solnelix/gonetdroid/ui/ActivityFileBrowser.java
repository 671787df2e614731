package pl.solnelix.gonetdroid.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

@SuppressLint("NewApi")
public class ActivityFileBrowser extends BaseActivity
{

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The current directory is saved under the same key that setInitialDirectory reads, so
		// after recreation the browser reopens where the user was, taking precedence over the
		// start directory passed in the intent.
		outState.putString("pl.solnelix.gonetdroid.FILEBROWSE_STARTDIR", currentPath.getAbsolutePath());
		// The caller's FIELD value is saved so it can still be echoed back in the result after
		// recreation.
		outState.putString("pl.solnelix.gonetdroid.FILEBROWSE_FIELD", field);
	}

	public static final int ACTION_SELECT_DIRECTORY = 0;
	public static final int ACTION_SELECT_FILE = 1;
	private int action = ACTION_SELECT_DIRECTORY;
	private int orderby = 0;
	/**
	 * Holds the entries of the current directory, refilled by loadFileList. Directories are stored
	 * with size -1; when nothing is listed, a single placeholder with icon -1 is stored instead.
	 */
	public List<FileItem> fileList = new ArrayList<FileItem>();
	private File currentPath = null;
	private boolean showHidden = false;
	private String filterExt = null;
	TextView txvStatusBar;
	AdapterFileBrowser adapter;
	/**
	 * Counts of directories and files found by the last loadFileList;
	 * updateCurrentDirectoryTextView uses them for the status bar.
	 */
	private int dirs;
	private int files;
	private String field = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filebrowser);

		// odczyt parametrów
		Intent intent = getIntent();
		action = intent.getIntExtra("pl.solnelix.gonetdroid.FILEBROWSE_ACTION", ACTION_SELECT_DIRECTORY);
		showHidden = intent.getBooleanExtra("pl.solnelix.gonetdroid.FILEBROWSE_SHOWHIDDEN", true);
		filterExt = intent.getStringExtra("pl.solnelix.gonetdroid.FILEBROWSE_FILTEREXT");
		field = intent.getStringExtra("pl.solnelix.gonetdroid.FILEBROWSE_FIELD");

		// Must run before loadFileList, which dereferences currentPath. The adapter is created
		// before initializeFileListView attaches it, and initializeComponents binds txvStatusBar
		// before updateCurrentDirectoryTextView writes to it.
		setInitialDirectory(savedInstanceState);

		orderby = getApp().readPrefInt("pref_activityfilebrowser_orderby", 0);

		loadFileList();

		adapter = new AdapterFileBrowser(this);

		// elementy interfejsu
		initializeFileListView();
		initializeComponents();
		updateCurrentDirectoryTextView();
	}

	@Override
	protected void initializeComponents()
	{
		super.initializeComponents();

		txvStatusBar = (TextView) getControl(R.id.txvStatusBar);

		switch (action)
		{
		case ACTION_SELECT_DIRECTORY:
			setTitle("Wybierz katalog");
			getSupportActionBar().setIcon(IcoHelper.getIcoResId(145));
			getSupportActionBar().setLogo(IcoHelper.getIcoResId(145));
			break;
		case ACTION_SELECT_FILE:
			if (!Utils.isEmpty(filterExt))
				setTitle("Wybierz plik (*" + filterExt + ")");
			else
				setTitle("Wybierz plik");
			getSupportActionBar().setIcon(IcoHelper.getIcoResId(123));
			getSupportActionBar().setLogo(IcoHelper.getIcoResId(123));
			break;
		default:
			break;
		}
	}

	private static final int MENU_UP = 102;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.empty, menu);

		int okOrder = 10;
		int cancelOrder = 20;
		// From API 11 onward the cancel item gets the lower order (10) and OK the higher (20);
		// below API 11 the two orders are swapped.
		if (Build.VERSION.SDK_INT >= 11)
		{
			okOrder = 20;
			cancelOrder = 10;
		}

		MenuItem item;

		item = menu.add(0, 9, cancelOrder, R.string.action_cancel);
		item.setIcon(IcoHelper.getIcoResId(222));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		if (action == ACTION_SELECT_DIRECTORY)
		{
			item = menu.add(0, 8, okOrder, R.string.action_ok);
			item.setIcon(IcoHelper.getIcoResId(262));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// w górę
		if (currentPath.getParentFile() != null)
		{
			item = menu.add(0, MENU_UP, 0, "Przejdź do katalogu wyżej");
			item.setIcon(IcoHelper.getIcoResId(122));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// sortowanie
		item = menu.add(0, 30, 1, R.string.action_sort);
		item.setIcon(IcoHelper.getIcoResId(516));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	/**
	 * ORDERBY_DEFAULT and ORDERBY_NAME_ASC share the value 0. The values 0 to 5 match the
	 * positions of the sort options in onExtrasClick, so the chosen dialog index can be stored
	 * directly as orderby.
	 */
	public static final int ORDERBY_DEFAULT = 0;
	public static final int ORDERBY_NAME_ASC = 0;
	public static final int ORDERBY_NAME_DSC = 1;
	public static final int ORDERBY_MODIFY_ASC = 2;
	public static final int ORDERBY_MODIFY_DSC = 3;
	public static final int ORDERBY_SIZE_ASC = 4;
	public static final int ORDERBY_SIZE_DSC = 5;

	@Override
	public boolean onExtrasClick(int menuId, int id)
	{
		boolean handled = true;

		switch (menuId)
		{
		case MENU_UP:
			up();
			break;

		case 30:
			String[] options = new String[] { "Nazwa rosnąco", "Nazwa malejąco", "Modyfikacja rosnąco", "Modyfikacja malejąco", "Rozmiar rosnąco", "Rozmiar malejąco" };
			executeDialog(
					12,
					getDialogInputChooseArgs("Sortuj według", options, orderby, new ParcelableOnClickListener()
					{
						public void onSetValue(DialogInterface dialog, Object value, int which)
						{
							// which is the index of the chosen option, e.g. picking "Rozmiar
							// malejąco" gives 5 = ORDERBY_SIZE_DSC. It is persisted so onCreate
							// restores it, and the list is re-read and re-sorted at once.
							orderby = which;
							getApp().writePrefInt("pref_activityfilebrowser_orderby", orderby);
							loadFileList();
							adapter.notifyDataSetChanged();
						}
					}));
			break;

		default:
			handled = super.onExtrasClick(menuId, id);
			break;
		}

		return handled;
	}

	private void up()
	{
		if (currentPath.getParentFile() != null)
		{
			// loadDirectoryUp only changes currentPath; the list, adapter and status bar must be
			// refreshed afterwards in this order.
			loadDirectoryUp();
			loadFileList();
			adapter.notifyDataSetChanged();
			updateCurrentDirectoryTextView();
		}
		else
			getApp().toastShort("Osiągnięto najwyższy poziom w strukturze katalogów!");
	}

	@Override
	public void onOkClick()
	{
		returnDirectoryFinishActivity();
	}

	private void setInitialDirectory(Bundle savedInstanceState)
	{
		// czy dostaliśmy startowy katalog (gdy uruchamiamy z intencji)
		Intent intent = getIntent();
		// A saved instance state replaces this value even when its key is missing. A missing,
		// empty or non-directory path falls back to the external files directory.
		String requestedStartDir = intent.getStringExtra("pl.solnelix.gonetdroid.FILEBROWSE_STARTDIR");

		if (savedInstanceState != null)
			requestedStartDir = savedInstanceState.getString("pl.solnelix.gonetdroid.FILEBROWSE_STARTDIR");

		// jeśli dostaliśmy, to ustawiamy
		if ((requestedStartDir != null) && (requestedStartDir.length() > 0))
		{
			File tempFile = new File(requestedStartDir);

			// jeśli katalog istnieje
			if (tempFile.isDirectory())
				currentPath = tempFile;
		}

		if (currentPath == null)
			currentPath = new File(BaseActivity.getExternalFilesDir());
	}

	private void loadDirectoryUp()
	{
		if (currentPath.getParentFile() != null)
		{
			// Clearing here is redundant with loadFileList but leaves the list empty if a caller
			// forgets to reload.
			currentPath = new File(currentPath.getParentFile().toString());
			fileList.clear();
		}
		else
			getApp().toastShort("Osiągnięto początek!");
	}

	private void updateCurrentDirectoryTextView()
	{
		// aktualizuj menu
		String curDirString = currentPath.getAbsolutePath();
		supportInvalidateOptionsMenu();

		// A free-space result of 0 omits the bracketed part. The counts are omitted only when the
		// last load found no entries at all.
		long freeSpace = getFreeSpace(curDirString);
		String status = "Katalog: " + curDirString;
		if (freeSpace > 0)
			status += " [" + Utils.formatSize(freeSpace) + " wolnego miejsca]";
		if (dirs + files > 0)
			status += " "
					+ Utils.inflect(dirs, "katalog", "katalogi", "katalogów")
					+ " "
					+ Utils.inflect(files, "plik", "pliki", "plików");

		txvStatusBar.setText(status);
	}

	private void initializeFileListView()
	{
		ListView lView = (ListView) findViewById(R.id.lsvList);
		lView.setAdapter(adapter);

		lView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				FileItem selected = fileList.get(position);
				// Only the placeholder item has an icon of -1, so tapping "Katalog jest pusty"
				// moves one level up instead of opening a path.
				if (selected.getIco() <= 0)
					ActivityFileBrowser.this.up();
				else
				{
					// The stored name is relative, so the full path is rebuilt from currentPath.
					// An unreadable directory shows a toast and leaves the listing unchanged.
					File sel = new File(currentPath.getAbsolutePath() + "/" + selected.file);
					if (sel.isDirectory())
					{
						if (sel.canRead())
						{
							// przejdź do wybranego katalogu
							currentPath = new File(sel + "");
							loadFileList();
							adapter.notifyDataSetChanged();
							updateCurrentDirectoryTextView();
						}
						else
							getApp().toastLong("Ściężka nie istnieje lub nie może być odcztana");
					}
					else
						returnFileFinishActivity(sel.getAbsolutePath());
				}
			}
		});
	}

	private void returnDirectoryFinishActivity()
	{
		Intent retIntent = new Intent();
		retIntent.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_RETURNDIR", currentPath.getAbsolutePath());
		retIntent.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_FIELD", field);

		setResult(RESULT_OK, retIntent);
		finish();
	}

	/**
	 * Returns the absolute path, the byte length and the bare name of the file, plus the unchanged
	 * FIELD value.
	 */
	private void returnFileFinishActivity(String filePath)
	{
		Intent retIntent = new Intent();
		File f = new File(filePath);
		retIntent.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_RETURNFILE", filePath);
		retIntent.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_RETURNFILESIZE", f.length());
		retIntent.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_RETURNFILENAME", f.getName());
		retIntent.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_FIELD", field);

		setResult(RESULT_OK, retIntent);
		finish();
	}

	private void loadFileList()
	{
		files = 0;
		dirs = 0;

		try
		{
			// Creates the current directory, including missing parents, if it does not exist. A
			// SecurityException is swallowed, and the exists/canRead check below then decides
			// whether anything is listed.
			currentPath.mkdirs();
		}
		catch (SecurityException e)
		{

		}

		fileList.clear();

		if (currentPath.exists() && currentPath.canRead())
		{
			FilenameFilter filter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					File sel = new File(dir, filename);
					// Entries that cannot be read are dropped unless showHidden is set; the intent
					// default for showHidden is true.
					boolean showReadableFile = showHidden || sel.canRead();

					// Filters based on directory or file type
					if (action == ACTION_SELECT_DIRECTORY)
						return sel.isDirectory() && showReadableFile;
					else if (action == ACTION_SELECT_FILE)
					{
						// If it is a file check the extension if provided
						if (sel.isFile() && !Utils.isEmpty(filterExt))
							return (showReadableFile && sel.getName().toLowerCase().endsWith(filterExt.toLowerCase()));
						else
							return showReadableFile;
					}
					return true;
				}
			};

			String[] fList = currentPath.list(filter);
			// File.list returns null when the directory cannot be listed; treating that as empty
			// leads to the placeholder item below.
			if (fList == null)
				fList = new String[0];

			for (int i = 0; i < fList.length; i++)
			{
				File sel = new File(currentPath, fList[i]);
				// Each icon number is chosen from two properties: whether the entry is a directory
				// and whether it is readable.
				int drawableID = 237;
				boolean canRead = sel.canRead();
				if (!canRead)
					drawableID = 219;
				if (sel.isDirectory())
				{
					dirs++;
					if (canRead)
						drawableID = 155;
					else
						drawableID = 140;
				}
				else
					files++;

				// The size -1 marks a directory, which the comparator relies on to sort
				// directories before files.
				fileList.add(i, new FileItem(fList[i], sel.lastModified(), drawableID, sel.isDirectory() ? -1 : sel.length()));
			}
			if (fileList.size() == 0)
			{
				// The placeholder is added after sorting would have happened and returns early, so
				// it is never passed to the comparator.
				fileList.add(0, new FileItem("Katalog jest pusty", 0, -1, 0));
				return;
			}
			else
				Collections.sort(fileList, new FileItemNameComparator());
		}
	}

	public static long getFreeSpace(String path)
	{
		StatFs stat = new StatFs(path);
		// The block count is cast to long before multiplying so large volumes do not overflow int;
		// e.g. 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which is beyond the int range.
		long availSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		return availSize;
	}

	// katalogi (rozmiar -1) zawsze przed plikami
	private class FileItemNameComparator implements Comparator<FileItem>
	{
		public int compare(FileItem lhs, FileItem rhs)
		{
			int i = -1;
			switch (orderby)
			{
			case ORDERBY_NAME_ASC:
				// In each listed order a directory (size -1) precedes a file, whatever the name,
				// date or size. Two directories tie on size, so in the size orders their relative
				// order is left to the sort.
				if (lhs.size == -1 && rhs.size >= 0)
					i = -1;
				else if (lhs.size >= 0 && rhs.size == -1)
					i = 1;
				else
					i = lhs.file.toLowerCase(Utils.getLocale()).compareTo(rhs.file.toLowerCase(Utils.getLocale()));
				break;
			case ORDERBY_NAME_DSC:
				if (lhs.size == -1 && rhs.size >= 0)
					i = -1;
				else if (lhs.size >= 0 && rhs.size == -1)
					i = 1;
				else
					i = lhs.file.toLowerCase(Utils.getLocale()).compareTo(rhs.file.toLowerCase(Utils.getLocale())) * -1;
				break;
			case ORDERBY_MODIFY_ASC:
				if (lhs.size == -1 && rhs.size >= 0)
					i = -1;
				else if (lhs.size >= 0 && rhs.size == -1)
					i = 1;
				else
					i = Long.compare(lhs.lastModified, rhs.lastModified);
				break;
			case ORDERBY_MODIFY_DSC:
				if (lhs.size == -1 && rhs.size >= 0)
					i = -1;
				else if (lhs.size >= 0 && rhs.size == -1)
					i = 1;
				else
					i = Long.compare(lhs.lastModified, rhs.lastModified) * -1;
				break;
			case ORDERBY_SIZE_ASC:
				if (lhs.size == -1 && rhs.size >= 0)
					i = -1;
				else if (lhs.size >= 0 && rhs.size == -1)
					i = 1;
				else
					i = Long.compare(lhs.size, rhs.size);
				break;
			case ORDERBY_SIZE_DSC:
				if (lhs.size == -1 && rhs.size >= 0)
					i = -1;
				else if (lhs.size >= 0 && rhs.size == -1)
					i = 1;
				else
					i = Long.compare(lhs.size, rhs.size) * -1;
				break;
			default:
				// For an orderby value outside 0 to 5, entries are compared by lower-cased name
				// only.
				i = lhs.file.toLowerCase(Utils.getLocale()).compareTo(rhs.file.toLowerCase(Utils.getLocale()));
				break;
			}
			return i;
		}
	}

	public class FileItem
	{

		private String file;
		private long lastModified;
		/**
		 * Holds the icon number chosen in loadFileList; only the empty-directory placeholder
		 * carries -1.
		 */
		private int ico;
		private long size;

		public FileItem(String file, long lastModified, int ico, long size)
		{
			this.file = file;
			this.lastModified = lastModified;
			this.ico = ico;
			this.size = size;
		}

		public int getIco()
		{
			return ico;
		}

		public long getSize()
		{
			return size;
		}

		/**
		 * The adapter-facing text of an item is the bare file name relative to currentPath.
		 */
		public String toString()
		{
			return file;
		}

		public long getLastModified()
		{
			return lastModified;
		}

	}

}
