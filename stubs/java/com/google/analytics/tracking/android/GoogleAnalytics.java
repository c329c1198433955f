/*
 * Stand-in for the Google Analytics v3 tracking service (com.google.analytics.tracking.android).
 * Nothing is sent anywhere: each tracker writes its hits to the log (see Tracker).
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics
{
  private static GoogleAnalytics instance = null;
  private final Map<String,Tracker> trackers = new HashMap<String,Tracker>();

  private GoogleAnalytics() {}

  /** One instance per process. */
  public static synchronized GoogleAnalytics getInstance(Context context)
  {
    if(instance==null) instance = new GoogleAnalytics();
    return instance;
  }

  /** One tracker per property id. */
  public synchronized Tracker getTracker(String trackingId)
  {
    Tracker t = trackers.get(trackingId);
    if(t==null) { t = new Tracker(trackingId); trackers.put(trackingId,t); }
    return t;
  }
}
