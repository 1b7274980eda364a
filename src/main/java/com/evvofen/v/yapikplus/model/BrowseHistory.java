/*
 * Keeps a back stack of pages for each tab, keyed by tab id, beside the page now shown. push saves
 * the shown page with the caller's scroll position before replacing it. pop brings back the newest
 * saved page of the current tab. switchTab saves the shown page on the old tab and restores the
 * newest page of the new tab.
 */
package com.evvofen.v.yapikplus.model;

import android.util.SparseArray;

import java.util.Stack;

public class BrowseHistory {
   private String currentHtml;
   /**
    * -1 means no tab chosen yet; the first switchTab then saves nothing and returns null.
    */
   private int currentTabId = -1;
   private String currentUrl;
   private SparseArray<Stack<HistoryEntry>> stacksByTab = new SparseArray<>();

   private void restoreEntry(HistoryEntry entry) {
      this.currentUrl = entry.getUrl();
      this.currentHtml = entry.getHtml();
   }

   public HistoryEntry switchTab(int tabId, int scrollPosition) {
      HistoryEntry entry;
      if (this.currentTabId != -1) {
         // The scrollPosition belongs to the page being left, so it is stored with that page and
         // not applied to the restored one.
         this.stacksByTab.get(this.currentTabId).add(new HistoryEntry(this.currentUrl, this.currentHtml, scrollPosition));
         Stack<HistoryEntry> stack = this.stacksByTab.get(tabId);
         if (stack != null) {
            entry = stack.pop();
            this.restoreEntry(entry);
         } else {
            entry = null;
         }
      } else {
         entry = null;
      }

      this.currentTabId = tabId;
      return entry;
   }

   public String getCurrentUrl() {
      return this.currentUrl;
   }

   public void setCurrent(String url, String html) {
      this.currentUrl = url;
      this.currentHtml = html;
   }

   public void push(String url, String html, int scrollPosition) {
      Stack<HistoryEntry> stack = this.stacksByTab.get(this.currentTabId);
      if (stack == null) {
         this.stacksByTab.put(this.currentTabId, new Stack<>());
      } else {
         stack.add(new HistoryEntry(this.currentUrl, this.currentHtml, scrollPosition));
      }

      this.setCurrent(url, html);
   }

   public HistoryEntry pop() {
      Stack<HistoryEntry> stack = this.stacksByTab.get(this.currentTabId);
      HistoryEntry entry = null;
      if (stack != null) {
         if (!stack.isEmpty()) {
            entry = stack.pop();
            this.restoreEntry(entry);
         }
      }

      return entry;
   }
}
