package com.evvofen.v.yapikplus.parser;

import io.reactivex.functions.Function;

import org.jsoup.nodes.Document;

/**
 * Picks the PageBuilder method that turns a page of the given URL into the app's HTML.
 * The URL of each kind of page:
 * <ul>
 * <li>https://api.yaplakal.com/mail - mail dialogs (JSON); https://api.yaplakal.com/mail/ID - one dialog (JSON)</li>
 * <li>https://www.yaplakal.com/members/memberID.html - user profile</li>
 * <li>https://www.yaplakal.com/index.php?act=Search&amp;CODE=getalluser&amp;mid=ID - user messages</li>
 * <li>https://www.yaplakal.com/index.php?act=Search&amp;CODE=getactive - active topics</li>
 * <li>https://www.yaplakal.com/index.php?act=Search&amp;CODE=show... - search results</li>
 * <li>https://www.yaplakal.com/index.php?act=UserCP&amp;CODE=26 - bookmarks</li>
 * <li>https://www.yaplakal.com/forumF/topicT.html, .../forumF/st/N/topicT.html, /lastpost/..., /newpost/... - topic posts</li>
 * <li>https://www.yaplakal.com/forumF/, .../forumF/st/N/ - topic list of a forum</li>
 * <li>https://www.yaplakal.com/forum/ - forum categories</li>
 * <li>anything else, https://www.yaplakal.com/ and .../st/N/ - main news</li>
 * </ul>
 */
public class PageParserSelector {

    private final PageBuilder builder;

    public PageParserSelector(PageBuilder builder) {
        this.builder = builder;
    }

    public Function<Document, String> parserFor(String url) {
        if (url.matches("https?://api\\.yaplakal\\.com/mail/[^/?#]+.*")) return builder::buildPrivateMessagePage;
        if (url.matches("https?://api\\.yaplakal\\.com/mail.*")) return builder::buildPrivateTopics;
        if (url.contains("/members/member")) return builder::buildUserProfile;
        if (url.contains("CODE=getalluser")) return builder::buildUserMessages;
        if (url.contains("CODE=getactive")) return builder::buildActiveTopics;
        if (url.contains("act=Search")) return builder::buildSearchResults;
        if (url.contains("act=UserCP")) return builder::buildSubscriptions;
        if (url.matches(".*/topic[0-9]+.*")) return builder::buildPostPage;
        if (url.matches(".*/forum[0-9]+.*")) return builder::buildTopicList;
        if (url.matches(".*/forum/?([?#].*)?")) return builder::buildForumCategories;
        return builder::buildMainNews;
    }
}
