/*
 * Declares the site's HTTP endpoints for Retrofit. Relative paths resolve against the Retrofit
 * base URL, while absolute ones and @Url arguments are used as given. Document results come from
 * JsoupConverterFactory, and Completable methods report only success or failure.
 */
package com.evvofen.v.yapikplus.network;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import org.jsoup.nodes.Document;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface YaplakalApi {
   @DELETE("action/favs")
   Completable removeFromFavorites(@Query("topic") String topic);

   /**
    * Matches the prefix UserAgentInterceptor checks, so this request gets the headers but not the
    * extra query parameters.
    */
   @GET("https://www.yaplakal.com/index.php?act=UserCP&CODE=11&type=1")
   Completable addToFavorites(@Query("item") String item, @Query("st") String st);

   @POST("action/complain")
   Completable complain(@Query("id") String id);

   @DELETE("action/mail/")
   Completable deleteMail(@Query("user") String user);

   /**
    * Three forms of a raw page fetch: an Observable of the document, a Call the caller runs or
    * enqueues, and an Observable of the full Response with its status and headers.
    */
   @GET
   Observable<Document> fetchPage(@Url String url);

   @GET
   Call<Document> fetchPageCall(@Url String url);

   @GET
   Observable<Response<Document>> fetchPageResponse(@Url String url);

   @FormUrlEncoded
   @POST("action/login")
   Observable<String> login(@Field("name") String name, @Field("password") String password);

   @Multipart
   @POST("https://www.yaplakal.com/")
   Completable postMultipart(@PartMap Map<String, RequestBody> parts);

   @POST("action/mail/")
   Completable sendMessage(@Query("user") String user, @Query("message") String message);

   @Multipart
   @POST("action/mail/")
   Completable sendMessageWithPhoto(@Query("user") String user, @Query("message") String message, @Part("file_data\"; fileName=\"photo_file\" ") RequestBody photo);

   /**
    * The fixed search parameters sit in the annotated URL, and Retrofit appends the four query
    * arguments after them.
    */
   @GET("https://www.yaplakal.com/index.php?act=Search&CODE=01&forums[]=all&searchsubs=1")
   Observable<Document> search(@Query("keywords") String keywords, @Query("search_how") String searchHow, @Query("search_in") String searchIn, @Query("sort_by") String sortBy);

   @GET("users")
   Observable<Document> searchUsers(@Query("q") String query, @Query("offset") String offset);

   @GET("https://www.yaplakal.com/index.php?act=ST&CODE=vote_post")
   String votePost(@Query("t") String t, @Query("p") String p, @Query("n") String n, @Query("rank") String rank, @Query("rand") String rand);
}
