/*
 * Tests MainActivity as the user and the system see it under Robolectric. It covers launching from
 * the launcher, the USB permission reply, the notification permission and exit dialogs, and how
 * errors, network changes and a URL reported by CommunicationService show on screen and in
 * notifications. Before each test the companion URL, error and settings action are cleared,
 * because they are static and would otherwise carry over from earlier tests. Tests that check the
 * screen call idle first, so work posted to the main looper has already run.
 */
package help.obd.driver.support.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.ixtetra.PassThroughClientLibrary.ClientException;

import help.obd.driver.support.R;
import help.obd.driver.support.service.CommunicationService;
import help.obd.driver.support.util.exceptions.AndroidClientException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.ConnectorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearReportedState()
    {
        CommunicationService.Companion.setUrl(null);
        CommunicationService.Companion.setError(null);
        CommunicationService.Companion.setErrorSettingsAction(null);
    }

    private MainActivity launch()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // setup takes the activity through create, start, resume and visible, so everything it
        // does on launch has happened by the time it returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static String message(MainActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFromTheLauncherAndStartsTheService()
    {
        // With the connector plugged in and permitted, launch shows the loader, hides the open
        // button and starts the service at once.
        new ConnectorStandIn("00A1B2C3").plugIn(app);
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_loader).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonOpenInBrowser).getVisibility());
        assertEquals(CommunicationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theUsbPermissionGrantedInTheSystemDialogStartsTheService() throws Exception
    {
        UsbDevice device = new ConnectorStandIn("00A1B2C3").plugIn(app);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // With the permission revoked, the launch must ask for it instead of starting the service.
        shadowOf(usb).revokePermission(device, app.getPackageName());
        launch();
        assertNull(shadowOf(app).getNextStartedService());

        // The system grants and answers through the app's pending intent, adding the result.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // FLAG_NO_CREATE returns only a pending intent the activity already made with this action
        // and package, so a null here means the launch never asked. FLAG_MUTABLE lets send fill in
        // the device and grant extras, which is how the system's answer reaches the app.
        Intent request = new Intent("help.obd.driver.support.USB_PERMISSION").setPackage(app.getPackageName());
        PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        // Once the broadcast is handled on the main looper, the service must have been started.
        assertEquals(CommunicationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutTheConnectorTheDriverIsNotAvailable()
    {
        MainActivity activity = launch();

        // Without a connector the message says the driver is not available, the loader is hidden
        // and no service starts.
        assertEquals(app.getString(R.string.driver_not_available), message(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_loader).getVisibility());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedNotificationsLeadToTheirSettings()
    {
        MainActivity activity = launch();
        // No connector is plugged in here; the notification permission dialog is expected to be
        // the latest dialog after launch.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_notification_title), shadowOf(dialog).getTitle().toString());

        // Refusing shows the not-allowed message, and the settings button then opens the app's
        // notification settings.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(app.getString(R.string.notification_permission_not_allowed), message(activity));
        activity.findViewById(R.id.openSettings).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void eachReportedErrorShowsItsMessageOnScreenAndInTheNotification()
    {
        new ConnectorStandIn("00A1B2C3").plugIn(app);
        MainActivity activity = launch();
        CommunicationService service = Robolectric.buildService(CommunicationService.class).create().get();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row holds the exception reported, the text expected on screen and in the
        // notification, and the settings button's visibility. The same code can give different
        // text: AndroidClientException 1002 shows the USB-disconnected text, while a
        // ClientException 1002 whose message is the driver-not-available text shows that message.
        // 10002 with a message shows the message itself. Only 10003 and 10004 show the settings
        // button.
        Object[][] cases = {
                {new AndroidClientException(10000), app.getString(R.string.notification_message_error_pt_server_down), View.GONE},
                {new AndroidClientException(10002, null, "ports blocked"), "ports blocked", View.GONE},
                {new ClientException("socket closed", 1005), app.getString(R.string.notification_message_error_unreachable), View.GONE},
                {new ClientException(app.getString(R.string.driver_not_available), 1002), app.getString(R.string.driver_not_available), View.GONE},
                {new AndroidClientException(1002), app.getString(R.string.notification_message_error_usb_disconnected), View.GONE},
                {new ClientException("interrupted", 1003), app.getString(R.string.notification_message_error_default), View.GONE},
                {new AndroidClientException(10003), app.getString(R.string.notification_message_error_no_wifi), View.VISIBLE},
                {new AndroidClientException(10004), app.getString(R.string.notification_message_error_no_internet), View.VISIBLE},
        };
        for (Object[] c : cases) {
            service.onClientException((ClientException) c[0]);
            idle();

            assertEquals(c[1], message(activity));
            assertEquals(c[2], activity.findViewById(R.id.openSettings).getVisibility());
            // Each pass reads the first notification listed, so the error notification is expected
            // to come first and carry the latest text.
            Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
            assertEquals(app.getString(R.string.notification_title_error), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(c[1], notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }

        // The last row left the button visible, and for the network errors it opens the wireless
        // settings.
        activity.findViewById(R.id.openSettings).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Clearing the error state empties the message on screen.
        service.clearErrorState();
        idle();
        assertEquals("", message(activity));
    }

    @Test
    public void lossAndReturnOfTheNetworkAreShown()
    {
        new ConnectorStandIn("00A1B2C3").plugIn(app);
        MainActivity activity = launch();
        Robolectric.buildService(CommunicationService.class).create();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Creating the service registers a network callback; the test takes the first one
        // registered and drives it by hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();

        // Losing the network shows the no-internet text, and a change to capabilities with
        // internet clears it again.
        callback.onLost(cm.getActiveNetwork());
        idle();
        assertEquals(app.getString(R.string.notification_message_error_no_internet), message(activity));

        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        callback.onCapabilitiesChanged(cm.getActiveNetwork(), internet);
        idle();
        assertEquals("", message(activity));
    }

    @Test
    public void aUrlShowsTheButtonThatOpensIt()
    {
        new ConnectorStandIn("00A1B2C3").plugIn(app);
        MainActivity activity = launch();
        CommunicationService service = Robolectric.buildService(CommunicationService.class).create().get();

        // A reported URL shows the open button and hides the loader; the button then opens that
        // URL with a view intent.
        service.onUrlReady("https://portal.example/123");
        idle();

        View button = activity.findViewById(R.id.buttonOpenInBrowser);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_loader).getVisibility());
        button.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://portal.example/123", opened.getDataString());
    }

    @Test
    public void theNotificationsStopActionStopsTheService()
    {
        CommunicationService service = Robolectric.buildService(CommunicationService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The stop action is expected as the second action of the foreground notification.
        Notification.Action stop = notification.actions[1];
        assertEquals(app.getString(R.string.notification_action_stop), stop.title.toString());

        // Delivering the action's saved intent back as a new start command, with startId 2, must
        // make the service stop itself.
        service.onStartCommand(shadowOf(stop.actionIntent).getSavedIntent(), 0, 2);

        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void yesInTheExitDialogStopsTheService()
    {
        new ConnectorStandIn("00A1B2C3").plugIn(app);
        MainActivity activity = launch();

        // Back press asks for confirmation with the app name filled into the message. Yes must
        // stop the service and finish the activity.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_message_exit_app_confirmation_format, app.getString(R.string.app_name)), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(CommunicationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
