package com.evvofen.v.yapikplus.network;

import io.reactivex.Completable;
import io.reactivex.m;

import java.util.Map;

import okhttp3.RequestBody;

import org.jsoup.nodes.Document;

import retrofit2.x.i_2;
import retrofit2.x.l;
import retrofit2.x.n;
import retrofit2.x.o;
import retrofit2.x.q;
import retrofit2.x.u;

public interface YaplakalApi {
   /**
    * Relative paths resolve against the base URL, while the absolute URLs below are used as
    * written.
    */
   @retrofit2.x.a("action/favs")
   Completable addToFavorites(@q("topic") String topic);

   /**
    * UserAgentInterceptor matches this exact URL as a prefix to skip its extra query parameters,
    * so keep both in step.
    */
   @retrofit2.x.d("https://www.yaplakal.com/index.php?act=UserCP&CODE=11&type=1")
   Completable addToIgnore(@q("item") String item, @q("st") String st);

   @l("action/complain")
   Completable complain(@q("id") String id);

   @retrofit2.x.a("action/mail/")
   Completable getMailForm(@q("user") String user);

   @retrofit2.x.d
   m<Document> fetchPage(@u String url);

   @retrofit2.x.d
   retrofit2.Call<Document> fetchPageCall(@u String url);

   @retrofit2.x.d
   m<retrofit2.Response<Document>> fetchPageResponse(@u String url);

   @retrofit2.x.d("action/login")
   m<String> login(@q("name") String name, @q("password") String password);

   @i_2
   @l("https://www.yaplakal.com/")
   Completable postMultipart(@o Map<String, RequestBody> parts);

   @l("action/mail/")
   Completable sendMessage(@q("user") String user, @q("message") String message);

   /**
    * The quotes inside the part name close it and add a fileName attribute to the part's header.
    */
   @i_2
   @l("action/mail/")
   Completable sendMessageWithPhoto(@q("user") String user, @q("message") String message, @n("file_data\"; fileName=\"photo_file\" ") RequestBody photo);

   @retrofit2.x.d("https://www.yaplakal.com/index.php?act=Search&CODE=01&forums[]=all&searchsubs=1")
   m<Document> search(@q("keywords") String keywords, @q("search_how") String searchHow, @q("search_in") String searchIn, @q("sort_by") String sortBy);

   @retrofit2.x.d("users")
   m<Document> searchUsers(@q("q") String query, @q("offset") String offset);

   @retrofit2.x.d("https://www.yaplakal.com/index.php?act=ST&CODE=vote_post")
   String votePost(@q("t") String t, @q("p") String p, @q("n") String n, @q("rank") String rank, @q("rand") String rand);
}
