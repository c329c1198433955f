/*
 * Stand-in for the Dropbox SDK's sign-in (com.dropbox.core.android): startOAuth2Authentication
 * opens the sign-in screen AuthActivity for the app key; getOAuth2Token then gives the token of
 * the last sign-in, or null.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Auth
{
  static volatile String token = null;

  /** Start sign-in for the app with the given key. */
  public static void startOAuth2Authentication(Context context,String appKey)
  {
    if((appKey==null)||appKey.equals("")) throw new IllegalArgumentException("No Dropbox app key");
    token = null;
    Intent intent = new Intent(context,AuthActivity.class).putExtra("KEY",appKey);
    if(!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /** The access token of the last sign-in, or null if it was cancelled. */
  public static String getOAuth2Token()
  {
    return token;
  }
}
