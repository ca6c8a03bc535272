/*
 * Builds Retrofit clients for AsanaAPI from the base class builders, either plain or set up with a
 * token, and getEndpoint gives the base class the host this class holds.
 */
package com.example.decode.shakereport.network;

import com.example.decode.shakereport.network.api.AsanaAPI;

public class AsanaServiceGenerator extends BaseServiceGenerator {

    private static String ASANA_API_BASE_URL = "https://app.asana.com/api/1.0/";

    /**
     * Overwrites the shared static host, so the last generator built sets the endpoint for every
     * instance.
     */
    public AsanaServiceGenerator(String host) {
        ASANA_API_BASE_URL = host;
    }

    public AsanaAPI get() {
        return getBuilder()
                .build()
                .create(AsanaAPI.class);
    }

    public AsanaAPI getTokenAuth(String token) {
        return getTokenAuthBuilder(token)
                .build()
                .create(AsanaAPI.class);
    }

    @Override
    protected String getEndpoint() {
        return ASANA_API_BASE_URL;
    }
}
