/*
 * Rebuilds forum pages as new HTML by filling decrypted template files with data pulled from jsoup
 * documents or from JSON carried in a document's text. Each build method loads a body template and
 * usually a per-item template through loadTemplate, replaces $-placeholders with extracted text,
 * appends one filled item per matched element, and puts the joined items into the body. Relative
 * links go through resolveLink, and page navigation blocks come from buildPagination or
 * buildLinkPagination. The only shared state is the AssetManager and the YouTube flag set in the
 * constructor. In most builders a null or index error while reading one element drops only that
 * element.
 */
package com.evvofen.v.yapikplus.parser;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Класс для формирования нового кода страницы с помощью шаблонов.
 */
public class PageBuilder {

    /**
     * Source of the encrypted template files read in loadTemplate. It is set only by the
     * constructor and must be non-null before any build method runs.
     */
    private AssetManager assets;

    /**
     * When true, buildMainNews and buildPostPage replace embedded YouTube iframes with a thumbnail
     * that opens the watch page. When false, those iframes stay in the output.
     */
    private boolean youtubeEnabled;



    /**
     * Чтение шаблона формы страницы и последующий возврат в виде строки.
     *
     * @param name Имя используемого шаблона.
     * @return HTML код используемого шаблона.
     */
    private String loadTemplate(String name) {

        // Accumulates decrypted lines. It is returned even after a failure, so a caller may
        // receive an empty or partial template, and its placeholders are then simply not found.
        StringBuilder text = new StringBuilder();

        try {

            // Template names map to files in the ipsic/ft asset folder with a .ft extension, e.g.
            // "m_p" becomes "ipsic/ft/m_p.ft".
            String filePath = "ipsic/ft/" + name + ".ft";

            // The DES key is built from the bytes of a fixed string. The template assets can only
            // be read back if they were encrypted with the same key bytes.
            SecretKeySpec key = new SecretKeySpec("ipsic_ta".getBytes(), "DES");

            // A bare "DES" transformation uses the provider's default mode and padding, so the
            // asset files must match that default or decryption fails or yields unreadable text.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);

            InputStream file = assets.open(filePath);

            // Decryption happens lazily as the reader pulls bytes, so no decrypted copy of the
            // file is stored.
            CipherInputStream dis = new CipherInputStream(file, cipher);

            // InputStreamReader decodes with the platform default charset, which must match the
            // encoding of the plaintext templates.
            BufferedReader br = new BufferedReader(new InputStreamReader(dis));
            String line;
            // readLine strips the line terminators, and the loop appends "\n" after each line. Any
            // original line endings therefore come out as single newlines.
            while ((line = br.readLine()) != null) {
                text.append(line).append("\n");
            }
            // Closing the reader also closes the cipher stream and the asset stream beneath it.
            br.close();
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException e) {
            // Failures are logged under the MyLogs tag instead of being thrown, so every caller
            // continues with whatever text was read.
            Log.d("MyLogs", e.getMessage());
        }


        return text.toString();
    }



    /**
     * Преобразование короткой ссылки в полную.
     *
     * @param shortUrl Короткая ссылка.
     * @param emptyUrl Если ссылка пустая, то возвращается данный текст.
     * @return Полная ссылка.
     */
    private String resolveLink(String shortUrl, String emptyUrl) {

        // An empty link becomes emptyUrl. Every caller here passes "", so a missing attribute
        // stays "" and callers test it with isEmpty. A null link throws NullPointerException,
        // which most callers catch.
        if (shortUrl.isEmpty()) {
            shortUrl = emptyUrl;
        }
        else if (!shortUrl.matches("^(//|http).*")) {
            // Example: "/forum3/topic12.html" gets the fixed https host prefixed to it.
            shortUrl = "https://www.yaplakal.com" + shortUrl;
        }
        else if (shortUrl.startsWith("//")) {
            shortUrl = "https:" + shortUrl;
        }

        return shortUrl;
    }



    /**
     * Deliberately does nothing. Calling it marks an exception that is meant to drop one element
     * and let the loop continue.
     */
    private static void ignoreError(Exception e) {}



    /**
     * Составление ссылок перехода на первую и следующую страницу.
     *
     * @param doc Документ анализа.
     * @return Измененный код страницы.
     */
    private String buildLinkPagination(Document doc) {

        // Builds a navigation block from the page URL and the "load more" link rather than from
        // page numbers. It is used by buildMainNews.
        try {
            String currentLink = doc.location();

            int stNumber = currentLink.indexOf("st/");

            String firstPage = stNumber != -1 ? currentLink.substring(0, stNumber) : currentLink;

            // attr on an empty selection returns "", so when no #loaderLink exists the next-page
            // link is "".
            String linkNextPage = resolveLink(doc.select("#loaderLink").attr("href"), "");

            // The m_p template is expected to contain the $firstPage and $nextPage placeholders.
            String pagination = loadTemplate("m_p");

            pagination = pagination.replace("$firstPage", firstPage);
            pagination = pagination.replace("$nextPage", linkNextPage);

            return pagination;
        }
        catch (NullPointerException | IndexOutOfBoundsException e) {

            // Any null or index failure yields an empty block, which leaves the page without
            // navigation.
            return "";
        }
    }



    /**
     * Составление кнопок страниц (переход на следующие страницы сообщений).
     *
     * @param document Исходный код формы.
     * @return Измененный код формы.
     */
    private String buildPagination(Document document) {

        // Reads page numbers from the arguments of the first link whose onclick calls
        // multi_page_jump. A page without such a link gives an empty onclick string, which splits
        // to one element, so indexing element 3 throws and "" is returned.
        try {
            // Example onclick: "multi_page_jump('/forum2/topic7.html',50,230,25,'',1)". Splitting
            // on commas gives index 0 = the call with its link, 1 = start offset, 2 = total posts,
            // 3 = posts per page, 4 = search suffix, 5 = URL-style flag.
            String[] functionPages = document.select("a[onclick*=multi_page_jump]").attr("onclick").split(",");

            // Takes the text after "('" up to, but not including, the last character (the closing
            // quote). In the example this gives "/forum2/topic7.html", which is then made
            // absolute.
            String currentLink = functionPages[0].substring(functionPages[0].indexOf("('")+2, functionPages[0].length()-1);
            currentLink = resolveLink(currentLink,"");


            // The numeric fields must be plain integers without spaces. A parse failure throws
            // NumberFormatException, which this catch does not cover. A value of 0 here would make
            // the divisions below throw ArithmeticException.
            int postsPerPage = Integer.parseInt(functionPages[3]);

            // Example: offset 50 with 25 per page gives 50/25+1 = page 3.
            int currentPage = Integer.parseInt(functionPages[1])/postsPerPage+1;

            // Example: 230 posts give (230-1)/25+1 = 9+1 = 10 pages. Subtracting 1 stops an exact
            // multiple, such as 250, from counting an extra empty page.
            int lastPage    = (Integer.parseInt(functionPages[2])-1)/postsPerPage+1;

            // If the flag field starts with "1", the offset goes into the path as "/st/N".
            // Otherwise it is a query parameter "&st=N". An empty flag field throws inside
            // substring and is caught.
            String stText   = functionPages[5].substring(0,1).equals("1") ? "/st/" : "&st=";

            // Strips quotes from the search suffix so it can be appended directly to URLs.
            String resultSearch = functionPages[4].replace("'","");


            int prevStNumber;
            int nextStNumber;

            // The previous offset is one page back, e.g. page 3 gives 25*(3-2) = 25. Page 1 stays
            // at offset 0.
            if (currentPage > 1) {
                prevStNumber = postsPerPage * (currentPage - 2);
            }
            else {
                prevStNumber = 0;
            }

            // On or past the last page, "next" points back to the current page, e.g. page 10 gives
            // 25*9 = 225. Otherwise it goes one page ahead, e.g. page 3 gives 75.
            if (currentPage >= lastPage) {
                nextStNumber = postsPerPage * (currentPage - 1);
            }
            else {
                nextStNumber = postsPerPage * currentPage;
            }


            // Example: link + "/st/" + 25 + suffix.
            String prevPage  = currentLink + stText + prevStNumber + resultSearch;
            String nextPage  = currentLink + stText + nextStNumber + resultSearch;
            // Builds a JavaScript expression that the rendered page evaluates to turn the number
            // typed into input_page into an offset. For example, typing 4 with 25 per page yields
            // 75.
            String urlPage   = "'" + currentLink + stText + "'+ ((document.getElementById('input_page').value - 1) * " + postsPerPage + ") + '" + resultSearch + "'";

            // The f_p template receives the page-jump expression, the page counter, the step size
            // and the previous and next links.
            String pagination = loadTemplate("f_p");

            pagination = pagination.replace("$urlPage", urlPage);
            pagination = pagination.replace("$currentPage", String.valueOf(currentPage));
            pagination = pagination.replace("$lastPage", String.valueOf(lastPage));
            pagination = pagination.replace("$step", String.valueOf(postsPerPage));

            pagination = pagination.replace("$prevPage", prevPage);
            pagination = pagination.replace("$nextPage", nextPage);

            return pagination;
        }
        catch (NullPointerException | IndexOutOfBoundsException e) {

            return "";
        }
    }



    /**
     * Составление кода страницы с активными темами.
     *
     * @param doc Исходный код формы.
     * @return Измененный код формы.
     */
    String buildActiveTopics(Document doc) {

        // Uses a_t_b as the page body and a_t as the template for each topic row.
        String content  = loadTemplate("a_t_b");
        String topic    = loadTemplate("a_t");

        content = content.replace("$pageTitle","Активные темы");

        String contentPagination = buildPagination(doc);
        content = content.replace("$pages", contentPagination);

        StringBuilder topicPage  = new StringBuilder();

        // Every row of the basic table is tried. Header rows and other rows without enough cells
        // throw on child(n) and are skipped.
        Elements topics = doc.select(".tablebasic tr");

        for (Element topicElement:topics) {

            try {

                // The rating comes from the eighth cell. When it is absent, a blank rating
                // placeholder div keeps the layout.
                String rating = topicElement.child(7).select(".rating-short-value").outerHtml();

                if (rating.isEmpty()) {
                    rating = "<div class=\"rating-short-value rating-blank-short-bg\" style=\"margin: 5px;\"></div>";
                }

                String contentTopic = topic.replace("$topicRating", rating);

                // first() returns null when the title cell has no .subtitle, and the following
                // text() call then drops the row through NullPointerException.
                String topicTitle = topicElement.child(2).select(".subtitle").first().text();
                contentTopic = contentTopic.replace("$topicName", topicTitle);

                String topicLink = topicElement.child(2).select(".subtitle").first().attr("href");

                topicLink = resolveLink(topicLink, "");
                // Drops the last four characters of the resolved link. An empty link makes
                // substring throw, so that row is skipped.
                topicLink = topicLink.substring(0, topicLink.length()-4);
                contentTopic = contentTopic.replace("$topicLink", topicLink);

                // The last-post link is the anchor in the ninth cell whose href contains
                // "lastpost".
                String messageLink = topicElement.child(8).select("a[href*=lastpost]").attr("href");

                messageLink = resolveLink(messageLink, "");
                contentTopic = contentTopic.replace("$lastPostLink", messageLink);

                String subgategoryName = topicElement.child(3).select(".title").first().text();
                contentTopic = contentTopic.replace("$subcategoryName", subgategoryName);

                String messageTimeWriter = topicElement.child(8).text();

                // Replaces the "Автор:" label in the last-post cell text with "от" before
                // insertion.
                messageTimeWriter = messageTimeWriter.replace("Автор:","от");

                contentTopic = contentTopic.replace("$messageTimeWriter", messageTimeWriter);

                topicPage.append(contentTopic);
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {

                ignoreError(e);
            }
        }

        // The collected rows replace $active_topic. With no valid rows the body still renders with
        // an empty list.
        return content.replace("$active_topic", topicPage.toString());
    }



    /**
     * Составление кода страницы с подписками.
     *
     * @param document Исходный код формы.
     * @return Измененный код формы.
     */
    String buildSubscriptions(Document document) {
        // b_b is the page body and b is the template for each bookmark item.
        String pageData = loadTemplate("b_b").replace("$pageTitle", "Закладки");
        String data = loadTemplate("b");
        StringBuilder items = new StringBuilder();
        // Every li element in the document is treated as a bookmark. Items whose link lacks
        // "topic" fail in substring and are skipped.
        Elements subscribes = document.select("li");

        for (Element subscribe : subscribes) {
            try {
                // The title joins the text of all anchors in the item, while the link is taken
                // only from the last anchor.
                String itemTitle = subscribe.select("a").text();
                String itemLink = subscribe.select("a").last().attr("href");
                itemLink = resolveLink(itemLink, "");

                // Inserts "lastpost/" before the forum path and removes page-offset segments. For
                // example, ".../com/forum3/st/50/topic99.html" becomes
                // ".../com/lastpost/forum3/topic99.html".
                String messageLink = itemLink.replace("com/forum","com/lastpost/forum").replaceAll("st/[0-9]*/","");

                // The id is the text between "topic" and the following dot, so "topic99.html"
                // gives "99". A link without "topic" passes -1 to substring, which throws and
                // skips the item.
                String subscribeId = itemLink.substring(itemLink.indexOf("topic"));
                subscribeId = subscribeId.substring(5, subscribeId.indexOf("."));
                items.append(data.replace("$subscribeName",itemTitle).replace("$subscribeLink", itemLink).replace("$lastMessageLink", messageLink).replace("$subscribeId", subscribeId));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                ignoreError(e);
            }
        }
        return pageData.replace("$subscribePage", items.toString());
    }

    /**
     * Составление кода страницы с категориями форума.
     *
     * @param document Исходный код формы.
     * @return Измененный код формы.
     */
    String buildForumCategories(Document document) {
        // Uses three templates: c_b for the page, c for each category and s for each subcategory
        // row.
        String pageData = loadTemplate("c_b").replace("$pageTitle", "Форум");
        String dataCategory = loadTemplate("c");
        String dataSubcategory = loadTemplate("s");

        StringBuilder categoryPage = new StringBuilder();

        // jsoup's Elements extends ArrayList<Element>, so the selection can be held as a list. A
        // category is a bordered div that contains a header cell.
        ArrayList<Element> categories = document.select("div.tableborder:has(th)");

        for (int categoryNumber = 0; categoryNumber < categories.size(); categoryNumber++) {

            try {
                // The category index is placed in both templates so a subcategory's markup can
                // refer to its category. Indices keep counting across categories that fail and are
                // skipped.
                String contentCategory = dataCategory.replace("$categoryNumber", String.valueOf(categoryNumber));
                // The category name is the text of the block's first child.
                contentCategory = contentCategory.replace("$categoryName", categories.get(categoryNumber).child(0).text());

                StringBuilder subcategoryPage = new StringBuilder();

                // Only rows with at least five cells are treated as subcategories, which leaves
                // out the header rows.
                ArrayList<Element> subcategories = categories.get(categoryNumber).select("tr:has(td:nth-child(5))");

                for (int subcategoryNumber = 0; subcategoryNumber < subcategories.size(); subcategoryNumber++) {

                    try {
                        String contentSubcategory = dataSubcategory.replace("$categoryNumber", String.valueOf(categoryNumber));
                        contentSubcategory = contentSubcategory.replace("$subcategoryNumber", String.valueOf(subcategoryNumber));
                        StringBuilder contentSubcategoryImageLink = new StringBuilder();
                        contentSubcategoryImageLink.append("file:///android_asset/ipsic/image/category/");
                        contentSubcategoryImageLink.append(subcategories.get(subcategoryNumber).child(0).select("img").attr("src").replaceAll("^.*icons/",""));
                        contentSubcategory = contentSubcategory.replace("$subgategoryImageLink", contentSubcategoryImageLink.toString());
                        contentSubcategory = contentSubcategory.replace("$subcategoryName", subcategories.get(subcategoryNumber).child(1).select(".title").first().text());

                        String subcategoryLink = subcategories.get(subcategoryNumber).child(1).select(".title").first().attr("href");
                        subcategoryLink = resolveLink(subcategoryLink, "");
                        contentSubcategory = contentSubcategory.replace("$subcategoryLink", subcategoryLink);

                        // The last-message cell's .desc HTML holds the time followed by "<br>" and
                        // more text. The regex removes a trailing "<br>…" segment so only the part
                        // before it remains.
                        String timeMessage = subcategories.get(subcategoryNumber).child(4).select(".desc").html();
                        timeMessage = timeMessage.replaceAll("<br>.*$","");
                        contentSubcategory = contentSubcategory.replace("$timeMessage", timeMessage);

                        contentSubcategory = contentSubcategory.replace("$topicName", subcategories.get(subcategoryNumber).child(4).select(".subtitle").text());
                        String lastMessageLink = subcategories.get(subcategoryNumber).child(4).select(".subtitle").attr("href");

                        lastMessageLink = resolveLink(lastMessageLink, "");
                        contentSubcategory = contentSubcategory.replace("$lastMessageLink", lastMessageLink);
                        // The writer is the text of anchors whose href contains "member". The
                        // regex selector ~= matches a substring anywhere in the value.
                        contentSubcategory = contentSubcategory.replace("$writerMessage", subcategories.get(subcategoryNumber).child(4).select("a[href~=member]").text());
                        subcategoryPage.append(contentSubcategory);
                    }
                    catch (NullPointerException | IndexOutOfBoundsException e) {
                        ignoreError(e);
                    }
                }

                // A failed subcategory drops only its own row, so the category is still appended
                // with the rows that succeeded.
                categoryPage.append(contentCategory.replace("$subcategoryPage", subcategoryPage.toString()));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                ignoreError(e);
            }
        }

        return pageData.replace("$categoryPage", categoryPage.toString());
    }



    /**
     * Составление кода страницы с главными новостями.
     *
     * @param document Исходный код формы.
     * @return Измененный код формы.
     */
    String buildMainNews(Document document) {
        // m_b is the page body and m is the template for each news item.
        String pageData = loadTemplate("m_b");
        String data = loadTemplate("m");

        pageData = pageData.replace("$pageTitle", "Главная");

        // The main page uses the first-page and next-page links rather than numbered pages.
        String dataPagination = buildLinkPagination(document);
        pageData = pageData.replace("$pages", dataPagination);

        StringBuilder items = new StringBuilder();

        // Heads, contents and bottoms come back in document order, one flat list. The loop reads
        // them as triples, moving the index itself inside the body.
        ArrayList<Element> news = document.select(".newshead, .news-content, .newsbottom");

        // Caps processing at 150 list entries, which is about 50 news items of three parts each.
        for (int newsNumber = 0; newsNumber < 150 && newsNumber < news.size(); newsNumber++) {
            try {
                String itemTitle = news.get(newsNumber).select(".subtitle").text();
                String itemLink = news.get(newsNumber).select(".subtitle").attr("href");
                itemLink = resolveLink(itemLink, "");
                String contentRating = news.get(newsNumber).select(".rating-short-value").outerHtml();

                // A head without a rating skips its whole triple: +2 here plus the loop's ++ moves
                // from index 0 to 3.
                if (contentRating.isEmpty()) {
                    newsNumber=newsNumber+2;
                }
                else {
                    // The displayed title is the text of the spans inside the head.
                    String contentTitle = news.get(newsNumber).getElementsByTag("span").text();

                    // Переход к содержимому новости.
                    newsNumber++;

                    // Замена плеера YouTube на превью со ссылкой на видео.
                    if (youtubeEnabled) {
                        // Stripping everything through "/embed/" and any "?wmode…" tail leaves the
                        // video id, e.g. ".../embed/abc123?wmode=opaque" gives "abc123". The id is
                        // used for both the watch link and the mqdefault thumbnail.
                        for (Element youtubeObject : news.get(newsNumber).select("iframe.youtube-player")) {
                            String youtubeLink = youtubeObject.attr("src");
                            youtubeLink = youtubeLink.replaceAll("^.*/embed/|\\?wmode.*$", "");
                            StringBuilder newVideoText = new StringBuilder();
                            newVideoText.append("<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=");
                            newVideoText.append(youtubeLink).append("'\">\n");
                            newVideoText.append("<img width=\"100%\" src=\"https://img.youtube.com/vi/");
                            newVideoText.append(youtubeLink).append("/mqdefault.jpg\"><span style=\"padding: 10%; background: url('file:///android_asset/ipsic/image/youtube_video.png') no-repeat; background-size:100%;\"></span>\n</div></div>");
                            // A DataNode is written out raw, so the built markup is not
                            // HTML-escaped when html() is called later.
                            youtubeObject.replaceWith(new DataNode(newVideoText.toString()));
                        }
                    }
                    // Runs whether or not YouTube mode is on. The id loses every run of word
                    // characters, dash, digits, dash, so "video-12-xyz" becomes "xyz" and is
                    // passed to the file host's player iframe.
                    for (Element youtubeObject : news.get(newsNumber).select("div[rel=yapfiles]")) {
                        String streamFileId = youtubeObject.attr("id").replaceAll("\\w*-\\d*-",  "");
                        StringBuilder newVideoText = new StringBuilder();
                        newVideoText.append("<iframe src=\"//www.yapfiles.ru/get_player/?v=");
                        newVideoText.append(streamFileId).append("\" width=\"640\" height=\"360\" frameborder=\"0\" webkitallowfullscreen=\"\" mozallowfullscreen=\"\" allowfullscreen=\"\"></iframe>");
                        youtubeObject.replaceWith(new DataNode(newVideoText.toString()));
                    }

                    // Удаление скриптов.
                    for (Element scriptNews : news.get(newsNumber).select("script")) {
                        // Scripts are removed after the video replacements and before the content
                        // is serialised.
                        scriptNews.remove();
                    }

                    // The content element is serialised only after the in-place replacements, so
                    // they appear in the output.
                    String itemData = news.get(newsNumber).html();

                    itemData = itemData.replace("/go/?","");
                    itemData = itemData.replace("%3A",":");
                    itemData = itemData.replace("%2F","/");

                    // Переход к нижней части новости.
                    newsNumber++;

                    // The bottom part may be missing at the end of the list. In that case the item
                    // is not appended at all, and after the loop's ++ the index sits on the next
                    // head.
                    if (newsNumber < news.size()) {
                        String infoOnPage = news.get(newsNumber).getElementsByClass("icon-forum").text();
                        String timeOnPage = news.get(newsNumber).getElementsByClass("icon-date").text();
                        String viewsAnswers = news.get(newsNumber).getElementsByClass("icon-comments").text();

                        // Fills every per-item placeholder from the head, the cleaned content and
                        // the bottom's forum, date and comment labels.
                        items.append(data.replace("$subtitleName", itemTitle).replace("$subtitleLink", itemLink).replace("$rating", contentRating).replace("$title", contentTitle).replace("$newsText", itemData).replace("$newsCategory", infoOnPage).replace("$newsDate", timeOnPage).replace("$newsComments", viewsAnswers));
                    }
                }
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {

                ignoreError(e);
            }
        }

        // String.replace accepts any CharSequence, so the StringBuilder is used directly.
        return pageData.replace("$mainNews", items);
    }



    /**
     * Составление кода страницы с сообщениями.
     *
     * @param document Документ анализа.
     * @return Измененный код формы.
     */
    String buildPostPage(Document document) {

        // p_b is the page body and p is the template for each post.
        String pageData = loadTemplate("p_b");
        String data = loadTemplate("p");

        pageData = pageData.replace("$pageTitle", document.title());

        String dataPagination = buildPagination(document);
        pageData = pageData.replace("$pages", dataPagination);

        String urlTopic = document.location();

        // The anchor after "#entry" marks the post to scroll to, e.g. "...#entry123" gives "123".
        // Without an anchor the value is "".
        pageData = pageData.replace("$positionOnPage", urlTopic.contains("#entry") ? urlTopic.substring(urlTopic.indexOf("#entry")+6) : "");
        pageData = pageData.replace("$isCookies", "table-cell");
        pageData = pageData.replace("$topicLink", urlTopic);

        // Example: location ".../forum5/topic77.html" gives forum id "5" (text after "forum" up to
        // "/") and topic id "77" (text between "topic" and ".html"). These lookups sit outside the
        // per-post try, so a location without ".html" makes substring throw out of this method.
        String forumPart = urlTopic.substring(urlTopic.indexOf("forum")+5);
        pageData = pageData.replace("$forumId", forumPart.substring(0, forumPart.indexOf("/")));
        pageData = pageData.replace("$topicId", urlTopic.substring(urlTopic.indexOf("topic")+5, urlTopic.indexOf(".html")));

        StringBuilder items = new StringBuilder();

        // Each post is a table whose id starts with "p_row_".
        ArrayList<Element> messages = document.select("table[id^=p_row_]");

        for (int messageNumber = 0; messageNumber<messages.size(); messageNumber++) {

            try {

                String content = data;

                Element messageElement = messages.get(messageNumber);

                // Removes the six-character "p_row_" prefix, so "p_row_4567" gives post id "4567".
                String postId = messageElement.id().substring(6);

                content = content.replace("$postId", postId);
                content = content.replace("$messageTime", messageElement.select(".anchor").text());
                content = content.replace("$messageRating", messageElement.select("div[id^=p_rank_]").outerHtml());
                // A post without a .normalname element makes first() return null and is skipped.
                content = content.replace("$messageWriter", messageElement.select(".normalname").first().text());

                String userID = messageElement.select(".postdetails a").attr("href");

                userID = resolveLink(userID,"");

                content = content.replace("$userId",userID);

                String writerImageLink = messageElement.select(".postdetails img").attr("src");

                // GIF avatars are given data-src with name avGif instead of src, so the browser
                // does not load them from src. Other avatars load directly.
                if (writerImageLink.endsWith(".gif")) {
                    content = content.replace("$writerImageLink", "<img data-src=\"" + writerImageLink + "\" border=\"0\" width=\"auto\" height=\"60\" name=\"avGif\">");
                }
                else {
                    content = content.replace("$writerImageLink", "<img src=\"" + writerImageLink + "\" border=\"0\" width=\"auto\" height=\"60\" >");
                }

                content = content.replace("$writerDetails", messageElement.select(".postdetails div[align=left]").html());

                //quoteLink - ссылка для цитирования сообщения (/CODE/06/).
                String quoteLink = messageElement.select(".post-tools a[href*=/CODE/06/]").attr("href");

                quoteLink = resolveLink(quoteLink,"");

                if (quoteLink.isEmpty()) {
                    content = content.replace("$911Post","none");
                    content = content.replace("$quotePost","none");
                }
                else {
                    content = content.replace("$911Post","inline");
                    content = content.replace("$quotePost","inline");
                }

                // The same flag pattern applies to the /CODE/08/ link, which controls the edit
                // button's display.
                String editLink = messageElement.select(".post-tools a[href*=/CODE/08/]").attr("href");

                editLink = resolveLink(editLink,"");

                if (editLink.isEmpty()) {
                    content = content.replace("$editPost","none");
                }
                else {
                    content = content.replace("$editPost","inline");
                }

                Elements messageImage = messageElement.select(".attach");

                // The attachment URL is taken from the link first and from the image source
                // second. When either exists, the p_s_s save-and-share block is inserted with that
                // URL.
                String messageImageLink = messageImage.select("a").attr("href");

                messageImageLink = resolveLink(messageImageLink, "");

                if (messageImageLink.isEmpty()) {
                    messageImageLink = messageImage.select("img").attr("src");
                    messageImageLink = resolveLink(messageImageLink, "");
                }

                if (!messageImageLink.isEmpty()) {
                    content = content.replace("$messageImageSaveShare", loadTemplate("p_s_s").replace("$attachImage", messageImageLink));
                }
                else {
                    content = content.replace("$messageImageSaveShare", "");
                }

                // These are the post's body cells. All the replacements below change these
                // elements in place before they are serialised.
                Elements messageElements = messageElement.select("td[width=100%]");

                // Замена плеера YouTube на превью со ссылкой на видео.
                if (youtubeEnabled) {
                    // Uses the same id extraction and thumbnail markup as in buildMainNews.
                    for (Element youtubeObject : messageElements.select("iframe.youtube-player")) {
                        String youtubeLink = youtubeObject.attr("src");
                        youtubeLink = youtubeLink.replaceAll("^.*/embed/|\\?wmode.*$", "");
                        String newVideoText = "<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" + youtubeLink + "'\">\n<img width=\"100%\" src=\"https://img.youtube.com/vi/" + youtubeLink + "/mqdefault.jpg\"><span style=\"padding: 10%; background: url('file:///android_asset/ipsic/image/youtube_video.png') no-repeat; background-size:100%;\"></span>\n</div></div>";
                        youtubeObject.replaceWith(new DataNode(newVideoText));
                    }
                }

                // Удаление скриптов.
                for (Element scriptNews : messages.get(messageNumber).select("script")) {
                    // Script removal covers the whole post table, not only the body cells.
                    scriptNews.remove();
                }

                // Замена gif-плеера на изображение.
                for (Element gifPlayer : messageElements.select(".gif-player")) {
                    // A GIF player becomes a data-src image named yaGif, taking its address from
                    // the player's link.
                    String itemData = "<img data-src=\"" + gifPlayer.select("a").attr("href") + "\" border=\"0\" class=\"attach\" name=\"yaGif\">";
                    gifPlayer.replaceWith(new DataNode(itemData));
                }

                // Преобразование ссылок на gif-анимацию на картинки.
                for (Element gifObject : messageElements.select("a[href*=.gif], img[src~=.*/files/.*\\.gif]")) {
                    // Matches links to .gif files and images under /files/ ending in .gif. jsoup's
                    // select includes the element itself, so an img uses its own src. A link with
                    // no image inside gets an empty data-src.
                    String itemData = "<img data-src=\"" + gifObject.select("img").attr("src") + "\" border=\"0\" class=\"attach\" name=\"yaGif\">";
                    gifObject.replaceWith(new DataNode(itemData));
                }

                for (Element yapfilesObject : messageElements.select("div[rel=yapfiles]")) {
                    // The id is trimmed to the file id with the same regex as in buildMainNews.
                    String streamFileId = yapfilesObject.attr("id");
                    streamFileId = streamFileId.replaceAll("\\w*-\\d*-",  "");
                    StringBuilder newVideoText = new StringBuilder();
                    newVideoText.append("<iframe src=\"//www.yapfiles.ru/get_player/?v=");
                    newVideoText.append(streamFileId).append("\" width=\"640\" height=\"360\" frameborder=\"0\" webkitallowfullscreen=\"\" mozallowfullscreen=\"\" allowfullscreen=\"\"></iframe>");
                    yapfilesObject.replaceWith(new DataNode(newVideoText.toString()));
                }

                // Joins the inner HTML of all body cells after the replacements.
                String itemData = messageElements.html();

                // Uses the same redirect-prefix removal and partial URL decoding as the news
                // content.
                itemData = itemData.replace("/go/?","");
                itemData = itemData.replace("%3A",":");
                itemData = itemData.replace("%2F","/");

                content = content.replace("$messageText", itemData);

                items.append(content);
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {

                ignoreError(e);
            }
        }

        return pageData.replace("$messagePage", items.toString());
    }


    // Создание страницы для приватных сообщений.
    String buildPrivateMessagePage(Document document) {
        // The partner's name and id stay empty unless some message has own == 0.
        String writerName ="";
        String writerLink = "";
        String pageData = loadTemplate("p_m_b");
        String dataMessage = loadTemplate("p_m");
        pageData = pageData.replace("$pageTitle", document.title());
        pageData = pageData.replace("$currentLink", document.location());
        StringBuilder messages = new StringBuilder();
        try {
            // Разбор сообщений диалога из json.
            JSONObject privateMessage = new JSONObject(document.text());

            JSONObject jObj;

            // "messages" may be an object keyed by id or an array. For an array, optJSONObject
            // returns null, and only the first array element is wrapped under key "0" and shown.
            JSONObject jMessages = privateMessage.getJSONObject("mail").optJSONObject("messages");

            if (jMessages == null) {
                jMessages = new JSONObject();
                jMessages.put("0", new JSONObject(document.text()).getJSONObject("mail").getJSONArray("messages").get(0));
            }

            for (Iterator<String> iterator = jMessages.keys(); iterator.hasNext(); ) {

                String key = iterator.next();

                jObj = jMessages.getJSONObject(key);

                // The first message not sent by the current user (own == 0) provides the
                // conversation partner's name and id for the page header.
                if (writerName.isEmpty() && jObj.getInt("own") == 0) {
                    writerName = jObj.getString("sender_name");
                    writerLink = jObj.getString("sender_id");
                }

                String itemData = dataMessage.replace("$writerAvatarLink", jObj.getString("avatar_url"));
                itemData = itemData.replace("$writerName", jObj.getString("sender_name"));
                // The profile link is the members path with the sender's id followed by ".html".
                itemData = itemData.replace("$writerLink", "https://www.yaplakal.com/members/member" + jObj.getString("sender_id") + ".html");

                itemData = itemData.replace("$messageTime", jObj.getString("time"));
                String messageData = jObj.getString("message");

                // Puts an opening tag at the last paragraph break ("\n \n") found before the first
                // occurrence of "blockquote", or at the start if there is none. Every occurrence
                // of "blockquote", including in closing tags, is then rewritten to a div with
                // class quote.
                if (messageData.indexOf("blockquote")!=-1) {
                    int countBlockquotePosition = messageData.substring(0, messageData.indexOf("blockquote")).indexOf("\n \n");
                    messageData = countBlockquotePosition == -1 ? "<blockquote>" + messageData : messageData.substring(0, countBlockquotePosition) + "<blockquote>" + messageData.substring(countBlockquotePosition);
                    messageData = messageData.replaceAll("blockquote","div class=\"quote\"");
                }

                // Attachment images are concatenated after the filled item markup, so they follow
                // the message item and do not appear inside $messageText.
                JSONArray jArray = jObj.optJSONArray("attach");

                if (jArray!=null) {
                    for (int i=0; i<jArray.length(); i++) {
                        String attachLink = jArray.getJSONObject(i).getString("url");

                        itemData = itemData.concat("</br><img src=" + attachLink + ">");
                    }
                }

                messages.append(itemData.replace("$messageText", messageData));
            }
        }
        catch (JSONException e) {
            ignoreError(e);
        }

        // Fills the header with the partner found above, or with empty strings.
        pageData = pageData.replace("$userName", writerName);
        pageData = pageData.replace("$userId", writerLink);

        return pageData.replace("$privateMessagePage", messages);
    }



    /**
     * Составление кода страницы с приватными сообщениями.
     *
     * @param document Исходный код формы.
     * @return Измененный код формы.
     */
    String buildPrivateTopics(Document document) {

        // p_t_b is the page body and p_t is the template for each dialog row.
        String pageData = loadTemplate("p_t_b");
        String topicData = loadTemplate("p_t");


        pageData = pageData.replace("$pageTitle", "Почта");
        pageData = pageData.replace("$currentLink", document.location());
        StringBuilder topics = new StringBuilder();

        try {
            // Разбор списка диалогов из json.
            JSONObject privatetopic = new JSONObject(document.text());

            // Here "mail" must be an array of dialogs. Any other shape throws JSONException.
            JSONArray jArray = privatetopic.getJSONArray("mail");

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);

                // A dialog whose unread field equals 1 gets the unread icon. Any other value gets
                // the read icon.
                String itemData = topicData.replace("$topicImageLink", jObj.getInt("unread") == 1 ? "file:///android_asset/ipsic/image/buttons/unread.gif" : "file:///android_asset/ipsic/image/buttons/read.gif");

                itemData = itemData.replace("$topicName", jObj.getString("message"));
                itemData = itemData.replace("$topicSubText", "<br>");
                // The dialog link points to the mail API path for the dialog_id, and the same id
                // also fills $dialogId.
                String topicLink = "https://api.yaplakal.com/mail/" + jObj.getString("dialog_id");
                itemData = itemData.replace("$topicLink", topicLink);
                itemData = itemData.replace("$writerName", jObj.getString("dialog_name"));
                itemData = itemData.replace("$topicTime",jObj.getString("time"));
                itemData = itemData.replace("$dialogId",jObj.getString("dialog_id"));
                topics.append(itemData);
            }
        }
        catch (JSONException e) {
            // On malformed JSON the method returns the exception's text instead of a page.
            return e.toString();
        }

        return pageData.replace("$privateTopicPage", topics);
    }



    /**
     * Составление кода и стиля страницы результата поиска.
     *
     * @param document Исходный код формы.
     * @return Измененный код формы.
     */
    String buildSearchResults(Document document) {

        // s_p_b is the page body and s_p is the template for each search hit.
        String content = loadTemplate("s_p_b");
        String message = loadTemplate("s_p");

        content = content.replace("$pageTitle",document.title());

        String contentPagination = buildPagination(document);

        content = content.replace("$pages",contentPagination);

        StringBuilder messagesPage  = new StringBuilder();

        // Each .googleroot block is one search result.
        Elements messages = document.select(".googleroot");

        for (Element messageElement:messages) {
            try {
                String contentPost = message.replace("$topicName", messageElement.select(".googlish a").first().text());

                String messageLink = messageElement.select(".googlish a").first().attr("href");

                messageLink = resolveLink(messageLink, "");

                contentPost = contentPost.replace("$topicLink", messageLink);

                String messagePosition = messageElement.select(".googlesmall").first().text();

                contentPost = contentPost.replace("$topicPosition", messagePosition);

                // The block matches its own selector, so html() includes its inner HTML.
                String messageText = messageElement.select(".googleroot").html();

                // Keeps the markup from the desc div up to the start of the googlesmall span. If
                // either marker is missing, or the end comes before the start, substring throws
                // and the result is skipped.
                contentPost = contentPost.replace("$messageText", messageText.substring(messageText.indexOf("<div class=\"desc\""), messageText.indexOf("<span class=\"googlesmall")));
                contentPost  = contentPost.replace("$messageDetail", messageElement.select(".googlebottom").text());
                messagesPage.append(contentPost);
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {

                ignoreError(e);
            }
        }

        return content.replace("$searchMessage", messagesPage);
    }



    /**
     * Составление кода страницы со списком тем.
     *
     * @param document Исходный код формы.
     * @return Измененный код формы.
     */
    String buildTopicList(Document document) {

        // t_b is the page body and t is the template for each topic row.
        String pageData = loadTemplate("t_b");
        String topicData = loadTemplate("t");

        pageData = pageData.replace("$pageTitle", document.title());

        String dataPagination = buildPagination(document);
        pageData = pageData.replace("$pages", dataPagination);

        StringBuilder topics = new StringBuilder();

        // Only table rows with at least seven cells count as topics, which excludes header and
        // separator rows.
        ArrayList<Element> tableEntry = document.select(".tableborder tr:has(td:nth-child(7))");

        for (int tableNumber = 0; tableNumber<tableEntry.size(); tableNumber++) {
            try {
                String topicImageLink = "file:///android_asset/ipsic/image" + tableEntry.get(tableNumber).child(0).select("img").attr("src");

                String topicName = tableEntry.get(tableNumber).child(2).select(".subtitle").text();

                Elements separator = tableEntry.get(tableNumber).child(1).select("img");
                // An image in the second cell marks the topic as important, so its name is wrapped
                // in bold with a red "Важно: " prefix.
                if (!separator.isEmpty()) {
                    topicName = "<b><font color=\"red\">Важно: </font>"+topicName+"</b>";
                }

                String topicLink = tableEntry.get(tableNumber).child(2).select(".subtitle").attr("href");
                topicLink = resolveLink(topicLink, "");

                String topicWriter = tableEntry.get(tableNumber).child(3).text();

                String topicAnswerCount = tableEntry.get(tableNumber).child(4).text();

                String topicRate = "";
                int eventNumberTd = 6;
                // Rows with eight cells include a rating at index 6 and move the last-event cell
                // to index 7. Otherwise the event cell is at index 6 and the rating stays "".
                if (tableEntry.get(tableNumber).children().size() == 8) {
                    topicRate = tableEntry.get(tableNumber).child(6).select(".rating-short-value").outerHtml();
                    eventNumberTd = 7;
                }

                // ownText leaves out the text of child elements, so the writer's link text is not
                // included in the time.
                String messageTime = tableEntry.get(tableNumber).child(eventNumberTd).select(".desc").first().ownText();

                Elements messageWriterElement = tableEntry.get(tableNumber).child(eventNumberTd).select("a[href*=member]");
                String messageWriter = messageWriterElement.text();

                // An image in the fourth cell switches the link to the "newpost/" path, and
                // otherwise to "lastpost/". The path is inserted after the first "com/" in the
                // already resolved link.
                String unreadMessageLink = tableEntry.get(tableNumber).child(3).select("img").isEmpty() ? topicLink.replace("com/","com/lastpost/") : topicLink.replace("com/","com/newpost/");
                unreadMessageLink = resolveLink(unreadMessageLink, "");

                // Placeholders are filled in a chain over one copy of the row template.
                String item = topicData.replace("$topicImageLink",topicImageLink).replace("$topicName",topicName).replace("$topicLink", topicLink).replace("$topicWriter",topicWriter).replace("$topicRate",topicRate).replace("$messageTime",messageTime).replace("$messageWriter",messageWriter).replace("$unreadMessageLink",unreadMessageLink).replace("$topicAnswerCount",topicAnswerCount);

                topics.append(item);
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {

                ignoreError(e);
            }
        }

        return pageData.replace("$topic", topics.toString());
    }



    /**
     * Составление кода страницы с данными о пользователе.
     *
     * @param document Исходный код формы.
     * @return Измененный код формы.
     */
    String buildUserProfile(Document document) {

        // Every lookup is inside one try, so any failure returns null instead of a partial page,
        // and callers must handle null.
        try {

            String userPage = loadTemplate("u_i");

            userPage = userPage.replace("$pageTitle", "Профиль пользователя");

            userPage = userPage.replace("$userName",document.select("#profilename").text());

            String userIdNumber = document.location();
            // The id is the text between "members/member" (14 characters) and ".html", so
            // ".../members/member42.html" gives "42".
            userPage = userPage.replace("$userId", userIdNumber.substring(userIdNumber.indexOf("members/member")+14, userIdNumber.indexOf(".html")));

            // Fields are read by fixed table and row positions, which assumes at least four
            // .plainborder tables. With fewer, get(3) throws and null is returned.
            Elements allTable = document.select(".plainborder");

            userPage = userPage.replace("$avatarLink", allTable.get(3).select("tr:nth-child(4) img").attr("src"));
            userPage = userPage.replace("$messageCount", allTable.get(0).select("tr:nth-child(2) td:nth-child(2) b").text());
            // Removing "amp;" turns "&amp;" back into "&" in the serialised link's URL.
            userPage = userPage.replace("$userQuality", allTable.get(3).select("tr:nth-child(5) a").outerHtml().replace("amp;",""));
            // The third table is read by fixed rows 2, 5, 6 and 8 for registration, birthday,
            // location and sex.
            userPage = userPage.replace("$registration", allTable.get(2).select("tr:nth-child(2) td:nth-child(2)").text());
            userPage = userPage.replace("$birthday", allTable.get(2).select("tr:nth-child(5) td:nth-child(2)").text());
            userPage = userPage.replace("$placeLive", allTable.get(2).select("tr:nth-child(6) td:nth-child(2)").text());
            userPage = userPage.replace("$sex", allTable.get(2).select("tr:nth-child(8) td:nth-child(2)").text());
            return userPage;

        }
        catch (NullPointerException | IndexOutOfBoundsException e) {
            return null;
        }
    }



    /**
     * Составление кода страницы с сообщениями пользователя.
     *
     * @param document Исходный код страницы.
     * @return Модифицированный код страницы.
     */
    String buildUserMessages(Document document) {

        // u_p_b is the page body and u_p is the template for each of the user's messages.
        String pageData = loadTemplate("u_p_b");

        String userMessage = loadTemplate("u_p");

        pageData = pageData.replace("$pageTitle", document.title());

        String dataPagination = buildPagination(document);
        pageData = pageData.replace("$pages", dataPagination);

        StringBuilder messages = new StringBuilder();

        // Every .tableborder block is treated as one message. Blocks without a topic subtitle make
        // first() return null and are skipped.
        for (Element messageElement:document.select(".tableborder")) {

            try {

                // The post icon's src is appended to the bundled image folder, as in
                // buildTopicList.
                String messageImageLink = "file:///android_asset/ipsic/image" + messageElement.select(".titlemedium img").attr("src");

                String topicName = messageElement.select(".titlemedium .subtitle").first().text();
                String topicLink = messageElement.select(".titlemedium .subtitle").first().attr("href");
                topicLink = resolveLink(topicLink, "");

                String messageTime = messageElement.select(".anchor").text();

                String userRate = messageElement.select(".post-rank").outerHtml();

                // The message body is the second cell of the second row of the inner basic table.
                String messageText = messageElement.select(".tablebasic tr:nth-child(2) td:nth-child(2)").html();

                String categoryName = messageElement.select(".title").text();

                // The post number's text and its link come from the subtitle inside the inner
                // table.
                String messageId = messageElement.select(".tablebasic .subtitle").text();
                String messageIdLink = messageElement.select(".tablebasic .subtitle").attr("href");

                messageIdLink = resolveLink(messageIdLink, "");

                String message = userMessage.replace("$messageImageLink", messageImageLink).replace("$topicName", topicName).replace("$topicLink", topicLink).replace("$messageTime", messageTime).replace("$postRank",userRate).replace("$messageText",messageText).replace("$categoryName", categoryName).replace("$messageId", messageId).replace("$messageNumberLink", messageIdLink);

                messages.append(message);
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                ignoreError(e);
            }
        }

        return pageData.replace("$userMessage", messages);
    }

    /**
     * Конструктор. Включение режима через YouTube для воспроизведения видео.
     * @param am Диспетчер для чтения шаблонов HTML.
     */
    public PageBuilder(AssetManager am, boolean youtubeEnabled) {
        // The AssetManager must be non-null, because every build method reads its templates
        // through it. The YouTube flag is fixed for this builder's lifetime.
        assets = am;
        this.youtubeEnabled = youtubeEnabled;
    }
}
