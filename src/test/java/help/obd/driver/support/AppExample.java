/*
 * Drives the whole app end to end under Robolectric with native graphics. It sets up a connector
 * plugged in through ConnectorStandIn, a network with internet and the stored PT host, and starts
 * a PtServerStandIn. It then launches MainActivity from a USB attach intent and starts the service
 * the activity asked for. A daemon thread feeds the configured commands to the server while the
 * main thread keeps idling the main looper and prints the message text whenever it changes. At the
 * end it prints every visible text on screen and every notification, and saves a PNG of the
 * window.
 */
package help.obd.driver.support;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import help.obd.driver.support.service.CommunicationService;
import help.obd.driver.support.ui.MainActivity;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.ConnectorStandIn;
import standin.PtServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would, doing the host's part: the connector (stand-in) plugged in with
 * permission, a network with internet, the PT host 127.0.0.1 stored, MainActivity launched by
 * USB_DEVICE_ATTACHED and the service it starts created. The PT server stand-in listens on
 * 127.0.0.1 and sends the commands given. Settings: -Dseconds=20 -Dserial=00A1B2C3
 * -Dcommands=17:1:hex,1 (command:arg1:payload hex, or @file with one a line).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppExample
{
    @Test
    public void run() throws Exception
    {
        int seconds = Integer.getInteger("seconds", 20);
        String serial = System.getProperty("serial", "00A1B2C3");
        // Each comma-separated entry is one command. The default sends command 17 with arg1 1 and
        // the hex of the UUID string's bytes as payload, then command 1. ConnectionTest expects
        // that payload text to become the start of the portal URL.
        String commands = System.getProperty("commands", "17:1:" + nl.garlerio.Utils.Conversion.toHexString("3f2c9a7e-5b1d-4e8a-9c6f-0d2b7e4a1c93".getBytes()) + ",1");

        Application app = RuntimeEnvironment.getApplication();
        // The device must be present and permitted before MainActivity is built; MainActivityTest
        // shows that otherwise no service is started.
        new ConnectorStandIn(serial).plugIn(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Without the internet capability the service reports its no-WiFi error and does not
        // connect, as ConnectionTest checks.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        app.getSharedPreferences("help.obd.driver.support.PREFERENCES", Context.MODE_PRIVATE).edit().putString("KEY_PT_HOST", "127.0.0.1").commit();

        try (PtServerStandIn server = new PtServerStandIn("127.0.0.1", System.out, 46329, 80)) {
            // sendCommands gets the whole run time as its limit, so it runs beside the screen loop
            // on its own thread rather than before it.
            Thread commander = new Thread(() -> {
                try {
                    server.sendCommands(Arrays.asList(commands.split(",")), seconds * 1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // As a daemon the commander cannot keep the JVM alive once the test method returns.
            commander.setDaemon(true);
            commander.start();

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup();
            // Robolectric only records a started service's intent and does not run it, so that
            // recorded intent is used to create the service and deliver one start command by hand.
            Intent serviceIntent = shadowOf(app).getNextStartedService();
            Robolectric.buildService(CommunicationService.class, serviceIntent).create().startCommand(0, 1);

            TextView message = controller.get().findViewById(R.id.message);
            CharSequence shown = "";
            // Each pass idles the main looper so callbacks the service posted reach the screen.
            // The 100 ms sleep gives the client threads time between passes, and only changes in
            // the message are printed.
            for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!message.getText().toString().equals(shown.toString())) {
                    shown = message.getText();
                    System.out.println("Screen shows: " + shown);
                }
                Thread.sleep(100);
            }
            // One last idle puts anything posted during the final sleep on screen before it is
            // printed and drawn.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = controller.get().getWindow().getDecorView();
            System.out.println("Screen:");
            printTexts(screen);
            System.out.println("Notifications:");
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
            // produce real pixels. The file path is relative to the working directory.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved as target/screen.png");
        }
    }

    /**
     * Prints the non-empty text of every visible TextView, depth first. A view that is not VISIBLE
     * is skipped together with all its children.
     */
    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
