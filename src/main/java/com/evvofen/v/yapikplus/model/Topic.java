package com.evvofen.v.yapikplus.model;

import java.util.ArrayList;
import java.util.List;

public class Topic {
   private Integer page;
   private List<String> images;
   private String url;
   private Integer totalPages;

   public Topic(String url) {
      this.url = url;
      this.images = new ArrayList<>();
   }

   public Integer getPage() {
      return this.page;
   }

   /**
    * The URL is kept; afterwards both topics share one image list, so addImages on either changes
    * both.
    */
   public void copyFrom(Topic other) {
      this.page = other.getPage();
      this.totalPages = other.getTotalPages();
      this.images = other.images;
   }

   public void setPage(Integer page) {
      this.page = page;
   }

   public void addImages(List<String> images) {
      // Appends as given; duplicate images are kept.
      this.images.addAll(images);
   }

   public String getUrl() {
      return this.url;
   }

   public void setTotalPages(Integer totalPages) {
      this.totalPages = totalPages;
   }

   public List<String> getImages() {
      return this.images;
   }

   public Integer getTotalPages() {
      return this.totalPages;
   }

   public boolean hasNoImages() {
      return this.images.isEmpty();
   }
}
