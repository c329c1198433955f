package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//
// Activity for the State Exchange - lists states shared by others for the
// current ROM, uploads the current state and downloads a selected one
//

public class StateExchange extends ListActivity {

    private String   statePath;
    private File     stateFile;
    private File     screenFile;
    private AppSettings helper;

    private ArrayList<StateEntry> stateList;
    private StateAdapter          adapter;
    private boolean               whiteUi;

//*****************************************************************************
// GET LIST FOR STATE EXCHANGE - IF A NAME IS PASSED, THE CURRENT STATE AND
// SCREEN ARE UPLOADED UNDER THAT NAME
//*****************************************************************************

    @SuppressWarnings("resource")
    private ArrayList<StateEntry> fetchStateList(String stateName, String statePath)
    {
        String stateId = FileInfo.getGameId(statePath);

        if (stateId == null)
            return null;

        final StateEntry upload = new StateEntry(0, null, 0);
        ArrayList<StateEntry> list = new ArrayList<StateEntry>();

        list.add(upload); // first entry is the place holder to upload MY states

//
// READ STATE AND SCREEN FOR POSSIBLE UPLOAD
//

        stateFile  = helper.getCachedFile(statePath.matches("^.*\\.[^/\\.]*$") ? statePath.replaceAll("\\.[^/\\.]*$", ".sta")
                                                                               : statePath + ".sta");
        screenFile = helper.getCachedFile(statePath + ".png");

        byte [] stateData  = null;
        byte [] screenData = null;

        if (stateName != null)
        {
            stateData = readFile(stateFile);

            if (stateData != null)
                screenData = readFile(screenFile);

            if (screenData == null)
                stateData = null;
        }

//
// EXECUTE THE NETWORK COMMANDS
//

        HttpURLConnection connection = null;
        InputStream       input      = null;
        OutputStream      output     = null;

        try {
            URL url = new URL("http://www.savestates.example/exchange/");

            connection = (HttpURLConnection) url.openConnection();

            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            Uri.Builder builder = new Uri.Builder();

            builder.appendQueryParameter("action", "list");
            builder.appendQueryParameter("id",     stateId);
            builder.appendQueryParameter("name",   (stateName == null) ? "" : stateName);

            if (stateData != null)
                builder.appendQueryParameter("state", Base64.encodeToString(stateData, Base64.DEFAULT));

            if (screenData != null)
                builder.appendQueryParameter("screen", Base64.encodeToString(screenData, Base64.DEFAULT));

            output = connection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
            writer.write(builder.build().getEncodedQuery());
            writer.flush();
            writer.close();
            output.close();

            connection.connect();
            input = connection.getInputStream();

        } catch (Exception e) {
            try {
                if (output != null)
                    output.close();
            } catch (Exception e2) { }
            return null;
        }

//
// FETCH THE LIST OF STATES WITH KEYS ASSOCIATED WITH THIS PARTICULAR STATE
//

        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            Pattern pattern = Pattern.compile("<key>(\\d+)</key><name>(.+)</name><date>(\\d+)</date>");
            Matcher matcher;
            String  line = null;

            while ((line = r.readLine()) != null) {
                for (matcher = pattern.matcher(line); matcher.find(); )
                    list.add(new StateEntry(Integer.parseInt(matcher.group(1)), matcher.group(2), Long.parseLong(matcher.group(3))));
            }

        } catch (Exception e) { return null; }

//
// CLOSE BOTH STREAMS WHETHER OR NOT AN EXCEPTION OCCURRED
//

        finally {
            try {
                if (input != null)
                    input.close();
            } catch (Exception e) { }
            try {
                if (output != null)
                    output.close();
            } catch (Exception e) { }
        }

        return list;
    }

//*****************************************************************************
// DOWNLOAD AND SAVE A STATE FILE - IF STATE HAS ALREADY BEEN FETCHED, THEN
// IT USES THE CACHED INFORMATION AND AVOIDS A NEW NETWORK OPERATION
//*****************************************************************************

    private void downloadState(final StateEntry entry)
    {
        final ProgressDialog dialog = new ProgressDialog(this);

        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.DownloadingState));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

//
// CALLED WHEN THE STATE IS DOWNLOADED AT THE END OF THE RUN METHOD
//

        final Handler        handler  = new Handler();
        final StateExchange activity  = this;

        Runnable notify = new Runnable() {
            public void run() {
                if (entry.state != null)
                    try {
                        FileOutputStream output = null;

                        try {
                            output = new FileOutputStream(stateFile, false);
                        } catch (FileNotFoundException e) {
                            output = new FileOutputStream(helper.getCachePath(stateFile.getAbsolutePath()), false);
                        }

                        try {
                            output.write(entry.state);
                        } finally {
                            output.close();
                        }

                        if (entry.screen != null) {
                            try {
                                output = new FileOutputStream(screenFile, false);
                            } catch (FileNotFoundException e) {
                                output = new FileOutputStream(helper.getCachePath(screenFile.getAbsolutePath()), false);
                            }

                            try {
                                entry.screen.compress(Bitmap.CompressFormat.PNG, 0, output);
                            } finally {
                                output.close();
                            }
                        }

                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();

                    } catch (Exception e) { };

                dialog.dismiss();
            }
        };

//
// DOWNLOAD STATE DATA FROM THE EXCHANGE SERVER
//

        new Thread() {
            public void run() {
                try {
                    entry.loadState();
                } catch (Exception e) { }

//
// BACK TO UI THREAD TO SAVE THE DOWNLOADED STATE
//

                handler.post(notify);
            }
        }.start();
    }

//*****************************************************************************
// UPDATE THE LIST FOR STATE EXCHANGE - IF A NAME IS PASSED, THE CURRENT STATE
// IS UPLOADED UNDER THAT NAME
//*****************************************************************************

    private void loadList(final String stateName)
    {
        final ProgressDialog dialog = new ProgressDialog(this);

        dialog.setCancelable(false);
        dialog.setMessage(getString((stateName != null) ? R.string.UploadingState
                                                        : R.string.ListingStates));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

//
// CALLED WHEN THE STATE LIST IS FETCHED AT THE END OF THE RUN METHOD
//

        final Handler handler = new Handler();

        Runnable notify = new Runnable() {
            public void run() {
                if (stateList != null) {
                    adapter = new StateAdapter(getBaseContext(), whiteUi ? R.layout.list_entry_white : R.layout.list_entry, stateList);
                    setListAdapter(adapter);
                }

                dialog.dismiss();
            }
        };

//
// FETCH STATE LIST FROM THE EXCHANGE SERVER
//

        new Thread() {
            public void run() {
                try {
                    stateList = fetchStateList(stateName, statePath);
                } catch (Exception e) { }

//
// BACK TO UI THREAD TO SHOW THE LIST
//

                handler.post(notify);
            }
        }.start();
    }

//*****************************************************************************
// RETURN THE CONTENTS OF A FILE (OR NULL) AS A BYTE ARRAY
//*****************************************************************************

    private byte[] readFile(File file)
    {
        try {
            int         length = (int)file.length();

            if (length <= 0)
                return null;

            byte []     bytes  = new byte[length];
            InputStream input  = new BufferedInputStream(new FileInputStream(file));

            try {
                if (input.read(bytes, 0, length) != length)
                    bytes = null;
            } finally {
                input.close();
            }

            return bytes;

        } catch (Exception e) {  }

        return null;
    }

//*****************************************************************************
// RESET THE CONTENT VIEW TO THE LIST DURING CONFIGURE CHANGE
//*****************************************************************************

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setContentView(getListView());
    }

//*****************************************************************************
// START OF ACTIVITY -- INITIALIZE USER INTERFACE
//*****************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        helper      = new AppSettings(this);
        statePath   = null;
        stateList   = null;
        adapter     = null;
        screenFile  = null;
        stateFile   = null;

        SharedPreferences prefs = helper.getPreferences();

//
// ALL THE UI ELEMENTS ARE CODED TO FOLLOW THIS COLOR SCHEME HERE
//

        whiteUi  = prefs.getBoolean("WhiteUI", true);

//
// CHECK TO SEE WHAT WAS PASSED IN INTENT TO SEE IF THERE IS A ROM PRESENT
// IF SO USE IT, ELSE SHUT DOWN
//

        setResult(Activity.RESULT_CANCELED);

        if (getIntent().getAction().equals(Intent.ACTION_VIEW))
            statePath = getIntent().getData().getPath();

        if (statePath == null) {
            finish(); // no ROM given, nothing to do
            return;
        }

//
// ENABLE THE ACTION BAR BACK BUTTON AND TV OVERSCAN PADDING
//

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        if (helper.isTelevisionMode()) {
            AppSettings.setFullscreenPadding(this, prefs.getBoolean("AddOverscan", true));
        }

//
// CONFIGURE THE LIST FOR WHITE/BLACK AND PEPPER / LIGHT STRIPES
//

        int[]       colors = {0x808080, 0xff808080};
        ListView    list   = getListView();

        list.setBackgroundResource(whiteUi ? R.drawable.stripes
                                           : R.drawable.carbonfibre);

        list.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        list.setDividerHeight(2);

//
// FETCH AND SHOW STATES FOR THIS ROM
//

        loadList(null);
    }

//*****************************************************************************
// CALLED AT THE END OF ACTIVITY -- RELEASE USER INTERFACE RESOURCES
//*****************************************************************************

    @Override
    protected void onDestroy()
    {
        helper.endSession();
        super.onDestroy();
    }

//*****************************************************************************
// ALLOW USER TO UPLOAD MY STATE, OR SELECT A STATE TO DOWNLOAD FOR RUN
//*****************************************************************************

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        final StateEntry entry = adapter.getEntry(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) { dlg.dismiss(); }
        });

//
// THIS ACTION TO UPLOAD MY STATE - DISPLAY ITS DIALOG AND UPLOAD ON COMMIT
//

        final StateExchange activity = this;

        if (entry == null) {
            final EditText input  = new EditText(this);
            

            builder.setTitle(getString(R.string.UploadState));
            builder.setMessage(getString(R.string.UploadState_Msg));
            builder.setView(input);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    String name = input.getText().toString()
                                               .replaceAll("^\\s+", "")
                                               .replaceAll("\\s+$", "");

                    if (!name.equals("")) loadList(name);
                    else AppSettings.showMessageDialog(activity, getString(R.string.UploadState),
                                                                 getString(R.string.DescribeState_Msg), "Ok");
                }
            });
        }

//
// THIS ACTION TO DOWNLOAD AND PLAY ANOTHERS STATE
//

        else {

// -------------------------------------------------------------------------------

            if (helper.isUnlistedPackage())
            {
                helper.openMarket(helper.getDeluxePackage(), getString(R.string.NoFeature_Msg).replace("XXX", helper.getAppName()));
                helper.trackScreen("ExchStatesBlock");
                return;
            }

// -------------------------------------------------------------------------------

            builder.setTitle(getString(R.string.DownloadState));
            builder.setMessage(getString(R.string.DownloadState_Msg));

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) { downloadState(entry); }
            });
        }

        builder.create().show();
    }

//*****************************************************************************
// HANDLE ACTION BAR BACK BUTTON CLICK
//*****************************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }

        return super.onOptionsItemSelected(item);
    }

//*****************************************************************************
// INNER CLASS THAT HANDLES THE LINKAGE BETWEEN STATE DB ENTRY AND VIEW
//*****************************************************************************

    private class StateAdapter extends ArrayAdapter {
        private ArrayList<StateEntry> entries;
        private Context               context;
        private int                   layoutId;

        public StateAdapter(Context context, int layoutId, ArrayList<StateEntry> list) {
            super(context, layoutId, list);

            entries         = list;
            this.context    = context;
            this.layoutId   = layoutId;
        }

        public StateEntry getEntry(int position) {
            return (position > 0) ? entries.get(position) : null;
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public View getView(final int position, View contentView, ViewGroup parent) {
            final StateEntry  entry      = (position > 0) ? entries.get(position) : null;
            final int         width      = parent.getWidth();
            final TextView    title;
            final TextView    text;
            final ImageView   screen;

//
// NECESSITY TO MANUALLY "FLATTEN" MY LAYOUT FILE
//

            if (contentView == null) {
                contentView = LayoutInflater.from(context).inflate(layoutId, null);
            }

//
// MANUALLY DO ALTERNATING ROW COLORS
//

            int color = (position & 1) != 0 ? 0x40000000 : 0;

            contentView.setBackgroundColor(color);

            title       = (TextView)contentView.findViewById(R.id.TextView01);
            text        = (TextView)contentView.findViewById(R.id.TextView02);
            screen      = (ImageView)contentView.findViewById(R.id.ImageView01);
            screen.setImageBitmap(null); // clears any previous thumbnail
            screen.setBackgroundResource(0); // gone until bitmap computed
            screen.setTag(entry); // the entry this (possibly reused) view now shows

            if (entry == null) {
                title.setText(getString(R.string.UploadState_Title));
                text.setText(getString(R.string.UploadState_Text));
            }
            else {
                title.setText((entry.date > 0) ? DateFormat.getDateTimeInstance().format(new Date(entry.date * 1000)) : "");
                text.setText((entry.name != null) ? entry.name : "");

//
// AFTER FLATTENING, HERE ARE THE STEPS TO GET THE SCREEN THUMBNAIL
//   1. DEFINE A CALLBACK TO RUN ON THE UI THREAD
//   2. SPAWN THREAD TO CALL THE NETWORK FUNCTION
//   3. WHEN NETWORK COMPLETES, THREAD POSTS THE CALLBACK TO UI THREAD
//   4. UI THREAD AUGMENTS PROPERTIES AND SETS NEW VALUES OF MANAGED OBJECTS
//

                final Handler handler  = new Handler();
                final StateEntry  item = entry;

                final Runnable notify = new Runnable() {
                    public void run() {
                        if (screen.getTag() != item) return; // view reused for another entry
                        Bitmap b = item.screen;
                        int    thumbWidth = (width > 0) ? (width / 3) : 192;

                        screen.setImageBitmap(b);
                        screen.setBackgroundResource(R.drawable.shadow);
                        screen.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        screen.setMinimumHeight((b != null) ? (b.getHeight() * thumbWidth / b.getWidth()) : (thumbWidth * 3 / 4));
                        screen.setMinimumWidth(thumbWidth);
                    }
                };

//
// STEP 2 - SPAWN THREAD TO CALL THE NETWORK FUNCTION
//

                new Thread() {
                    public void run() {
                        try {
                            item.loadScreen();

//
// BACK TO UI THREAD TO SHOW THE THUMBNAIL
//

                            handler.post(notify);

                        } catch (Exception e) { }
                   }
                }.start();
            }

            return contentView;
        }
    }

//*****************************************************************************
// INNER CLASS THAT WRAPS EACH ENTRY STORED IN OUR STATE TABLE
//*****************************************************************************

    private static class StateEntry {
        public  String   name;
        public  int      key;
        public  long     date;
        public  Bitmap   screen;
        public  byte []  state;

        public StateEntry(int key, String name, long date)
        {
            super();

            this.key    = key;
            this.date   = date;
            this.name   = name;
            this.screen = null;
            this.state  = null;
        }

//*****************************************************************************
// RETURNS A BITMAP OBJECT REFERENCING THE HUGE STATE SCREEN IMAGE
//*****************************************************************************

        @SuppressWarnings("resource")
        public Bitmap loadScreen()
        {
            if (screen != null)
                return screen;

            InputStream is = null;

            try {
                URL           url  = new URL("http://www.savestates.example/exchange/?action=screen&key=" + key);
                URLConnection conn = url.openConnection();

                is = new BufferedInputStream(conn.getInputStream());
                screen = BitmapFactory.decodeStream(is);

            } catch (Exception e) { screen = null; }
            finally {
                try {
                    if (is != null)
                        is.close();
                } catch (Exception e) { };
            }

            return screen;
        }

//*****************************************************************************
// RETURNS A BYTE ARRAY REFERENCING THE GIGANTIC STATE IMAGE IN MEMORY
//*****************************************************************************

        public byte[] loadState()
        {
            if (state != null)
                return state;

            InputStream is         = null;
            int         streamLen;

            try {
                URL           url  = new URL("http://www.savestates.example/exchange/?action=state&key=" + key);
                URLConnection conn = url.openConnection();

                streamLen = conn.getContentLength();

                if (streamLen > 0) {
                    is = new BufferedInputStream(conn.getInputStream());
                    state = new byte[streamLen];

                    for (int nread, offset = 0; offset < streamLen; offset += nread)
                        if ((nread = is.read(state, offset, (streamLen - offset))) <= 0) {
                            state = null;
                            break;
                        }
                }

            } catch (Exception e) { state = null; }
            finally {
                try {
                    if (is != null)
                        is.close();
                } catch (Exception e) { };
            }

            return state;
        }
    }
}
