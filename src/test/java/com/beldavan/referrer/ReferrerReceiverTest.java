/*
 * Drives ReferrerReceiver with install-referrer broadcasts and reads the status it reports. A
 * first valid referrer registers with the local server and saves an id to GenerateId.txt. Repeats
 * and malformed referrers end without registering, and failed or unusable replies save no id. The
 * intent is also handed to receivers named in numbered meta-data entries. sendReferrer waits, up
 * to five seconds, while the status shows the registration still under way.
 */
package com.beldavan.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.beldavan.standin.ReferrerServer;
import com.beldavan.utility.UserData;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    /** Receivers that the meta-data chains; each notes that the intent reached it. */
    public static class First extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reached is static because Android creates these receivers itself; setUp clears it
            // before each test.
            reached.add("First " + intent.getStringExtra("referrer"));
        }
    }

    /**
     * Overrides onReceive, so it adds "Second" and not "First".
     */
    public static class Second extends First {
        @Override
        public void onReceive(Context context, Intent intent) {
            reached.add("Second " + intent.getStringExtra("referrer"));
        }
    }

    static final List<String> reached = new ArrayList<>();

    private Application app;
    private File generateId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same file name the receiver writes, under the folder UserData returns.
        generateId = new File(UserData.getSaveStorageDirectory(app) + "GenerateId.txt");
        reached.clear();
    }

    /** Sends the broadcast as Play does after an install and waits until the receiver is done. */
    private int sendReferrer(String referrer) throws InterruptedException {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        app.sendBroadcast(intent);
        // Idling runs onReceive. The status can keep changing afterwards, which the loop below
        // waits for.
        shadowOf(Looper.getMainLooper()).idle();
        // Status 9 and 13 to 22: the registration is still under way.
        long end = System.currentTimeMillis() + 5000;
        int status;
        // After five seconds this returns whatever status it last read, so a stuck registration
        // fails the caller's assertEquals instead of hanging.
        while (((status = ReferrerReceiver.getConnectStatus()) == 9 || (status >= 13 && status <= 22)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return status;
    }

    @Test
    public void referrerIsRegisteredOnceAndItsIdKept() throws Exception {
        ReferrerServer server = new ReferrerServer();
        try {
            // A first valid referrer gives 23, and the server log shows source 3 sent as
            // referrerType.
            assertEquals(23, sendReferrer("utm_source%3D3%26utm_medium%3Dcpc"));
            String id = new String(Files.readAllBytes(generateId.toPath()), "UTF-8");
            assertFalse(id.isEmpty());
            assertTrue(ShadowLog.getLogsForTag("ReferrerServer").get(0).msg.startsWith("referrerType=3 "));

            // A second referrer gives 3, makes no new request and leaves the saved id unchanged.
            assertEquals(3, sendReferrer("utm_source%3D4"));
            assertEquals(1, ShadowLog.getLogsForTag("ReferrerServer").size());
            assertEquals(id, new String(Files.readAllBytes(generateId.toPath()), "UTF-8"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void referrersThatAreNotSentEndInTheirStatus() throws Exception {
        // A broadcast with another action ends at status 1.
        new ReferrerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, ReferrerReceiver.getConnectStatus());
        // No referrer extra gives 12 and source 0 gives 10. A missing, non-numeric, empty or badly
        // escaped source gives 11. A pair without "=" is passed over, so the referrer with gclid
        // still gives 10. None of these writes the id file.
        assertEquals(12, sendReferrer(null));
        assertEquals(10, sendReferrer("utm_source%3D0"));
        assertEquals(11, sendReferrer("utm_medium%3Dcpc"));
        assertEquals(11, sendReferrer("utm_source%3Dad"));
        // A pair without "=", an empty value and a malformed escape.
        assertEquals(10, sendReferrer("utm_source%3D0%26gclid"));
        assertEquals(11, sendReferrer("utm_source%3D"));
        assertEquals(11, sendReferrer("utm_source%3D3%zz"));
        assertFalse(generateId.exists());
    }

    @Test
    public void failedRegistrationsKeepNoId() throws Exception {
        // With nothing listening on the server port, registration ends at 16.
        assertEquals(16, sendReferrer("utm_source%3D3"));
        assertFalse(generateId.exists());

        // Answers every request with status 200 and the text in body[0], which the test swaps
        // between calls. Both an empty JSON object and plain text give 24 and leave GenerateId.txt
        // with length 0, which File.length also returns when the file is absent.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", ReferrerServer.PORT), 0);
        String[] body = {"{}"};
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            assertEquals(24, sendReferrer("utm_source%3D3"));
            assertEquals(0, generateId.length());
            body[0] = "Service Unavailable";
            assertEquals(24, sendReferrer("utm_source%3D3"));
            assertEquals(0, generateId.length());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theIntentReachesTheChainedReceiversInOrder() throws Exception {
        // Entries _1 to _4 name receivers for the intent. After the empty _3, the receiver in _4
        // is not reached.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.beldavan.referrer.ReferrerReceiver_1", First.class.getName());
        metaData.putString("com.beldavan.referrer.ReferrerReceiver_2", Second.class.getName());
        metaData.putString("com.beldavan.referrer.ReferrerReceiver_3", "");
        metaData.putString("com.beldavan.referrer.ReferrerReceiver_4", First.class.getName());

        // Source 0 is not registered, yet the intent still goes to the chained receivers with its
        // extra unchanged.
        sendReferrer("utm_source%3D0");
        assertEquals(List.of("First utm_source%3D0", "Second utm_source%3D0"), reached);
    }
}
