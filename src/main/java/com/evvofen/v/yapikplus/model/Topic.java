package com.evvofen.v.yapikplus.model;

import java.util.ArrayList;
import java.util.List;

public class Topic {
   private Integer page;
   private List<String> tags;
   private String title;
   private Integer totalPages;

   public Topic(String title) {
      this.title = title;
      this.tags = new ArrayList<>();
   }

   public Integer getPage() {
      return this.page;
   }

   /**
    * Title is kept; afterwards both topics share one tags list, so addTags on either changes both.
    */
   public void copyFrom(Topic other) {
      this.page = other.getPage();
      this.totalPages = other.getTotalPages();
      this.tags = other.tags;
   }

   public void setPage(Integer page) {
      this.page = page;
   }

   public void addTags(List<String> tags) {
      // Appends as given; duplicate tags are kept.
      this.tags.addAll(tags);
   }

   public String getTitle() {
      return this.title;
   }

   public void setTotalPages(Integer totalPages) {
      this.totalPages = totalPages;
   }

   public List<String> getTags() {
      return this.tags;
   }

   public Integer getTotalPages() {
      return this.totalPages;
   }

   public boolean isTagsEmpty() {
      return this.tags.isEmpty();
   }
}
