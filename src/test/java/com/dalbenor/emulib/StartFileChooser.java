package com.dalbenor.emulib;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The start command (see README): starts the launcher activity FileChooser on the folder given as
 * -Dfolder=... and prints what its screen shows. Not part of the test suite (surefire's default
 * name patterns skip it); run it with -Dtest=StartFileChooser.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFileChooser
{
  @Test
  public void start() throws Exception
  {
    String folder = new File(System.getProperty("folder",".")).getAbsolutePath();
    android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
    AppSettings.openPrefs(app).edit().putString("Path",folder).commit();
    FileChooser fc = Robolectric.buildActivity(FileChooser.class,new Intent(Intent.ACTION_MAIN)).setup().get();
    // A first start shows the changelog and the about text: dismissed as a user would, the
    // listing starts.
    for(android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
      d.cancel();
    // The listing runs on a thread of its own and hands its result back to the UI thread.
    for(int i=0;(i<100)&&(fc.getListAdapter()==null);++i)
    {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    System.out.println("== "+fc.getTitle());
    ListAdapter a = fc.getListAdapter();
    ListView lv = fc.getListView();
    for(int i=0;(a!=null)&&(i<a.getCount());++i)
    {
      View row = a.getView(i,null,lv);
      System.out.println(text(row,R.id.TextView01)+" | "+text(row,R.id.TextView02)+" | "+text(row,R.id.TextView03));
    }
  }

  private static String text(View row,int id)
  {
    TextView tv = (TextView)row.findViewById(id);
    return (tv!=null)? tv.getText().toString() : "";
  }
}
