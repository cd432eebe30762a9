package com.melderio.primex1jt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part, which Robolectric leaves out: it binds the app's services, hands each started
 * service intent to its service, plays any media for TRACK_MS, has mounted storage, and serves the
 * remote tracks on this machine (port 18765, as the track list names it).
 */
final class Device {
    static final int TRACK_MS = 3000;
    final Application app = RuntimeEnvironment.getApplication();
    /** path to content type and body; tests may change them */
    final Map<String, String[]> pages = new HashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    /** when set, a request waits for it after counting down arrived */
    volatile java.util.concurrent.CountDownLatch hold;
    final java.util.concurrent.CountDownLatch arrived = new java.util.concurrent.CountDownLatch(1);
    private HttpServer server;
    /** the screen shown; a device shows one at a time */
    private org.robolectric.android.controller.ActivityController<Audio129916> screen;
    private int startId;

    Device() {
        // a new device: no receivers of an earlier app stay registered
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind("com.melderio.primex1jt.audio.action.START", AudioService.class);
        bind("com.melderio.primex1jt.AudioCache.action.START", AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        String wav = new String(asset("morning.wav"), java.nio.charset.StandardCharsets.ISO_8859_1);
        pages.put("/night.wav", new String[]{"audio/x-wav", wav});
        pages.put("/dawn.wav", new String[]{"audio/x-wav", wav});
        pages.put("/list.m3u", new String[]{"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Dawn\ndawn.wav\n"});
        pages.put("/7.html", new String[]{"text/html", "<html><body>12,1,40,100,9,128,Song of the hour</body></html>"});
    }

    private void bind(String action, Class<? extends Service> c) {
        Intent intent = new Intent(action, null, app, c);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(c).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> c) {
        return (T) services.computeIfAbsent(c.getName(), n -> Robolectric.buildService(c).create().get());
    }

    /** Hands the started service intents to their services and runs the main looper until both are done. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            try {
                service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(i, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the device until the condition holds; services' workers and the network run on their own threads. */
    void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            run();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Records the local broadcasts with these actions. */
    java.util.List<Intent> record(String... actions) {
        java.util.List<Intent> received = new java.util.ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Starts the screen as the launcher does and waits for its list. */
    Audio129916 start() {
        if (screen != null) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio129916.class).setup();
        Audio129916 activity = screen.get();
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return activity;
    }

    /** The laid-out row of a track. */
    static android.view.View row(Audio129916 activity, int index) {
        android.view.View root = activity.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Selects a context menu entry of a track, as the host delivers it. */
    void contextItem(Audio129916 activity, int group, int index) {
        activity.onContextItemSelected(new com.android.internal.view.menu.ContextMenuBuilder(activity).add(group, index, 0, "action"));
        run();
    }

    /** Long-presses a track's row and returns the entries of the context menu that opens. */
    static java.util.List<String> longPress(Audio129916 activity, int index) {
        row(activity, index).performLongClick();
        android.widget.ListAdapter menu = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().getAdapter();
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) labels.add(menu.getItem(i).toString());
        return labels;
    }

    /** Picks an entry of the context menu that is open. */
    void pick(String label) {
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(label)) shadowOf(menu).clickOnItem(i);
        }
        run();
    }

    static String text(Audio129916 activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    byte[] asset(String name) {
        try (InputStream in = app.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Serves pages on 127.0.0.1:18765 until stop; a path it lacks answers 404. */
    Device serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/", exchange -> {
            if (hold != null) {
                arrived.countDown();
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            String[] page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page != null ? page[1].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1) : new byte[0];
            if (page != null) exchange.getResponseHeaders().add("Content-Type", page[0]);
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return this;
    }

    void stop() {
        if (server != null) server.stop(0);
    }
}
