/*
 * Supplies Glide with a model loader that turns ImageUrl models into input streams fetched through
 * OkHttp. Glide registers Factory; each build call hands the Factory's client to a new
 * OkHttpUrlLoader, which then creates one HttpStreamFetcher per request with that same client. The
 * no-argument Factory lazily builds a single process-wide client whose TLS uses the platform's
 * default trust managers, so every loader made that way shares one client.
 */
package com.obdaren.mopar.ownersapp.api;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class OkHttpUrlLoader implements ModelLoader<ImageUrl, InputStream> {
    private OkHttpClient client;

    public OkHttpUrlLoader (OkHttpClient client) {
        this.client = client;
    }

    @Override
    public com.bumptech.glide.load.data.DataFetcher<InputStream> getResourceFetcher(ImageUrl model, int i, int i1) {
        // A fresh fetcher is made for each request; the width and height arguments are not passed
        // on, so the fetcher gets only the client and the model.
        return new HttpStreamFetcher (client, model);
    }

    public static class Factory implements ModelLoaderFactory<ImageUrl, InputStream> {

        /**
         * Volatile so the double-checked locking in createClient sees a fully built client from
         * other threads.
         */
        private static volatile OkHttpClient sharedClient;
        private OkHttpClient client;

        private static OkHttpClient createClient() {
            // The unsynchronized null test skips the lock once a client exists, and the second
            // test inside the lock stops two threads that both saw null from building two clients.
            // If one of the caught security exceptions occurs, sharedClient stays null, null is
            // returned, and the next call tries again.
            if (sharedClient == null) {
                synchronized (Factory.class) {
                    if (sharedClient == null) {
                        try {
                            // Platform default trust store
                            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                                    TrustManagerFactory.getDefaultAlgorithm());
                            trustManagerFactory.init((KeyStore) null);
                            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                            SSLContext.getDefault();
                            final SSLContext sslContext = SSLContext.getInstance("TLS");
                            sslContext.init(null, trustManagers, new SecureRandom());
                            sharedClient = new OkHttpClient.Builder().sslSocketFactory(
                                    sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]).build();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (KeyManagementException e) {
                            e.printStackTrace();
                        } catch (KeyStoreException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return sharedClient;
        }

        /**
         * Constructor for a new Factory that runs requests using a static singleton client.
         */
        public Factory() {
            // Passes null on to the other constructor when client creation failed.
            this (createClient());
        }

        /**
         * Constructor for a new Factory that runs requests using given client.
         */
        public Factory(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public ModelLoader<ImageUrl, InputStream> build(Context context, com.bumptech.glide.load.model.GenericLoaderFactory factories) {
            return new OkHttpUrlLoader (client);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
