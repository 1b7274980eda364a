package com.evvofen.v.yapikplus.parser;

import com.evvofen.v.yapikplus.model.Topic;
import com.evvofen.v.yapikplus.network.YaplakalApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Pages through an attachment gallery. The topic's URL is the gallery's; each call fetches
 * its next page (?page=N) and runs on a worker thread, since the request is synchronous.
 * A gallery page lists its previews as {@code .gallery img} and names its page count in the
 * {@code data-pages} attribute of {@code .gallery}.
 */
public class TopicImageCollector {

    private final YaplakalApi api;

    public TopicImageCollector(YaplakalApi api) {
        this.api = api;
    }

    public void collectImages(Topic topic) {
        final int page = topic.getPage() == null ? 1 : topic.getPage() + 1;
        if (topic.getTotalPages() != null && page > topic.getTotalPages()) return;

        final String url = topic.getUrl() + (topic.getUrl().contains("?") ? "&" : "?") + "page=" + page;
        int totalPages = page;
        try {
            final Document document = api.fetchPageCall(url).execute().body();
            if (document != null) {
                final List<String> images = new ArrayList<>();
                for (Element image : document.select(".gallery img[src]")) {
                    images.add(image.absUrl("src"));
                }
                topic.addImages(images);
                totalPages = Math.max(page, Integer.parseInt(document.select(".gallery").attr("data-pages")));
            }
        } catch (IOException | NumberFormatException e) {
            // An unreadable page ends the gallery here.
        }
        topic.setPage(page);
        topic.setTotalPages(totalPages);
    }
}
