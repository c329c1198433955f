/*
 * Stand-in for the Dropbox SDK's sign-in screen, opened by Auth.startOAuth2Authentication for an
 * app key: "Allow" issues a new access token for the account, "Cancel" or Back issues none.
 * Declared in the manifest as <activity android:name="com.dropbox.core.android.AuthActivity" />.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;

public class AuthActivity extends Activity
{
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
        Auth.token = s.toString();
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
