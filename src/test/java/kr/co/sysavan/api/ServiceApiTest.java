/*
 * Runs ServiceApi's player and counter clients against a local ServiceApiServer that is started
 * and stopped around each test. Callbacks push their outcome into a queue and answer blocks until
 * one arrives, so each step is checked before the next begins.
 */
package kr.co.sysavan.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ServiceApiServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceApiTest {
    private ServiceApiServer server;
    private final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(10);

    @Before
    public void setUp() throws Exception {
        server = new ServiceApiServer("");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object answer() throws InterruptedException {
        // After 10 s without a callback, answer returns "no answer", so the assertion shows a
        // readable mismatch instead of null.
        Object a = answers.poll(10, TimeUnit.SECONDS);
        return a == null ? "no answer" : a;
    }

    @Test
    public void playerRegistersKeepsMetaAndCountersCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceApi.initialize(app);
        SSSApiPlayer player = ServiceApi.getRealmConfig(" BodleBook ");
        // setUrl points the player client at the local server's player host.
        player.setUrl(server.url(ServiceApiServer.PLAYER_HOST, ""));

        // On a fresh server the player is new, so ok && isNew must be true.
        player.playerRegister((ok, isNew) -> answers.add(ok && isNew));
        assertEquals(true, answer());
        player.playerSetMeta("progress", JsonVar.fromJsonString("{\"page\":3}"), ok -> answers.add(ok));
        assertEquals(true, answer());
        player.playerGetMeta("progress", (ok, json) -> answers.add(ok ? json.getJsonString() : "failed"));
        // The stored meta comes back as a JSON string and must still hold page 3.
        assertEquals(3, new JSONObject((String) answer()).getInt("page"));

        CounterApi counter = ServiceApi.getCounter();
        counter.setUrl(server.url(ServiceApiServer.COUNTER_HOST, ""));
        // Sets counter likes_book_7 to 5; the read below must return that same value, and -1 marks
        // a failed read.
        counter.counterDetailSet("likes_book_7", 5, "Book 7", "", (ok, key, json) -> answers.add(ok));
        assertEquals(true, answer());
        counter.getCounterDetail("likes_book_7", (ok, key, json) -> answers.add(ok ? json.optInt("value") : -1));
        assertEquals(5, answer());
    }

    @Test
    public void metaOfAnUnknownPlayerFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceApi.initialize(app);
        // nobody is never registered, so reading its meta must fail.
        SSSApiPlayer player = ServiceApi.getRealmConfig("nobody");
        player.setUrl(server.url(ServiceApiServer.PLAYER_HOST, ""));

        player.playerGetMeta("progress", (ok, json) -> answers.add(ok));

        // equals(false) compares with Boolean.FALSE, so the "no answer" timeout string also fails
        // the assertion.
        assertTrue(answer().equals(false));
    }
}
