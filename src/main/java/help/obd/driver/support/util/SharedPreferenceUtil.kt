/*
 * Reads and writes the pass-through host and port settings in one private SharedPreferences file,
 * returning build defaults for keys never written. Setters use commit(), which writes
 * synchronously and returns only once the write is done.
 */
package help.obd.driver.support.util

import android.content.Context
import android.content.SharedPreferences

import help.obd.driver.support.BuildConfig

object SharedPreferenceUtil {
    private const val KEY_PREFERENCE_FILE = "help.obd.driver.support.PREFERENCES"
    private const val KEY_PT_HOST = "KEY_PT_HOST"
    private const val KEY_PT_PORT = "KEY_PT_PORT"
    private const val KEY_PT_PORT_FALLBACK = "KEY_PT_PORT_FALLBACK"

    fun getPtHost(context: Context): String = run {
        val pref = getPreferences(context)
        // getString returns the default when the key is missing, and toString() turns its nullable
        // result into a non-null String.
        pref.getString(KEY_PT_HOST, "pt001.passthrough.example").toString()
    }
    fun setPtHost(context: Context, host: String) {
        val pref = getPreferences(context)
        val editor = pref.edit()
        editor.putString(KEY_PT_HOST, host)
        editor.commit()
    }

    fun getPtPort(context: Context): Int = run {
        val pref = getPreferences(context)
        pref.getInt(KEY_PT_PORT, BuildConfig.PORT_NETWORK_PT_FALLBACK)
    }
    fun setPtPort(context: Context, port: Int) {
        val pref = getPreferences(context)
        val editor = pref.edit()
        editor.putInt(KEY_PT_PORT, port)
        editor.commit()
    }

    fun getPtPortFallback(context: Context): Int = run {
        val pref = getPreferences(context)
        // Each port key has its own default: the primary port uses PORT_NETWORK_PT_FALLBACK and
        // this one uses PORT_NETWORK_PT_FALLBACK_80.
        pref.getInt(KEY_PT_PORT_FALLBACK, BuildConfig.PORT_NETWORK_PT_FALLBACK_80)
    }

    private fun getPreferences(context: Context): SharedPreferences {
        // Every accessor reopens the file by name, and Android caches the SharedPreferences
        // instance per name, so this stays cheap.
        return context.getSharedPreferences(KEY_PREFERENCE_FILE, Context.MODE_PRIVATE)
    }
}
