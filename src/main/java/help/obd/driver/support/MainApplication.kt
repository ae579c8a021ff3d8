/*
 * Application subclass whose onCreate only calls the superclass.
 */
package help.obd.driver.support

import android.app.Application

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
