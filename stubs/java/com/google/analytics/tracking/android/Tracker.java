/*
 * Stand-in for the Google Analytics v3 tracker (com.google.analytics.tracking.android).
 * send() goes to no server: it writes one log line per hit, naming the property id.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker
{
  private final String trackingId;

  Tracker(String trackingId)
  {
    this.trackingId = trackingId;
  }

  public void send(Map<String,String> params)
  {
    Log.i("GAv3","Hit "+trackingId+" "+new TreeMap<String,String>(params));
  }
}
