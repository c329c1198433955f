/*
 * Stand-in for the Dropbox SDK's folder listing result: one page of entries, the cursor that
 * fetches the next page and whether more entries remain.
 */
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult
{
  private final List<Metadata> entries;
  private final String cursor;
  private final boolean hasMore;

  ListFolderResult(List<Metadata> entries,String cursor,boolean hasMore)
  {
    this.entries = entries;
    this.cursor = cursor;
    this.hasMore = hasMore;
  }

  /** This page's entries (a list the caller may extend). */
  public List<Metadata> getEntries() { return entries; }

  /** Cursor for the next page. */
  public String getCursor() { return cursor; }

  /** True when more entries remain after this page. */
  public boolean getHasMore() { return hasMore; }
}
