// Stand-in for the synchronous Retrofit call adapter (not served by the registries here): a
// method that returns a plain type runs its call at once and returns the body; an answer that is
// not 2xx throws retrofit2.HttpException.
package com.jaredsburrows.retrofit2.adapter.synchronous;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class SynchronousCallAdapterFactory extends CallAdapter.Factory {
    private SynchronousCallAdapterFactory() {
    }

    public static CallAdapter.Factory create() {
        return new SynchronousCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) == Call.class) return null;
        return new CallAdapter<Object, Object>() {
            @Override
            public Type responseType() {
                return returnType;
            }

            @Override
            public Object adapt(Call<Object> call) {
                try {
                    Response<Object> response = call.execute();
                    if (!response.isSuccessful()) throw new HttpException(response);
                    return response.body();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
