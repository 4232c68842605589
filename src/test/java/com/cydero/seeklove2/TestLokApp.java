package com.cydero.seeklove2;

import com.cj.xinhai.show.pay.common.PayConfig;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppConfig;
import com.cydero.seeklove2.util.ChatDatabase;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * The application under Robolectric (robolectric.properties): starts the stand-in server and points the map
 * and pay hosts at it before LokApp's own start-up requests, and drops the session and chat singletons that
 * would otherwise carry the last test's application into this one.
 */
public class TestLokApp extends LokApp {

    static StubServer server;

    @Override
    public void onCreate() {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start();
        AppConfig.mapHost = server.host();
        PayConfig.payHost = server.host();
        try {
            for (Class<?> type : new Class<?>[] {UserSessionManager.class, ChatDatabase.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
