/*
 * Stand-in for the Dropbox SDK's client, made from a request configuration and the access token
 * that sign-in (com.dropbox.core.android.a) gave. Its requests go to the stand-in service
 * com.dropbox.core.e.f.c, which keeps the account's files in a local folder.
 */
package com.dropbox.core.e;

import com.dropbox.core.e.f.c;
import com.dropbox.core.j;

public class a_2 extends d_2
{
  public a_2(j config,String accessToken)
  {
    super(new c(config,accessToken));
  }
}
