/*
 * Lets Retrofit turn response bodies into parsed jsoup Documents. The base URI for resolving
 * relative links comes from a supplier that is called on every conversion, so it gives the value
 * current at parse time.
 */
package com.evvofen.v.yapikplus.network;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.Callable;

import okhttp3.ResponseBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class JsoupConverterFactory extends Converter.Factory {
   private Callable<String> baseUriSupplier;

   private JsoupConverterFactory(Callable<String> baseUriSupplier) {
      this.baseUriSupplier = baseUriSupplier;
   }

   public static JsoupConverterFactory create(Callable<String> baseUriSupplier) {
      return new JsoupConverterFactory(baseUriSupplier);
   }

   @Override
   public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
      if (type == Document.class) {
         return new DocumentConverter();
      }
      // Returning null tells Retrofit this factory does not handle the type, so other converters
      // are tried.
      return null;
   }

   class DocumentConverter implements Converter<ResponseBody, Document> {
      // Any failure while reading yields an empty document.
      @Override
      public Document convert(ResponseBody body) {
         String html = "";
         String content;
         String baseUri;
         try {
            content = body.string();
            baseUri = JsoupConverterFactory.this.baseUriSupplier.call();
         } catch (Exception e) {
            body.close();
            baseUri = "";
            return Jsoup.parse(html, baseUri);
         } catch (Throwable e) {
            body.close();
            throw e;
         }

         // The body is closed on every path, including when an Error is rethrown.
         body.close();
         html = content;
         return Jsoup.parse(html, baseUri);
      }
   }
}
