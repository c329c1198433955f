/*
 * Stand-in for the Google Analytics v3 hit builder (com.google.analytics.tracking.android).
 * Builds the parameter map of one event hit; Tracker.send() logs it.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder
{
  private final Map<String,String> map = new LinkedHashMap<String,String>();

  private MapBuilder() {}

  /** An event hit: category, action, optional label and value. */
  public static MapBuilder createEvent(String category,String action,String label,Long value)
  {
    MapBuilder b = new MapBuilder();
    b.map.put("&t","event");
    b.map.put("&ec",category);
    b.map.put("&ea",action);
    if(label!=null) b.map.put("&el",label);
    if(value!=null) b.map.put("&ev",value.toString());
    return b;
  }

  public Map<String,String> build()
  {
    return new HashMap<String,String>(map);
  }
}
