package gr.landeto.hunterguide;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import gr.landeto.hunterguide.activities.MainActivity;
import gr.landeto.hunterguide.models.User;
import gr.landeto.hunterguide.server.HunterService;
import gr.landeto.hunterguide.services.SafeHunterDataService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Runs each test against the web service stand-in on a free port, over a copy of its data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected HunterService service;
    protected Path data;

    @Before
    public void startService() throws IOException {
        data = folder.getRoot().toPath();
        Path source = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.equals(source)) {
                    Files.copy(file, data.resolve(source.relativize(file).toString()));
                }
            }
        }
        service = new HunterService(data, 0);
        System.setProperty("hunterguide.server", service.url());
    }

    @After
    public void stopAll() {
        service.stop();
        System.clearProperty("hunterguide.server");
        RequestQueue queue = ReflectionHelpers.getField(SafeHunterApp.getInstance(), "mRequestQueue");
        if (queue != null) {
            queue.stop();
        }
        SHDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
        ReflectionHelpers.setStaticField(SHDatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Points the app at a fixed answer to the given call, a file that the stand-in serves from its pages. */
    protected void answer(String call, String json) throws IOException {
        Files.createDirectories(data.resolve("pages/admin/websvc"));
        Files.write(data.resolve("pages/admin/websvc/" + call + ".php"), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("hunterguide.server", service.url() + "/pages");
    }

    /** Stores the user of registration code HUNT-2001 with a valid profile, as a log-in does. */
    protected static User storeUser() {
        User user = new User();
        user.setFirstName("Νίκος");
        user.setFatherName("Γεώργιος");
        user.setLastName("Οικονόμου");
        user.setLicenseId("ΑΘ-12345");
        user.setOwnPhone("6941234567");
        user.setEmergencyPhone("6947654321");
        user.setBirthDate(new Date(321148800000L));
        user.setLoginCode("601");
        user.setScratchCode("HUNT-2001");
        SHDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addUser(user);
        return user;
    }

    /** Stores a last known location in the "location" preferences, as MainActivity keeps it. */
    protected static void storeLocation() {
        RuntimeEnvironment.getApplication().getSharedPreferences("location", Context.MODE_PRIVATE).edit()
                .putString("latitude", "38.17").putString("longitude", "23.72").commit();
    }

    /** Runs the data sync, as MainActivity starts it, until the service stopped and the answers of the given number of data calls are handled. */
    protected static void sync(int calls) throws InterruptedException {
        RequestQueue queue = ReflectionHelpers.callInstanceMethod(SafeHunterApp.getInstance(), "getRequestQueue");
        AtomicInteger handled = new AtomicInteger();
        queue.addRequestEventListener((request, event) -> {
            if (request instanceof JsonObjectRequest && event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                handled.incrementAndGet();
            }
        });
        SafeHunterDataService sync = Robolectric.buildService(SafeHunterDataService.class).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(sync).isStoppedBySelf() && handled.get() == calls);
    }

    /** Shows the main screen's page at the given position and gives its fragment. */
    protected static Fragment page(MainActivity main, int position) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Lays out a list and gives the row at the given position. */
    protected static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the main looper until the condition holds, for the answers of the service. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
