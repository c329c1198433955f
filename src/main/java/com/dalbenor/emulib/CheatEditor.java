package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * After loading, the list always ends with a placeholder "new cheat" row. The size()-1 and
 * size()-2 checks keep it last and stop it being edited, moved or deleted.
 */
public class CheatEditor extends ListActivity
{
    public class    CheatList extends ArrayAdapter
    {
        public CheatList(Context context,int layout_,List<Cheat> objects) { super(context,layout_,objects); this.context = context; layout = layout_; cheats = objects; }
        public Cheat getCheat(int i) { return (cheats.get(i)); }

        @Override
        public Object getItem(int position) { return (getCheat(position)); }

        @Override
        public View getView(int pos,View row,ViewGroup parent)
        {
          // First delayed initializations
          if (row == null) row = LayoutInflater.from(context).inflate(layout,null);
          
          // Odd rows get a translucent black (alpha 0x40) tint; even rows are clear.
          row.setBackgroundColor(((pos&1) != 0)? 0x40000000:0x00000000);

          // Set cheat text
          TextView text = (TextView)row.findViewById(R.id.TextCheat);
          text.setText(cheats.get(pos).toString());

          // Finally, return new view
          return (row);
        }

        private int layout;
        private List<Cheat> cheats;
        private Context context;
    }

    /**
     * Base hooks match nothing; subclasses supply parsing, pattern and line checks.
     */
    protected Cheat parseCheat(String code) { return (null); }
    protected String getFileExtension() { return (".cht"); }
    protected Pattern getCheatPattern() { return (null); }
    protected boolean isCheatLine(String code) { return (false); }

    // Re-attach the list view on configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setContentView(getListView());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Change return code to cancel
        setResult(RESULT_CANCELED);
        // Created before the early finish below, so onDestroy() can call endSession().
        helper = new AppSettings(this);

        // Obtain cheat file path
        cheatFilePath = null;
        // Only VIEW intents supply the game path; anything else finishes the editor.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) cheatFilePath = getIntent().getData().getPath();
        if(cheatFilePath == null) { finish(); return; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getActionBar().setDisplayHomeAsUpEnabled(true);

        // Read settings
        SharedPreferences settings = helper.getPreferences();

        whiteUi = settings.getBoolean("WhiteUI",true);
        if (helper.isTelevisionMode()) AppSettings.setFullscreenPadding(this, settings.getBoolean("AddOverscan",true));

        // Apply settings
        getListView().setBackgroundResource(whiteUi?R.drawable.stripes:R.drawable.carbonfibre);

        // For the first 4 runs only
        int n = settings.getInt("CheatsRunCount",0);
        // Shows the disclaimer on the first 4 runs only. The counter is persisted straight away
        // with commit().
        if (n < 4)
        {
            // Display disclaimer
            AppSettings.showMessageDialog(this,"Disclaimer",
                getString(R.string.CheatsDisclaimer_Msg).replace("XXX","http://apps.example/EmuAndroid"),
                getString(R.string.Understand_Msg));

            // One more run
            settings.edit().putInt("CheatsRunCount",n+1).commit();
        }

        // Replace the file extension in the path with the cheat file extension
        Pattern pattern   = Pattern.compile("\\.\\w+?$",Pattern.CASE_INSENSITIVE);
        Matcher matcher   = pattern.matcher(cheatFilePath);
        boolean foundFileExtension = matcher.find(0);
        // $ anchors the match to the last extension. "/sd/game.rom" -> "/sd/game.cht", "/sd/game"
        // -> "/sd/game.cht". "/a.b/game" has no match and also gets ".cht" appended.
        cheatFilePath = foundFileExtension ? matcher.replaceAll(getFileExtension()) : cheatFilePath+getFileExtension();

        // Load cheats
        reloadCheats();

        // Hint on applying the changes
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) //Check if touchscreen is existing
        {
            Toast.makeText(this,getString(R.string.ApplyHint_Msg),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.cheats_menu, menu);
        menu.findItem(R.id.GameSharkV).setVisible(false);

        return (true);
    }

    @Override
    protected void onDestroy()
    {
        helper.endSession();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        switch (keyCode)
        {
            // Reloading discards unsaved edits.
            case KeyEvent.KEYCODE_BUTTON_Y:
                // Restore cheats on Button Y
                reloadCheats();
                return (true);
            case KeyEvent.KEYCODE_BUTTON_X:
                // Save cheats on Button X
                saveCheats(cheatFilePath,cheats);
                finish();
                return (true);
            // After saving, super handles Back and closes the editor.
            case KeyEvent.KEYCODE_BACK:
                // Save cheats on Back
                saveCheats(cheatFilePath,cheats);
                // Follow through...
        }

        return (super.onKeyDown(keyCode,event));
    }

    @Override
    protected void onListItemClick(ListView l,View v,int position,long id)
    {
        super.onListItemClick(l,v,position,id);

        // Edit an existing cheat, or create a new one from the last row
        if (position < cheats.size()-1)
            showEditCheatDialog(position,false);
        else
            showNewCheatDialog(cheats.size()-1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Exits without saving. The result stays as the last save left it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && id == android.R.id.home)
        {
            // Exit editor on Cancel/home
            finish();
            return (true);
        }
        else if (id == R.id.Save)
        {
            // Save cheats on Apply/Save
            saveCheats(cheatFilePath,cheats);
            finish();
            return (true);
        }
        else if (id == R.id.New)
        {
            // New cheat on Append
            showNewCheatDialog(cheats.size()-1);
            return (true);
        }
        else if (id == R.id.Reset)
        {
            // Reset cheats
            cheats = loadCheats(cheatFilePath);
            cheats.add(parseCheat(getString(R.string.NewCheat)));
            adapter = new CheatList(this,whiteUi?R.layout.cheat_entry_white:R.layout.cheat_entry,cheats);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
            return (true);
        }
        return (super.onOptionsItemSelected(item));
    }

    protected ArrayList<Cheat> cheats;
    protected CheatList        adapter;

    private String     cheatFilePath;
    private boolean    whiteUi;
    private int addCheatsFromText(int pos, String text)
    {
      Pattern pattern   = getCheatPattern();
      // The appended space gives the last code in the text the same trailing separator as the
      // others.
      Matcher matcher   = pattern != null? pattern.matcher(text+" "):null;
      int     addedCount = 0;

      // If text contains cheats...
      if (matcher != null)
        while (matcher.find())
        {
            // Collapses whitespace runs and trims the ends. Invalid matches are skipped silently.
            Cheat cheat = parseCheat(matcher.group(0).replaceAll("\\s+"," ").replaceAll("^\\s+","").replaceAll("\\s+$",""));
            // Valid cheats go in at pos onward, keeping their order in the text.
            if (cheat.isValid()) { cheats.add(pos+addedCount,cheat); addedCount++; }
        }

      // If at least one cheat added, update the list
      if (addedCount > 0) adapter.notifyDataSetChanged();

      return (addedCount);
    }
    private void showNewCheatDialog(final int pos)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setText("");               // Initially empty
        input.setSingleLine(true);

        alert.setTitle(getString(R.string.EditCheat));
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int whichButton)
            {
                // No valid cheat in the text leaves the list unchanged.
                if (addCheatsFromText(pos,input.getText().toString()) <= 0)
                    Toast.makeText(getApplicationContext(),getString(R.string.BadCheat),Toast.LENGTH_SHORT).show();
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int whichButton)
            {
                // Canceled.
            }
        });
        alert.show();
    }

    /**
     * With remove set, bad input or Cancel deletes the entry. This file only passes false.
     */
    private void showEditCheatDialog(final int pos,final boolean remove)
    {
        // Get cheat we will edit
        final Cheat cheat = adapter.getCheat(pos);

        // Show input box
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setText(cheat.toString());
        input.setSingleLine(true);

        alert.setTitle(getString(R.string.EditCheat));
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Fix up the cheat code string
                String code = input.getText().toString().replaceAll("^ *","").replaceAll(" *$","").replaceAll("  *"," ");

                // If not a cheat, pop up an error
                if (isCheatLine(code))
                    cheat.load(code);
                else
                {
                    Toast.makeText(getApplicationContext(),getString(R.string.BadCheat),Toast.LENGTH_SHORT).show();
                    // Without remove, bad input leaves the existing cheat untouched.
                    if (!remove) return;
                    cheats.remove(pos);
                }

                // Update the modified list
                adapter.notifyDataSetChanged();
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Bad cheat: remove
                if (remove)
                {
                    cheats.remove(pos);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        alert.show();
    }

    /**
     * The result is set to OK when the file is written or deleted, and back to CANCELED when
     * writing fails.
     */
    private void saveCheats(String path,ArrayList<Cheat> list)
    {
        // Assume we saved cheats
        setResult(RESULT_OK);

        // If no cheats, delete cheat file, as no cheats left
        if (list.size() < 2)
        {
            // Delete the cached cheat file
            helper.getCachedFile(path).delete();
            return;
        }

        // Inform we are saving cheats
        Toast.makeText(getApplicationContext(),getString(R.string.SavingCheats).replaceAll("XXX",new Integer(list.size()-1).toString()).replace("YYY",path),Toast.LENGTH_SHORT).show();

        // Create buffer for saving cheats
        BufferedWriter out = null;

        try
        {
            // FileNotFoundException falls back to the cache path. Any other error cancels the
            // result, and the file may be partly written.
            try
            {
                // Try to create directly
                out = new BufferedWriter(new FileWriter(path));
            }
            catch (FileNotFoundException e)
            {
                // Did not work; try alternative cache path
                out = new BufferedWriter(new FileWriter(helper.getCachePath(path)));
            }

            // Keep saving until out of cheats, leaving out the last (new cheat) row
            for (Cheat cheat:list.subList(0,list.size()-1))
                // Skip bad cheats
                if (cheat.isValid())
                {
                    // Save cheat
                    out.write(cheat.toString());
                    out.newLine();
                }

            // Done
            out.close();
        }
        catch (Exception e) { setResult(RESULT_CANCELED); }
        finally { try { if (out != null) out.close(); } catch (Exception e) {} }
    }

    /**
     * A missing file or read error returns whatever was read so far, possibly an empty list. Lines
     * failing isCheatLine() are dropped.
     */
    private ArrayList<Cheat> loadCheats(String path)
    {
        ArrayList<Cheat> list = new ArrayList<Cheat>();

        try
        {
            // Open file for reading
            BufferedReader in = new BufferedReader(new FileReader(helper.getCachedFile(path)));

            while (true)
            {
                // Read next cheat
                String line = in.readLine();
                // Finish if no more lines
                if (line == null) break;
                // Save cheat if it is valid
                if (isCheatLine(line)) list.add(parseCheat(line));
            }
            // Finish reading cheats
            in.close();
        }
        catch (Exception e) {}

        return (list);
    }

    private void reloadCheats()
    {
        // Load the cheats
        cheats = loadCheats(cheatFilePath);
        // Add an empty cheat
        cheats.add(parseCheat(getString(R.string.NewCheat)));
        // Update list of cheats
        adapter = new CheatList(this,whiteUi?R.layout.cheat_entry_white:R.layout.cheat_entry,cheats);
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    //-----------------------------------------------------------------------------
    // Button Event Handlers
    //-----------------------------------------------------------------------------
    private AppSettings           helper;

    public void OnBtnDelete(View view)
    {
        // The button sits inside the row, so its parent gives the row position.
        int position = getListView().getPositionForView((View)(view.getParent()));

        if (position < cheats.size()-1)
        {
            cheats.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    public void OnBtnDown(View view)
    {
        int position = getListView().getPositionForView((View)(view.getParent()));

        // Keeps cheats above the placeholder, e.g. size 4 lets only positions 0 and 1 move down.
        if (position < cheats.size()-2)
        {
      Cheat cheat = cheats.get(position);
      cheats.remove(position);
      cheats.add(position+1, cheat);
      adapter.notifyDataSetChanged();
    }
    }

    public void OnBtnUp(View view)
    {
        int position = getListView().getPositionForView((View)(view.getParent()));

        // Row 0 cannot rise, and the placeholder never moves.
        if (position > 0 && position < cheats.size()-1)
        {
            Cheat cheat = cheats.get(position);
            cheats.remove(position);
            cheats.add(position-1, cheat);
            adapter.notifyDataSetChanged();
        }
    }
}
