/*
 * Builds Retrofit instances that share one lazily created OkHttpClient, whose interceptor adds the
 * logged user's apitoken header to each request. getRetrofit caches a single Retrofit on that
 * client, while getDownloadRetrofit builds a new client and Retrofit on each call, wrapping every
 * response body in ProgressBody. All of them use BASE_URL, Gson conversion and an executor that
 * posts callbacks to the main looper. The singleton and the lazy fields are created inside
 * synchronized methods, so concurrent first calls build them once.
 */
package it.talnolia.mobile.n21.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;

import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients of the app. The server address comes from one setting, the system
 * property "n21.server" (default http://127.0.0.1:8080/), read once when this class loads.
 */
public class NetworkManager {

    public static final String BASE_URL = serverUrl();

    private static NetworkManager instance;
    private OkHttpClient client;
    private Retrofit retrofit;

    /** Callbacks go to the main thread, as Retrofit does on a device. */
    private final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Each callback is posted to the main looper, so Retrofit Callback methods run on the
            // UI thread.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    /**
     * Progress of a download body, called on the OkHttp thread. Success and error reach the
     * callers through their Retrofit Callback, so this class never calls those two.
     */
    public interface OnAttachmentDownloadListener {
        void onAttachmentDownloadUpdate(int percent);

        /**
         * Called by ProgressBody once per body, on the first read that hits the end of the stream.
         */
        void onAttachmentDownloadedFinished();

        void onAttachmentDownloadedSuccess();

        void onAttachmentDownloadedError();
    }

    private NetworkManager() {
    }

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    private static String serverUrl() {
        String url = System.getProperty("n21.server", "http://127.0.0.1:8080/");
        return url.endsWith("/") ? url : url + "/";
    }

    public synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            // Built on the shared client the first time, then returned on every later call.
            retrofit = builder(getClient()).build();
        }
        return retrofit;
    }

    /**
     * Same server, but the response body reports to the listener how much of it has been read.
     */
    public Retrofit getDownloadRetrofit(final OnAttachmentDownloadListener listener) {
        // newBuilder keeps the shared client's interceptors, so the apitoken header is still
        // added. A network interceptor sees the body as it comes off the network. Nothing is
        // cached here because each listener differs.
        OkHttpClient downloadClient = getClient().newBuilder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder().body(new ProgressBody(response.body(), listener)).build();
            }
        }).build();
        return builder(downloadClient).build();
    }

    private Retrofit.Builder builder(OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .callbackExecutor(mainExecutor)
                .addConverterFactory(GsonConverterFactory.create());
    }

    /** Sends the stored user's apitoken, when a user is logged in. */
    private synchronized OkHttpClient getClient() {
        // The interceptor reads the stored user on every request, so login and logout take effect
        // without rebuilding the client.
        if (client == null) {
            client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    User user = SharedPreferencesManager.getInstance().getUserLogged(ApplicationController.getInstance());
                    // With no user or no token the request goes out unchanged.
                    if (user != null && user.getApitoken() != null) {
                        request = request.newBuilder().header("apitoken", user.getApitoken()).build();
                    }
                    return chain.proceed(request);
                }
            }).build();
        }
        return client;
    }

    private static class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final OnAttachmentDownloadListener listener;
        private BufferedSource source;

        ProgressBody(ResponseBody body, OnAttachmentDownloadListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is created once and reused, so the byte count and the last
            // percent persist across calls to source.
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    long read;
                    int lastPercent = -1;
                    boolean finished;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long n = super.read(sink, byteCount);
                        if (n == -1) {
                            // The finished flag keeps repeated reads at end of stream from
                            // notifying more than once.
                            if (!finished) listener.onAttachmentDownloadedFinished();
                            finished = true;
                            return n;
                        }
                        read += n;
                        long total = contentLength();
                        // For example, total 2000 and read 500 give 25. An unknown (-1) or zero
                        // length gives -1, so no updates are sent, and an unchanged percent is not
                        // sent again.
                        int percent = total > 0 ? (int) (read * 100 / total) : -1;
                        if (percent >= 0 && percent != lastPercent) {
                            lastPercent = percent;
                            listener.onAttachmentDownloadUpdate(percent);
                        }
                        return n;
                    }
                });
            }
            return source;
        }
    }
}
