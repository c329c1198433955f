/*
 * Shows a rotating cover-style picker of the game files in one folder and returns the chosen file
 * to the caller. onCreate takes the folder from a VIEW intent and keeps only files whose
 * screenshot or box art is cached. It fills a GalleryView through ImageAdapter. Selection changes
 * rewrite the title, the info lines and the badge images, and a click sets an OK result with a
 * content URI and finishes. Key events from the cfgIcade and cfgWmote modes and from the external
 * controller listener become ENTER or BACK, so the gallery's own navigation handles them. The
 * controller's pause, resume and exit follow the activity lifecycle.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileGallery extends Activity implements ControllerListener
{
    private AppSettings storage;
    private FrameLayout container;
    private GalleryView gallery;
    private ImageAdapter adapter;
    private String path;
    /**
     * Timestamp read from the LastTime preference; files modified after it get the NEW badge.
     */
    private long lastTime;
    private boolean showRealNames;
    /**
     * When true, tiles try the cached .box image before the .png; when false the order is
     * reversed.
     */
    private boolean showBAFirst;
    private boolean cfgIcade;
    private boolean cfgWmote;
    /**
     * Read from the hasWoS manifest meta-data; decides whether the WoS menu item is shown.
     */
    private boolean hasWos;
    private Controller controller;
    /**
     * Set on the first connect event and cleared only at creation, so it gates the connection
     * toasts.
     */
    private boolean mogaConnected;

    /**
     * Builds the third info line: "Folder" for a directory, otherwise a size plus the
     * last-modified date in the default locale format. Units are 1024-based: 2097152 bytes gives
     * "2.00MB", 1536 gives "1.50kB", and exactly 1024 stays "1024 bytes" because the kB test is
     * strictly greater.
     */
    private String describeFile (String name) {
        File f = new File (name);

        if (f.isDirectory())
            return "Folder";

        long size = f.length();
        String info = size >= 1024*1024 ? String.format("%.2f",size/1024.0/1024.0)+"MB" :
                      size > 1024 ? String.format("%.2f",size/1024.0)+"kB" :
                      String.format("%d",size) + " bytes";
        info += " (" + DateFormat.getDateInstance().format(new Date(f.lastModified()))+")";

        return info;
    }

    public void onCreate (Bundle state)
    {
        super.onCreate(state);

        storage = new AppSettings(this);
        // The result defaults to cancelled, so leaving by Back or Up, or closing on an empty
        // folder, reports no choice; only an item click replaces it.
        setResult(Activity.RESULT_CANCELED);

        controller = Controller.getInstance(this);
        mogaConnected = false;
        controller.init();
        // The Handler is created on the thread running onCreate, so controller callbacks arrive on
        // the main thread, like the key events they are turned into.
        controller.setListener(this, new Handler());

        Intent intent = getIntent();
        // Only a VIEW intent supplies the folder, taken from its data path; any other action
        // leaves path null.
        path = intent.getAction().equals(Intent.ACTION_VIEW) ? intent.getData().getPath() : null;

        SharedPreferences prefs = storage.getPreferences();
        // With no stored LastTime the default is the current time, so only files stamped later
        // than this launch would show as NEW.
        lastTime = prefs.getLong("LastTime", System.currentTimeMillis());
        showRealNames = prefs.getBoolean("ShowRealNames",true);
        showBAFirst = prefs.getBoolean("ShowBAFirst",false);
        cfgIcade = prefs.getBoolean("CfgICADE",false);
        cfgWmote = prefs.getBoolean("CfgWMOTE",false);

        try {
            PackageManager manager = getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            manager.getPackageInfo(getPackageName(), 0);
            // Any exception here, for example metaData being null when no meta-data is declared,
            // leaves hasWos false.
            hasWos = info.metaData.getBoolean("hasWoS");
        } catch (Exception e) {
            hasWos = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        if (storage.isTelevisionMode()) {
            AppSettings.setFullscreenPadding(this,prefs.getBoolean("AddOverscan", true));
        }

        setTitle (path);
        ArrayList<String>    paths = new ArrayList<String>();
        File f = new File(path);

        try {
            // Build list of potential candidates
            for (File tf : f.listFiles(new FCFactory.FCFilter())) {
                // Entries that pass the filter but are not regular files, such as folders, never
                // become tiles.
                if (!tf.isFile())
                    continue;

                String pathname = tf.getAbsolutePath();
                // A file is listed only if the cache holds its screenshot (.png) or box art
                // (.box), because the adapter has no other image to draw.
                if (storage.getCachedFile(pathname + ".png").exists() || storage.getCachedFile(pathname + ".box").exists()) {
                    paths.add(pathname);
                }
            }
        } catch (Exception e) {
            // A listing failure is only reported; the paths already collected are still used, and
            // an empty list closes the activity just below.
            Toast.makeText(this, "Failed listing " + f.getName() + ": " + e.toString(), Toast.LENGTH_SHORT).show();
        }

        // No games with box art, nothing to do
        if (paths.isEmpty()) {
            finish();
            return;
        }

        container = (FrameLayout)android.widget.FrameLayout.inflate(this, R.layout.gallery, null);
        gallery = new GalleryView(this);
        adapter = new FileGallery.ImageAdapter(this,paths);

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = adapter.getPath(position);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content:///"+Uri.encode(path)));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) container.findViewById(R.id.TextView01);
                TextView tv2 = (TextView) container.findViewById(R.id.TextView02);
                TextView tv3 = (TextView) container.findViewById(R.id.TextView03);
                String path = adapter.getPath(position);
                String txt = null;

                // With ShowRealNames on, FileInfo.getRealName may supply a title. If it returns
                // null, the label falls back to the text after the last slash.
                if (showRealNames)
                    txt = FileInfo.getRealName(getApplicationContext(),path);

                tv.setText(txt != null ? txt : path.replaceAll("^.*/",""));
                tv2.setText(new FileInfo(path).toString());
                tv3.setText(describeFile(path));

                // Only the last extension is removed: /roms/game.gba gives /roms/game, which the
                // sav, cht, ips, vba and pal badges check. The mid badge instead appends to the
                // full path, as /roms/game.gba.mid. Resource id 0 clears a badge.
                String basename = path.replaceFirst("\\.[^\\.]*$","");
                ((ImageView) container.findViewById(R.id.ImageSAV)).setImageResource (new File(basename+".sav").exists() ? R.drawable.label_sav : 0);
                ((ImageView) container.findViewById(R.id.ImageCHT)).setImageResource (new File(basename+".cht").exists() ? R.drawable.label_cht : 0);
                ((ImageView) container.findViewById(R.id.ImageIPS)).setImageResource (new File(basename+".ips").exists() ? R.drawable.label_ips : 0);
                ((ImageView) container.findViewById(R.id.ImageNEW)).setImageResource (new File(path).lastModified() > lastTime ? R.drawable.label_new : 0);
                ((ImageView) container.findViewById(R.id.ImageMID)).setImageResource (new File(path+".mid").exists() ? R.drawable.label_mid : 0);
                ((ImageView) container.findViewById(R.id.ImageVBA)).setImageResource (new File(basename+".vba").exists() ? R.drawable.label_vba : 0);
                ((ImageView) container.findViewById(R.id.ImagePAL)).setImageResource (new File(basename+".pal").exists() ? R.drawable.label_pal : 0);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                TextView tv = (TextView) container.findViewById(R.id.TextView01);
                TextView tv2 = (TextView) container.findViewById(R.id.TextView02);
                TextView tv3 = (TextView) container.findViewById(R.id.TextView03);

                tv.setText(storage.getAppName());
                tv2.setText(null);
                tv3.setText(paths.size() + " titles");
                ((ImageView) container.findViewById(R.id.ImageSAV)).setImageResource (0);
                ((ImageView) container.findViewById(R.id.ImageCHT)).setImageResource (0);
                ((ImageView) container.findViewById(R.id.ImageIPS)).setImageResource (0);
                ((ImageView) container.findViewById(R.id.ImageNEW)).setImageResource (0);
                ((ImageView) container.findViewById(R.id.ImageMID)).setImageResource (0);
                ((ImageView) container.findViewById(R.id.ImageVBA)).setImageResource (0);
                ((ImageView) container.findViewById(R.id.ImagePAL)).setImageResource (0);
            }
        });

        gallery.setAdapter(adapter);
        gallery.setSpacing(75);
        // Starts on the middle title, for example index 2 of 5 or 2 of 4, with animation.
        gallery.setSelection(paths.size()/2,true);
        gallery.setAnimationDuration (1000);
        gallery.setFocusableInTouchMode(true);
        gallery.setFocusable (true);
        // Added at index 0, so the gallery is drawn beneath the inflated text and badge views,
        // because FrameLayout draws children in order.
        container.addView(gallery,0);

        setContentView(container);
        // Focus goes to the gallery so key and controller navigation reach it without a touch
        // first.
        gallery.requestFocus();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_menu, menu);
        // The WoS entry appears only when the manifest meta-data enabled it.
        if (!hasWos)
            menu.findItem (R.id.WoS).setVisible(false);
        return true;
    }

    protected void onDestroy() {
        if (controller != null)
            controller.exit();

        // The controller is released before the settings session is ended and the activity torn
        // down.
        storage.endSession();
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // In cfgIcade mode each key is mapped first. A null mapping swallows the key. A key that
        // maps to a different code is dispatched again as a new event and consumed here, so the
        // mapped key comes back through this method.
        if (cfgIcade) {
            event = InputHandler.mapRemoteKeyEvent(event);
            if (event==null)
                return true;
            if (event.getKeyCode() != keyCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }

        // Wiimote configuration: translate its key events
        if (cfgWmote) {
            // The cfgWmote translation uses the same re-dispatch scheme; keys whose code is
            // unchanged fall through to the gamepad mapping below.
            event = InputHandler.mapLegacyKeyEvent(event);
            if (event.getKeyCode() != keyCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }

        switch (keyCode)
        {
            // Confirm buttons become ENTER with the same down or up action, which Gallery treats
            // as pressing the selected item and so reaches the click listener. The cancel-style
            // buttons below become BACK, which closes the activity with the cancelled result.
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_START:
                dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
                return true;

            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
                dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Mirrors onKeyDown for the release half, so each translated press gets a matching
        // translated release.
        if (cfgIcade) {
            event = InputHandler.mapRemoteKeyEvent(event);
            if (event==null)
                return true;
            if (event.getKeyCode() != keyCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }

        // Wiimote configuration: translate its key events
        if (cfgWmote) {
            event = InputHandler.mapLegacyKeyEvent(event);
            if (event.getKeyCode() != keyCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_START:
                dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
                return true;

            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
                dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The rebuilt platform event keeps only the action and key code. It goes through
     * dispatchKeyEvent and so through the same mapping in onKeyDown and onKeyUp.
     */
    @Override
    public void onKeyEvent(com.bda.controller.KeyEvent evt)
    {
        // translate Moga events into standard events to avoid having to handle them separately
        dispatchKeyEvent(new KeyEvent(evt.getAction(), evt.getKeyCode()));
    }

    /**
     * Analog motion from the external controller is ignored; navigation relies on its key events.
     */
    @Override
    public void onMotionEvent(MotionEvent evt)
    {
    }

    @Override
    public void onStateEvent(StateEvent evt)
    {
        if (evt.getState() == StateEvent.STATE_CONNECTION)
        {
            // After one connection has been seen, both connect and disconnect notices are shown; a
            // disconnect before any connect stays silent.
            if (evt.getAction()==StateEvent.ACTION_CONNECTED)
                mogaConnected = true;
            if (mogaConnected)
                Toast.makeText(this, getString(evt.getAction()==StateEvent.ACTION_CONNECTED ? R.string.MogaON : R.string.MogaOFF),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem mi)
    {
        int id = mi.getItemId();
        // Up in the action bar just finishes, so the result stays cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && id==android.R.id.home) {
            finish();
            return true;
        } else if (id==R.id.Help) {
            storage.openFaq();
            return true;
        } else if (id==R.id.Tell) {
            storage.trackScreen ("AppShare");
            storage.shareScreenshot(null, null, null);
            return true;
        } else if (id==R.id.WoS) {
            try {
                // The WorldOfSpectrum activity is looked up by name at runtime. If the class is
                // missing or starting it fails, the exception is swallowed and the item still
                // counts as handled.
                Class cls = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");
                startActivity (new Intent (Intent.ACTION_MAIN, null, getBaseContext(), cls));
                storage.trackScreen ("WoS");
            } catch (Exception _e) { }
            return true;
        }
        // Returning false for other ids lets the framework try further handlers.
        return false;
    }

    protected void onPause() {
        // The controller is paused before the activity and resumed after it, in the reverse order
        // of the two calls.
        if (controller != null)
            controller.onPause();
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        if (controller != null)
            controller.onResume();
    }

    /**
     * Serves the candidate path list built in onCreate. A position indexes straight into that
     * list, and each item id equals its position.
     */
    public class ImageAdapter extends BaseAdapter
    {
        private ArrayList<String> paths;
        private Context context;

        public ImageAdapter(Context c, ArrayList<String> p)
        {
            context = c;
            paths = p;
        }

        public String getPath (int position) { return paths.get(position); }
        public int getCount() { return paths.size(); }
        public Object getItem(int position) { return getPath(position); }
        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            ImageView iv;

            // Recycled views are reused as ImageViews. New ones get a fixed 130x130 cell, the size
            // GalleryView reads from the layout params to find the centre it rotates about.
            if (v == null)
            {
                iv = new ImageView(context);
                iv.setLayoutParams(new Gallery.LayoutParams(130, 130));
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                v = iv;
            }
            else
                iv = (ImageView) v;

            // showBAFirst picks which cached image to try first. onCreate admitted only paths that
            // have at least one of the two, so the fallback covers the other.
            File image = showBAFirst ?
                    storage.getCachedFile (paths.get(position)+".box") :
                    storage.getCachedFile (paths.get(position)+".png");
            if (!image.exists())
                image = showBAFirst ?
                        storage.getCachedFile (paths.get(position)+".png") :
                        storage.getCachedFile (paths.get(position)+".box");

            // The bitmap is decoded from disk on every call, including when a view is rebound.
            // Anti-aliasing smooths it while the gallery rotates and scales the tile.
            iv.setImageBitmap (BitmapFactory.decodeFile(image.getAbsolutePath()));
            BitmapDrawable d = (BitmapDrawable)iv.getDrawable();
            d.setAntiAlias(true);
            return iv;
        }
    }

    /**
     * A Gallery that tilts each child about the Y axis and moves it along the camera's z axis by
     * its distance from the centre. This uses static transformations, which the constructor
     * enables.
     */
    public static class GalleryView extends Gallery {
        private Camera camera = new Camera();
        private int maxRotation = 60;
        private int zDepth = -400;
        private int usableWidth;
        private int centerX;

        public GalleryView(Context ctx) {
            super(ctx);
            setStaticTransformationsEnabled(true);
        }

        @Override
        protected boolean getChildStaticTransformation(View child, Transformation t) {

         final int childWidth = child.getWidth();
         final int childCenterX = child.getLeft() + childWidth/2;
         int rotationAngle = 0;

         t.clear();
         t.setTransformationType(Transformation.TYPE_MATRIX);

         if (childCenterX == centerX)
             rotationAngle = 0;
         else {
             // The angle grows with the offset from the centre and reaches maxRotation at half the
             // usable width. With usableWidth 1000 and centerX 500, a child centred at 250 gets
             // (250*2/1000)*60 = 30 degrees, and one at -100 gets 72, which is clamped to 60.
             // Children left of centre get positive angles.
             rotationAngle = (int)(((float)(centerX - childCenterX)* 2.0f/ (float)usableWidth) * maxRotation);
             if (Math.abs(rotationAngle) > maxRotation)
                 rotationAngle = (rotationAngle < 0) ? -maxRotation : maxRotation;
         }

         camera.save();
         final Matrix matrix = t.getMatrix();
         int imgWidth = child.getLayoutParams().width;
         int imgHeight = child.getLayoutParams().height;
         int rotation = Math.abs(rotationAngle);

         // Depth starts at zDepth and becomes less negative with tilt: 30 degrees gives -400 +
         // 52.5 = -347.5, while an untilted centre child stays at -400.
         camera.translate(0.0f, 0.0f, zDepth + 1.75f*rotation);
         camera.rotateY(rotationAngle);
         camera.getMatrix(matrix);
         // Shifting by minus half the 130x130 cell before the camera matrix and back afterwards
         // makes the rotation pivot on the child's centre, not its top-left corner. The save and
         // restore keep the shared Camera free of leftover state between children.
         matrix.preTranslate(-imgWidth/2, -imgHeight/2);
         matrix.postTranslate(imgWidth/2, imgHeight/2);
         camera.restore();

         return true;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged (w,h,oldw,oldh);
            // Padding is excluded so the angle formula measures offsets within the drawable area;
            // both values are only meaningful after the first size change.
            usableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            centerX = usableWidth/2 + getPaddingLeft();
        }
    }
}
