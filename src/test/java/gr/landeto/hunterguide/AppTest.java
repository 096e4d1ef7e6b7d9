package gr.landeto.hunterguide;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;

import gr.landeto.hunterguide.models.User;
import gr.landeto.hunterguide.server.HunterService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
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

    /** Runs the main looper until the condition holds, for the answers of the service. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
