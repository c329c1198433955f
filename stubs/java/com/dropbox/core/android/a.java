/*
 * Stand-in for the Dropbox SDK's sign-in (com.dropbox.core.android): a(context, appKey) opens this
 * sign-in screen for the app key; "Allow" issues a new access token for the account, "Cancel"
 * or Back issues none. a() then gives the token of the last sign-in, or null.
 * Declared in the manifest as <activity android:name="com.dropbox.core.android.a" />.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;

public class a extends Activity
{
  private static volatile String token = null;

  /** Start sign-in for the app with the given key. */
  public static void a(Context context,String appKey)
  {
    if((appKey==null)||appKey.equals("")) throw new IllegalArgumentException("No Dropbox app key");
    token = null;
    Intent intent = new Intent(context,a.class).putExtra("KEY",appKey);
    if(!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /** The access token of the last sign-in, or null if it was cancelled. */
  public static String a()
  {
    return token;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final String key = getIntent().getStringExtra("KEY");
    setTitle("Dropbox");
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(32,32,32,32);
    TextView text = new TextView(this);
    text.setText("Allow the app "+key+" to use the files in your Dropbox?");
    layout.addView(text);
    Button allow = new Button(this);
    allow.setId(android.R.id.button1);
    allow.setText("Allow");
    allow.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder(key).append('.');
        for(byte x : b) s.append(String.format("%02x",x&255));
        token = s.toString();
        finish();
      }
    });
    layout.addView(allow);
    Button cancel = new Button(this);
    cancel.setId(android.R.id.button2);
    cancel.setText("Cancel");
    cancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { finish(); }
    });
    layout.addView(cancel);
    setContentView(layout);
  }
}
