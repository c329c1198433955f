/*
 * Edits a list of RGB colours kept in a text palette beside the file the activity was opened on,
 * one hex colour per line. onCreate derives the .pal path from the VIEW intent, parses the file
 * through parseLine into PalEntry objects and shows them with PALAdapter. Tapping a row opens a
 * dialog whose step buttons change a working colour through ChangeRGB, and Ok copies that colour
 * into the entry. Apply, from the menu or gamepad X, writes the list back and returns the palette
 * URI as the result, while Reset or Y empties the list in memory only.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaletteEditor extends ListActivity {
	
	/**
	 * Renders each PalEntry as a row holding its text and an opaque colour swatch, with odd rows
	 * shaded.
	 */
	public class PALAdapter extends ArrayAdapter {
		private Context context;
		private int layoutId;
		private ArrayList<PalEntry> entries;
		
		public PALAdapter(Context context, int layoutId, ArrayList<PalEntry> entries) {
			super(context, layoutId, entries);
			this.context = context;
			this.layoutId = layoutId;
			this.entries = entries;
		}
		
		public PalEntry getEntry(int index) {
			return entries.get(index);
		}
		
		@Override
		public Object getItem(int index) {
			return getEntry(index);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(this.layoutId, null);
			}
			// Set on every call, because a reused row may still carry the shade of another
			// position.
			v.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0);
			PalEntry entry = entries.get(position);
			TextView text = (TextView)v.findViewById(R.id.TextView01);
			text.setText(entry.toString());
			ImageView img = (ImageView)v.findViewById(R.id.ImageView01);
			// Adding 0xFF000000 gives the 24-bit rgb value full alpha.
			img.setImageDrawable(new ColorDrawable(entry.rgb + 0xFF000000));
			return v;
		}
	}
	
	private AppSettings settings;
	private boolean whiteUi;
	private PALAdapter adapter;
	private String inputPath, palPath;
	private ArrayList<PalEntry> entries;
		
	/**
	 * Each accepted line takes the current list size as its index, so skipped lines leave no gaps
	 * in the names. Any open or read failure returns emptyList rather than a partial list.
	 */
	private ArrayList<PalEntry> loadPalette(String path) {
		Pattern rgbPat = Pattern.compile("#?0?0?([0-9A-Fa-f]{6})");
		ArrayList<PalEntry> list = new ArrayList<PalEntry>();
		try {
			FileReader fr = new FileReader(settings.getCachedFile(path));
			BufferedReader reader = new BufferedReader(fr);
			String line;
			while((line = reader.readLine()) != null) {
				PalEntry entry = parseLine(list.size(), line);
				if(entry != null)
					list.add(entry);
			}
			reader.close();
		} catch (Exception e) {
			list = emptyList();
		}
		return list;
	}
	
	/**
	 * dialogView is non-null only while the colour dialog is open; color holds the working value
	 * that dialog edits.
	 */
	private LinearLayout dialogView;
	private int color;
	
	/**
	 * Channels come from shifts of the 24-bit value: 0xFF8000 shows R: FF, G: 80, B: 00.
	 */
	private void showColor(View view, int rgb) {
		ImageView img = (ImageView)view.findViewById(R.id.ImageView01);
		img.setImageDrawable(new ColorDrawable(rgb + 0xFF000000));
		((TextView)view.findViewById(R.id.RVal)).
			setText(String.format("R: %02X", (rgb >> 16) & 0xFF));
		((TextView)view.findViewById(R.id.GVal)).
			setText(String.format("G: %02X", (rgb >> 8) & 0xFF));
		((TextView)view.findViewById(R.id.BVal)).
			setText(String.format("B: %02X", rgb & 0xFF));
	}
	
	/**
	 * A new adapter is built for each list so the row layout follows the white or dark UI choice.
	 */
	private void setEntries(ArrayList<PalEntry> list) {
		adapter = new PALAdapter(this, 
			(whiteUi ? R.layout.palentry_white : R.layout.palentry), list);
		setListAdapter(adapter);
	}
	
	/**
	 * Writes one #RRGGBB line per entry, the form parseLine reads back. If the path cannot be
	 * opened for writing, it falls back to the cache path; any other failure returns false.
	 */
	private boolean savePalette(String path, ArrayList<PalEntry> list) {
		try {
			FileWriter fw;
			try {
				fw = new FileWriter(path);
			} catch(FileNotFoundException e1) {
				fw = new FileWriter(settings.getCachePath(path));
			}
			try (BufferedWriter bw = new BufferedWriter(fw)) {
				for(PalEntry e : list)
					bw.write(String.format("#%06X\n", e.rgb));
			}
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * The result is set before saving and finishing, and back to CANCELED when savePalette fails.
	 */
	private void applyAndFinish() {
        setResult(RESULT_OK, new Intent(Intent.ACTION_VIEW,
        	Uri.parse("content:///" + Uri.encode(palPath))));
        if (!savePalette(palPath, entries))
        	setResult(RESULT_CANCELED);
        finish();
	}
	
	/**
	 * Steps one channel by 1 or 0x10 without carrying into the next channel. A 0x10 step happens
	 * only when the whole step fits, so red at 0x0F ignores the -0x10 button while red at 0x10
	 * drops to 0x00. Unknown ids return without redrawing.
	 */
	public void ChangeRGB(View v) {
		int id = v.getId();
		if(id == R.id.RDec1) {
			if((color & 0xFF0000) > 0)
				color -= 0x010000;
		} else if(id == R.id.RInc1) {
			if((color & 0xFF0000) < 0xFF0000)
				color += 0x010000;
		} else if(id == R.id.GDec1) {
			if((color & 0x00FF00) > 0)
				color -= 0x000100;
		} else if(id == R.id.GInc1) {
			if((color & 0x00FF00) < 0x00FF00)
				color += 0x000100;
		} else if(id == R.id.BDec1) {
			if((color & 0x0000FF) > 0)
				color--;
		} else if(id == R.id.BInc1) {
			if((color & 0x0000FF) < 0x0000FF)
				color++;
		} else if(id == R.id.RDec10) {
			if((color & 0xFF0000) > 0x0F0000)
				color -= 0x100000;
		} else if(id == R.id.RInc10) {
			if((color & 0xFF0000) < 0xF00000)
				color += 0x100000;
		} else if(id == R.id.GDec10) {
			if((color & 0x00FF00) > 0x000F00)
				color -= 0x001000;
		} else if(id == R.id.GInc10) {
			if((color & 0x00FF00) < 0x00F000)
				color += 0x001000;
		} else if(id == R.id.BDec10) {
			if((color & 0x0000FF) > 0x0F)
				color -= 0x10;
		} else if(id == R.id.BInc10) {
			if((color & 0x0000FF) < 0xF0)
				color += 0x10;
		} else return;
		// Only the dialog preview changes here; the entry itself is updated when Ok is pressed.
		if(dialogView != null)
			showColor(dialogView, color);
	}

	/**
	 * Overridable naming for entries: index 3 becomes "Color 3".
	 */
	protected PalEntry newEntry(int index, int color) {
		return new PalEntry("Color " + index, color);
	}

	/**
	 * The whole line must match: an optional '#', up to two optional zeros, then exactly six hex
	 * digits. "#00FF8000" yields 0xFF8000, and "0012AB" still yields 0x0012AB because the optional
	 * zeros give way to the six digits.
	 */
	protected PalEntry parseLine(int index, String line) {
		Pattern rgbPat = Pattern.compile("#?0?0?([0-9A-Fa-f]{6})");
		Matcher m = rgbPat.matcher(line);
		PalEntry entry = null;
		if(m.matches()) {
			int color = Integer.parseInt(m.group(1), 16);
			entry = newEntry(index, color);
		}
		return entry;
	}
	
	protected ArrayList<PalEntry> emptyList() {
		return new ArrayList<PalEntry>();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(getListView());
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Canceled is the default, so leaving by back, Up or an early finish reports no change.
        setResult(RESULT_CANCELED);
		settings = new AppSettings(this);
	    dialogView = null;
	    
	    SharedPreferences p = settings.getPreferences();
		whiteUi = p.getBoolean("WhiteUI", true);
		
		// Only a VIEW intent supplies the source path; any other start finishes at once.
		if(Intent.ACTION_VIEW.equals(getIntent().getAction()))
			inputPath = getIntent().getData().getPath();
		if(inputPath == null) {
			finish();
			return;
		}
		
		// If on 3.x set proper UI component for Up navigation
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		if(settings.isTelevisionMode()) {
			AppSettings.setFullscreenPadding(this, p.getBoolean(
				"AddOverscan", true));
		}

	    ListView lv = getListView();
	    lv.setBackgroundResource(whiteUi ? 
	    	R.drawable.stripes : R.drawable.carbonfibre);
	    
	    registerForContextMenu(lv);
	    // Replaces the extension of the last path segment, or appends one if it has none:
	    // /roms/game.nes gives /roms/game.pal, while /roms.d/game has its dot before a slash and
	    // gives /roms.d/game.pal.
	    palPath = inputPath.matches("^.*\\.[^/\\.]*$") ? 
	    	inputPath.replaceAll("\\.[^/\\.]*$", ".pal") : inputPath + ".pal";
	    entries = loadPalette(palPath);
	    setEntries(entries);
	    if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
	    	Toast.makeText(this, getString(R.string.ApplyHint_Msg), Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.paleditor_menu, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		settings.endSession();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Gamepad X applies and saves; Y clears the list in memory, which reaches the file only on
		// a later apply.
		switch(keyCode) {
			case KeyEvent.KEYCODE_BUTTON_X:
				applyAndFinish();
				return true;
			case KeyEvent.KEYCODE_BUTTON_Y:
				entries = emptyList();
				setEntries(entries);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The dialog edits a copy held in color; the final entry reference lets Ok write it back
		// in place and refresh the list.
		final PalEntry entry = adapter.getEntry(position);
		color = entry.rgb;
		dialogView = (LinearLayout)LinearLayout.inflate(this, 
			R.layout.palentry_dialog, null);
		showColor(dialogView, color);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(entry.name);
		builder.setView(dialogView);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialogView = null;
				entry.rgb = color;
				adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel drops the working colour and leaves the entry unchanged.
				dialogView = null;
			}
		});
		builder.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// As of SDK_INT >= 11 action bar home button enabled, handle 
		// selection by simply finishing the activity without any side effects
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && 
			item.getItemId() == android.R.id.home) {
				finish();
				return true;
		}
		// Apply saves and sets the result, while Reset only swaps in an empty list in memory.
		int itemId = item.getItemId();
		if(itemId == R.id.Apply) {
			applyAndFinish();
			return true;
		}
		if(itemId == R.id.Reset) {
			entries = emptyList();
			setEntries(entries);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
