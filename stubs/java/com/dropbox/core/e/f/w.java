/*
 * Stand-in for the Dropbox SDK's folder listing result: one page of entries, the cursor that
 * fetches the next page and whether more entries remain.
 */
package com.dropbox.core.e.f;

import java.util.List;

public class w
{
  private final List<aa> entries;
  private final String cursor;
  private final boolean hasMore;

  w(List<aa> entries,String cursor,boolean hasMore)
  {
    this.entries = entries;
    this.cursor = cursor;
    this.hasMore = hasMore;
  }

  /** This page's entries (a list the caller may extend). */
  public List<aa> a() { return entries; }

  /** Cursor for the next page. */
  public String b() { return cursor; }

  /** True when more entries remain after this page. */
  public boolean c() { return hasMore; }
}
