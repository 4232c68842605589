package com.cydero.seeklove2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManagerGlobal;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayConfig;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppConfig;
import com.cydero.seeklove2.util.ChatDatabase;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import stubserver.StubServer;

/**
 * The application under Robolectric (robolectric.properties): starts the stand-in server and points the map
 * and pay hosts at it before LokApp's own start-up requests, and drops the session and chat singletons that
 * would otherwise carry the last test's application into this one. At each test's end it lets the test's own work
 * finish, so that none of it reaches the next test.
 */
public class TestLokApp extends LokApp {

    /**
     * One stub server per application. It is kept across tests so the next onCreate can stop it.
     */
    static StubServer server;

    @Override
    public void onCreate() {
        // A new application per test would otherwise leave the last test's server running beside
        // the new one.
        if (server != null) {
            server.stop();
        }
        server = StubServer.start();
        // These are set before super.onCreate so that LokApp's start-up requests go to the stub
        // server.
        AppConfig.mapHost = server.host();
        PayConfig.payHost = server.host();
        try {
            // Each class keeps its singleton in a private static "instance" field. Clearing it
            // makes the next getInstance build a new one for this application.
            for (Class<?> type : new Class<?>[] {UserSessionManager.class, ChatDatabase.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed field stops every test here, instead of letting old state through.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /**
     * Robolectric calls this at each test's end, before it resets the main looper for the next test. Network answers,
     * image loads and jobs on UiUtils.executor that the test started may still be running then, and a countdown
     * button left on screen ticks on its timer. What they posted after the reset ran while Robolectric set up the next
     * test, and laid out this test's windows with no application there. So that work ends here and what it posts runs
     * here; then this test's windows are closed, which stops the countdown as leaving its screen does.
     */
    @Override
    public void onTerminate() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        try {
            // Each step below can post more work to the main looper, and idling can start more. So
            // the round repeats until the main looper has nothing left.
            do {
                // A later round runs after finishImageLoads has destroyed the loader, and the main
                // looper may still have loads to hand it.
                if (!ImageLoader.getInstance().isInited()) {
                    ImageUtil.initImageLoader(this);
                }
                main.idle();
                // Waiting on an empty job gives jobs queued ahead of it time to run. After 15
                // seconds the wait fails with a TimeoutException.
                UiUtils.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get(15, TimeUnit.SECONDS);
                // OkHttp's dispatcher is reached through NetworkClient's private "client" field.
                // The wait has no time limit.
                Dispatcher network = ((OkHttpClient) field(NetworkClient.getInstance(), "client")).dispatcher();
                while (network.runningCallsCount() > 0) {
                    Thread.sleep(10);
                }
                // Each round also ends with the image loader destroyed.
                finishImageLoads();
            } while (!main.isIdle());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Every window still open is closed here, this test's dialogs and screens alike.
        WindowManagerGlobal.getInstance().closeAll(null, null, null);
        // What closing posts runs now, before the looper reset, not during the next test's setup.
        main.idle();
        super.onTerminate();
    }

    /** Lets the loads already handed to the image loader finish, then drops the loader; LokApp makes a new one. */
    private static void finishImageLoads() throws ReflectiveOperationException, InterruptedException {
        Object engine = field(ImageLoader.getInstance(), "engine");
        // the distributor hands each load to one of the two others, so it finishes first
        for (String name : new String[] {"taskDistributor", "taskExecutor", "taskExecutorForCachedImages"}) {
            // shutdown lets queued loads finish but takes no new ones.
            ExecutorService executor = (ExecutorService) field(engine, name);
            executor.shutdown();
            if (!executor.awaitTermination(15, TimeUnit.SECONDS)) {
                throw new IllegalStateException("image loads still running");
            }
        }
        // Destroying the loader is what isInited checks at the top of the next round.
        ImageLoader.getInstance().destroy();
    }

    /**
     * Only fields declared on the object's own class are found. A field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
