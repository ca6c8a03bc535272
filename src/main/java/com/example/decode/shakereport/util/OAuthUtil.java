/*
 * Pulls the OAuth authorization code from the data URI of the intent that launched an activity,
 * and returns null when an input is null or no code is present.
 */
package com.example.decode.shakereport.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import timber.log.Timber;

public class OAuthUtil {


    /**
     * @param redirectUri  give OAuth redirect url, for example: - myapp://oauth
     * @return parameter value code
     */
    public static String getOAuthCode(Activity activity, String redirectUri){

        if(activity == null
                ||redirectUri == null){
            return null;
        }

        final Intent intent = activity.getIntent();
        final Uri data = intent.getData();


        Timber.d("uri != null: " + (data != null));

        if(data != null){
            Timber.d("redirectUri: " + redirectUri);
            Timber.d("uri without query: " + data.buildUpon().clearQuery().build().toString());
            Timber.d("uri.toString().startsWith(redirectUri): " + data.toString().startsWith(redirectUri));
        }

        if (data != null && data.toString().startsWith(redirectUri)) {

            final String code = data.getQueryParameter("code");

            Timber.d("code != null: " + (code != null));

            if(code != null){
                return code;
            }else if( data.getQueryParameter("error") != null){

            }
        }
        return null;
    }
}
