/*
 * Builds one shared OneMinApis instance and reuses it: the first call to getApisHandler sets the
 * endpoint, a Gson converter and a request interceptor, and later calls return the cached object.
 * The interceptor reads stored credentials on every request, so an id and token saved after the
 * instance was built still reach the server.
 */
package elritec.apps.oneminute.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import elritec.apps.oneminute.util.Preferences;

public class OneMinApisUtil {


    /**
     * The spaces are part of the header value: with userId 42 and token abc the header is "
     * oneminauth 42:abc".
     */
    private static final String AUTH_HEADER_PREFIX = " oneminauth ";

    private static OneMinApis apis;

    private static final int API_VERSION = 5;

    private OneMinApisUtil() {
    }

    public static OneMinApis getApisHandler(final Context context) {
        // The cached instance is returned whatever context is passed, so the apiEndpoint
        // preference is read only on the first call.
        if (apis != null) {
            return apis;
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Preferences.getString(context, "apiEndpoint", "https://api.photoapp.example/api"))
                .setConverter(new GsonConverter(defaultGsonBuilder().create()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        SharedPreferences prefs = Preferences.getSharedPreferences(context);
                        final String userId = prefs.getString("userId", "");
                        final String requestUserToken = prefs.getString("requestUserToken", "");
                        // Both values must be non-empty; before registration neither is stored, so
                        // calls such as register go out without Authorization.
                        if (userId.length() > 0 && requestUserToken.length() > 0) {
                            request.addHeader("Authorization", AUTH_HEADER_PREFIX + userId + ":" + requestUserToken);
                        }
                        // With API_VERSION 5 this sends application/vnd.oneminuteapp-v5+json.
                        request.addHeader("Accept", String.format("application/vnd.oneminuteapp-v%d+json", API_VERSION));
                    }
                })
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        apis = restAdapter.create(OneMinApis.class);
        return apis;
    }

    /**
     * Maps snake_case JSON names to camelCase fields, e.g. session_token to sessionToken; in the
     * date pattern T and Z are literal characters.
     */
    private static GsonBuilder defaultGsonBuilder() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

}
