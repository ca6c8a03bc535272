/*
 * Gives each service a Retrofit builder aimed at getEndpoint(), with a Gson converter and an async
 * RxJava call adapter. The authenticated variants differ only in the OkHttpClient they wire in,
 * whose interceptor stamps one fixed Authorization value on every request. Callers still add what
 * they need and call build() themselves.
 */
package com.example.decode.shakereport.network;

import com.example.decode.shakereport.network.models.slackModels.AccessTokenResponse;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit builders on the subclass's endpoint, with Gson and RxJava. The calls run off the
 * calling thread, since connectors are called from the main thread and only observe on it.
 */
public abstract class BaseServiceGenerator {

    protected abstract String getEndpoint();

    protected Retrofit.Builder getBuilder() {
        return getBuilder(new OkHttpClient());
    }

    protected Retrofit.Builder getBasicAuthBuilder(String username, String password) {
        // Credentials.basic yields the "Basic " scheme with the encoded user and password, the
        // same value the Jira test compares against.
        return getAuthorizationBuilder(Credentials.basic(username, password));
    }

    protected Retrofit.Builder getTokenAuthBuilder(String token) {
        return getAuthorizationBuilder("Bearer " + token);
    }

    protected Retrofit.Builder getOAuthBuilder(AccessTokenResponse token) {
        return getTokenAuthBuilder(token.getAccessToken());
    }

    /**
     * header() replaces any Authorization the request already had instead of adding a second one;
     * every call builds a client of its own.
     */
    private Retrofit.Builder getAuthorizationBuilder(String authorization) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization)
                        .build()))
                .build();
        return getBuilder(client);
    }

    /**
     * Retrofit rejects a base URL whose path lacks a trailing slash, so endpoints end in "/", as
     * the tests' "/api/" does.
     */
    private Retrofit.Builder getBuilder(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(getEndpoint())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createAsync());
    }
}
