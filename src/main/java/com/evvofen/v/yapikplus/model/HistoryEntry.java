package com.evvofen.v.yapikplus.model;

/**
 * Read-only page record; the package-private constructor lets only the model package create
 * entries.
 */
public class HistoryEntry {
   private int scrollPosition;
   private String title;
   private String url;

   HistoryEntry(String url, String title, int scrollPosition) {
      this.url = url;
      this.title = title;
      this.scrollPosition = scrollPosition;
   }

   public String getTitle() {
      return this.title;
   }

   public int getScrollPosition() {
      return this.scrollPosition;
   }

   public String getUrl() {
      return this.url;
   }
}
