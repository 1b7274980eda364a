/*
 * Snapshot of one visited page with its URL, HTML and scroll position, created only inside the
 * model package and read back through getters.
 */
package com.evvofen.v.yapikplus.model;

public class HistoryEntry {
   private int scrollPosition;
   private String html;
   private String url;

   HistoryEntry(String url, String html, int scrollPosition) {
      this.url = url;
      this.html = html;
      this.scrollPosition = scrollPosition;
   }

   public String getHtml() {
      return this.html;
   }

   public int getScrollPosition() {
      return this.scrollPosition;
   }

   public String getUrl() {
      return this.url;
   }
}
