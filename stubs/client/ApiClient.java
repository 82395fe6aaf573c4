// Stand-in for Google Play services: the base of an API's client, which keeps what it was built with.
package client;

import android.app.Activity;
import android.content.Context;

import api.ApiSpec;

public class ApiClient {
    public final Context context;
    public final Activity activity;
    public final ApiSpec api;
    public final ApiOptions options;
    public final ApiSettings settings;

    public ApiClient(Context context, Activity activity, ApiSpec api, ApiOptions options, ApiSettings settings) {
        this.context = context;
        this.activity = activity;
        this.api = api;
        this.options = options;
        this.settings = settings;
    }
}
