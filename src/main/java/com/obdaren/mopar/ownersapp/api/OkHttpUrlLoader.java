package com.obdaren.mopar.ownersapp.api;

import android.content.Context;

import c.u;

import com.a.a.d.c.l;
import com.a.a.d.c.m;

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

public class OkHttpUrlLoader implements l<ImageUrl, InputStream> {
    private u client;

    public OkHttpUrlLoader (u client) {
        this.client = client;
    }

    @Override
    public com.a.a.d.a.c_2<InputStream> a(ImageUrl model, int i, int i1) {
        return new HttpStreamFetcher (client, model);
    }

    public static class Factory implements m<ImageUrl, InputStream> {

        private static volatile u sharedClient;
        private u client;

        /**
         * The double-checked lock on a volatile field builds the shared client at most once. If
         * setup throws, sharedClient stays null, null is returned, and the next call tries again.
         */
        private static u createClient() {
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
                            sharedClient = new u.a_2().a(
                                    sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]).a();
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
            // All factories made this way share one client instance.
            this (createClient());
        }

        /**
         * Constructor for a new Factory that runs requests using given client.
         */
        public Factory(u client) {
            this.client = client;
        }

        @Override
        public l<ImageUrl, InputStream> a(Context context, com.a.a.d.c.c_2 factories) {
            return new OkHttpUrlLoader (client);
        }

        @Override
        public void a() {
            // Do nothing.
        }
    }
}
