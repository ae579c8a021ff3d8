/*
 * Finds the USB serial adapter whose vendor and product IDs match two constants, obtains the
 * user's permission for it, opens its first serial port and wraps that port as a stream. The
 * constructor registers a receiver for the permission reply; the receiver clears the pending flag
 * and tells the optional listener. openPort either opens the device or, lacking permission, only
 * starts a request and returns, so it must be called again after onUsbPermissionsGranted.
 * getIOStream and getSerialDecimal give useful results only after a successful open. cleanUp
 * closes everything and unregisters the receiver, so this instance receives no further permission
 * replies.
 */
package help.obd.driver.support.util.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES

import androidx.preference.PreferenceManager

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.ixtetra.PassThroughClientLibrary.ClientException

import help.obd.driver.support.R
import help.obd.driver.support.util.exceptions.AndroidClientException

import java.io.IOException

import nl.garlerio.Communication.InputOutputStreamAndroidSerialPort

import timber.log.Timber

class UsbHelper @JvmOverloads constructor(context: Context, private val listener: UsbPermissionsListener? = null) {
    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Both fields stay null until openPort succeeds, and cleanUp resets them to null.
     */
    private var usbDeviceConnection: UsbDeviceConnection? = null
    private var usbSerialPort: UsbSerialPort? = null
    private val usbBroadcastReceiver: BroadcastReceiver = UsbPermissionsReceiver()
    /**
     * Guards cleanUp so the receiver is unregistered at most once.
     */
    private var isReceiverRegistered = false
    /**
     * Set while a permission dialog is pending so repeated openPort calls don't stack requests.
     * The receiver or a failed request clears it.
     */
    private var isAskingPermissions = false

    init {
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // From Android 13 the export flag can be given. NOT_EXPORTED limits the receiver to
        // broadcasts from this app, which the package-bound intent in requestPermission satisfies.
        if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(usbBroadcastReceiver, filter)
        }
        isReceiverRegistered = true
    }

    @Throws(IOException::class)
    fun getIOStream(): InputOutputStreamAndroidSerialPort {
        Timber.d("getIOStream")
        // Wraps whatever port is current, which is null before a successful openPort or after
        // cleanUp.
        return InputOutputStreamAndroidSerialPort(usbSerialPort)
    }

    @Throws(AndroidClientException::class, ClientException::class, IOException::class)
    fun openPort(context: Context) {
        Timber.d("openPort")
        // Without permission nothing is opened and no exception is thrown. The request runs
        // asynchronously and the listener reports the result.
        if (hasPermission()) {
            // A port counts as open when it reports a serial, so calling again while open does
            // nothing.
            if (!isDeviceOpen()) {
                // getConnection yields null when no matching adapter is present or the device
                // cannot be opened.
                val openedConnection = getConnection() ?: throw AndroidClientException(ClientException.CEX_ERROR_CODE_IO_EXCEPTION)
                usbDeviceConnection = openedConnection
                Timber.v("m_connection: $openedConnection")
                // Probes again. If the adapter vanished since getConnection, the port stays null,
                // open is skipped and the serial check below throws.
                usbSerialPort = getAvailableDriver()?.ports?.get(0)
                usbSerialPort?.open(usbDeviceConnection)
                Timber.v("serial: %s", usbSerialPort?.serial)
                // A missing serial is taken to mean the adapter is gone and is reported with the
                // USB-disconnected text.
                if (usbSerialPort?.serial == null) throw ClientException(context.getString(R.string.notification_message_error_usb_disconnected), ClientException.CEX_ERROR_CODE_IO_EXCEPTION)
            }
        } else {
            requestPermission(context)
        }
    }

    /**
     * Parses the port's hex serial in base 16 and saves the decimal string to preferences. For
     * example, "1A2B" gives "6699". A closed port returns null and leaves preferences untouched. A
     * serial that is not valid hex, or exceeds Long, throws NumberFormatException.
     */
    fun getSerialDecimal(context: Context): String? {
        var serialnumber: String? = null
        if (isDeviceOpen()) {
            val serialhex = usbSerialPort?.serial
            if (serialhex != null) {
                serialnumber = serialhex.toLong(16).toString()
            }
            Timber.d("Serial number (decstring) [$serialnumber]")
            val editSerialnumber = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editSerialnumber.putString("pref_serialnumber", serialnumber)
            editSerialnumber.apply()
        }
        return serialnumber
    }

    private fun getConnection(): UsbDeviceConnection? {
        val availableDriver = getAvailableDriver()
        if (availableDriver != null) {
            val usbDevice = availableDriver.device
            if (usbDevice != null) {
                // openDevice returns null when the system cannot open the device.
                return usbManager.openDevice(usbDevice)
            }
        }
        return null
    }

    private fun isDeviceOpen() = usbSerialPort?.serial != null

    /**
     * Runs a full probe on every call and returns the first driver matching both IDs, or null.
     */
    private fun getAvailableDriver(): UsbSerialDriver? {
        Timber.v("get available drivers")
        val availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        if (!availableDrivers.isEmpty()) {
            Timber.v("loop through available drivers")
            for (driver in availableDrivers) {
                if (driver.device.productId == CONNECTOR_PRODUCT_ID && driver.device.vendorId == CONNECTOR_VENDOR_ID) {
                    return driver
                }
            }
        } else {
            Timber.w("no availableDrivers found")
        }
        return null
    }

    /**
     * Returns false both when the adapter is absent and when permission is missing.
     */
    fun hasPermission(): Boolean {
        val device = getAvailableDriver()?.device
        return if (device != null && usbManager.hasPermission(device)) {
            Timber.v("%s permission granted", device.deviceName)
            true
        } else {
            false
        }
    }

    @Throws(ClientException::class)
    fun requestPermission(context: Context) {
        if (isAskingPermissions) return
        isAskingPermissions = true
        try {
            // Clears the pending flag before throwing, so a later call can try again.
            val availableDriver = getAvailableDriver() ?: run {
                isAskingPermissions = false
                throw ClientException(context.getString(R.string.driver_not_available), ClientException.CEX_ERROR_CODE_IO_EXCEPTION)
            }
            // Mutable, so the system can add the grant and the device; the package keeps the
            // intent explicit, as a mutable one must be from API 34.
            val pendingIntentMutableFlag = if (VERSION.SDK_INT >= VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val permissionIntent = PendingIntent.getBroadcast(
                context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), pendingIntentMutableFlag
            )
            // The answer arrives later through UsbPermissionsReceiver, not as a return value.
            usbManager.requestPermission(availableDriver.device, permissionIntent)
        } catch (e: SecurityException) {
            isAskingPermissions = false
            Timber.w(e)
        }

    }

    /**
     * After this call the fields are null and the receiver flag is cleared, so a repeat call only
     * closes nothing again.
     */
    fun cleanUp(context: Context) {
        Timber.v("close m_connection")
        usbDeviceConnection?.close()
        usbDeviceConnection = null
        if (isReceiverRegistered) {
            try {
                context.unregisterReceiver(usbBroadcastReceiver)
                isReceiverRegistered = false
            } catch (ignored: IllegalArgumentException) {
            }
        }
        try {
            Timber.d("close m_serial_port")
            usbSerialPort?.close()
        } catch (ioe: IOException) {
            Timber.w(ioe)
        }
        usbSerialPort = null
    }

    private inner class UsbPermissionsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_USB_PERMISSION == intent.action) {
                // Cleared before the listener runs, so a listener can call openPort or
                // requestPermission again at once.
                isAskingPermissions = false
                val usbDevice: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                // A grant that lacks the device extra is reported as declined.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (usbDevice != null) {
                        Timber.d("permission granted for device %s", usbDevice)
                        listener?.onUsbPermissionsGranted()
                    } else {
                        listener?.onUsbPermissionsDeclined()
                    }
                } else {
                    Timber.d("permission denied for device %s", usbDevice)
                    listener?.onUsbPermissionsDeclined()
                }
            }
        }
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "help.obd.driver.support.USB_PERMISSION"

        private const val CONNECTOR_VENDOR_ID = 5840
        private const val CONNECTOR_PRODUCT_ID = 1582
    }
}
