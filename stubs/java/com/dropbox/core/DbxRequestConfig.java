/*
 * Stand-in for the Dropbox SDK's request configuration: it names the client app that makes the
 * requests. The stand-in service (com.dropbox.core.v2.files.DbxUserFilesRequests) writes this name
 * in its request log.
 */
package com.dropbox.core;

public class DbxRequestConfig
{
  private final String clientIdentifier;

  public DbxRequestConfig(String clientIdentifier)
  {
    this.clientIdentifier = clientIdentifier;
  }

  @Override
  public String toString() { return clientIdentifier; }
}
