package com.obdaren.mopar.ownersapp.api;

import c.aa;
import c.u;
import c.x;
import c.z;

import com.a.a.i_2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLHandshakeException;

public class HttpStreamFetcher implements com.a.a.d.a.c_2 {
    private final ImageUrl urlProvider;
    private final u client;
    private InputStream stream;
    private aa responseBody;
    public HttpStreamFetcher(u client, ImageUrl urlProvider) {
        this.client = client;
        this.urlProvider = urlProvider;
    }
    @Override
    public Object a(i_2 priority) throws IOException {
        return fetchStream(priority);
    }

    public InputStream fetchStream(i_2 priority) throws IOException {
        x request = new x.a_2()
                .a(urlProvider.getUrl())
                .a();
        z response;
        // on a handshake failure retry with a default client
        try{
           response = client.a(request).a();

        }catch (SSLHandshakeException ssl){
           response = new u().a(request).a();
        }
        responseBody = response.f();

        if (!response.c()) {
            throw new IOException("Request failed with code: " + response.b());
        }

        long contentLength = responseBody.a();
        stream = com.a.a.j.b_2.a(responseBody.b(), contentLength);
        return this.stream;
    }

    @Override
    public void a() {
        if (stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
            }
        }

        if (responseBody != null) {
            responseBody.close();
        }
    }

    @Override
    public void c() {
        //no-op
    }

    @Override
    public String b() {
        return this.urlProvider.getUrl();
    }
}
