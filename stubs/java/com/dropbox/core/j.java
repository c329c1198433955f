/*
 * Stand-in for the Dropbox SDK's request configuration: it names the client app that makes the
 * requests. The stand-in service (com.dropbox.core.e.f.c) writes this name in its request log.
 */
package com.dropbox.core;

public class j
{
  private final String clientIdentifier;

  public j(String clientIdentifier)
  {
    this.clientIdentifier = clientIdentifier;
  }

  @Override
  public String toString() { return clientIdentifier; }
}
