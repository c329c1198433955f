/*
 * Stand-in for the Dropbox SDK's client, made from a request configuration and the access token
 * that sign-in (com.dropbox.core.android.Auth) gave. Its requests go to the stand-in service
 * com.dropbox.core.v2.files.DbxUserFilesRequests, which keeps the account's files in a local folder.
 */
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

public class DbxClientV2 extends DbxClientV2Base
{
  public DbxClientV2(DbxRequestConfig config,String accessToken)
  {
    super(new DbxUserFilesRequests(config,accessToken));
  }
}
