// Stand-in routing for the web APIs (not reachable here): an OkHttp interceptor that sends each request to the local
// stand-in server (WebApiServer) by rewriting its scheme, host and port, keeping its path and query.
package com.quadarix.stubs;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class Rewrite implements Interceptor {
    private static final Pattern URI_UNSAFE = Pattern.compile("[|{}^`\\\\]");
    private final HttpUrl target;

    public Rewrite(String baseUrl) {
        target = HttpUrl.get(baseUrl);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl.Builder url =
                request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port());
        // OkHttp sends e.g. the '|' of Google's lists unescaped; the JDK server refuses what java.net.URI rejects.
        String query = request.url().encodedQuery();
        if (query != null)
            url.encodedQuery(URI_UNSAFE.matcher(query).replaceAll(
                    m -> String.format("%%%02X", (int) m.group().charAt(0))));
        return chain.proceed(request.newBuilder().url(url.build()).build());
    }
}
