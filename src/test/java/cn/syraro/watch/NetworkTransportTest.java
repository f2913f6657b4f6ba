/*
 * Tests that a new network reported by ConnectivityManager gives NetworkTransport a new route
 * epoch and marks it unreachable. Leases and opens still on the old route then throw Changed, and
 * every listener hears the new route once.
 */
package cn.syraro.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

public class NetworkTransportTest extends AppTestBase {
    @Test
    public void routeChangeFailsLeasesOfTheOldRouteAndTellsListeners() throws Exception {
        signIn("tech-28");
        NetworkTransport transport = api.transport;
        api.call("/snapshot", null);
        assertTrue(transport.reachable());
        NetworkTransport.Route old = transport.snapshot();
        // A host under the reserved .invalid domain.
        URL remote = new URL("http://backoffice.invalid/snapshot");
        NetworkTransport.Lease lease = transport.open(remote, old, "snapshot", "");
        List<NetworkTransport.Route> heard = new ArrayList<>();
        transport.addListener(heard::add);

        // Calls each registered callback with a fresh network, as if a new route had appeared.
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(42));
        assertEquals(1, heard.size());
        // The new route's epoch is one past the old one.
        assertEquals(old.epoch + 1, heard.get(0).epoch);
        assertFalse(transport.reachable());
        assertThrows(NetworkTransport.Changed.class, lease::check);
        assertThrows(NetworkTransport.Changed.class, () -> transport.open(remote, old, "snapshot", ""));
        // Closed last, after the checks.
        lease.close();
    }
}
