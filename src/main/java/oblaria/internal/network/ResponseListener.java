/*
 * Callbacks that receive a Request's outcome. Each callback by default passes its arguments to
 * Logger.unimplemented, so subclasses override only the callbacks they need.
 */
package oblaria.internal.network;

import oblaria.internal.utils.Logger;

import java.net.HttpURLConnection;

public abstract class ResponseListener {

    public void onResult(Request request, String result) {
        Logger.unimplemented(request, result);
    }

    public void onResult(Request request, HttpURLConnection connection) {
        Logger.unimplemented(request, connection);
    }

    public void onError(Request request, ResponseError responseError) {
        Logger.unimplemented(request, responseError);
    }
}
