/*
 * Callbacks through which UsbHelper reports a permission request's outcome.
 */
package help.obd.driver.support.util.usb

interface UsbPermissionsListener {

    fun onUsbPermissionsGranted()

    fun onUsbPermissionsDeclined()
}
