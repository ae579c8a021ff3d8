/*
 * Checks, under Robolectric, that connectivity providers turn system network events into
 * NetworkState values for their listeners. The first test drives the callback-based provider by
 * calling its registered NetworkCallback directly, and checks that the registration follows the
 * number of listeners. The second drives the legacy provider through the connectivity broadcast.
 * Both tests share the application context and the ConnectivityManager, whose shadows record
 * callbacks and receivers.
 */
package help.obd.driver.support.util.connectivity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityProviderTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests inspect this manager's shadow for registered callbacks, and set the active network
     * info on it.
     */
    private final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void listenersGetChangesAndTheCallbackIsRegisteredOnce()
    {
        // Under the SDK level Robolectric uses here, the factory returns a provider that registers
        // a NetworkCallback, which the next assertions rely on.
        ConnectivityProvider provider = ConnectivityProvider.Companion.createProvider(context);
        List<ConnectivityProvider.NetworkState> first = new ArrayList<>();
        List<ConnectivityProvider.NetworkState> second = new ArrayList<>();
        ConnectivityProvider.ConnectivityStateListener firstListener = first::add;
        ConnectivityProvider.ConnectivityStateListener secondListener = second::add;

        provider.addListener(firstListener);
        provider.addListener(secondListener);
        // Two listeners still give one registered callback, so the provider shares a single system
        // registration among its listeners.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The test calls the captured callback itself, as the system would. A capability set
        // holding INTERNET should arrive as a ConnectedState, and losing the network as the
        // NotConnectedState singleton.
        callback.onCapabilitiesChanged(cm.getActiveNetwork(), internet);
        callback.onLost(cm.getActiveNetwork());

        assertTrue(((ConnectivityProvider.NetworkState.ConnectedState) first.get(0)).getHasInternet());
        assertEquals(ConnectivityProvider.NetworkState.NotConnectedState.INSTANCE, first.get(1));
        // Both listeners must see the same two states in the same order.
        assertEquals(first, second);

        provider.removeListener(firstListener);
        // Removing one listener keeps the callback while another remains; removing the last one
        // unregisters it.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        provider.removeListener(secondListener);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void legacyProviderReportsTheConnectivityBroadcast()
    {
        // The legacy provider is built directly, with the manager passed in, so the broadcast path
        // is tested whatever the factory would choose.
        ConnectivityProviderLegacyImpl provider = new ConnectivityProviderLegacyImpl(context, cm);
        List<ConnectivityProvider.NetworkState> states = new ArrayList<>();
        ConnectivityProvider.ConnectivityStateListener listener = states::add;
        provider.addListener(listener);

        // With no active network info, the broadcast should be reported as NotConnectedState.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // listener's list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectivityProvider.NetworkState.NotConnectedState.INSTANCE, states.get(0));

        provider.removeListener(listener);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // After removal, a further broadcast adds nothing, and no receiver whose class name
        // contains ConnectivityReceiver stays registered.
        assertEquals(1, states.size());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getBroadcastReceiver().getClass().getName().contains("ConnectivityReceiver")));
    }
}
