/*
 * Fetches widget data from a server with a bearer access token kept in EncryptedSharedPreferences,
 * renewing the token once when the server answers 401. fetchWidgetData sends a GET request. On a
 * first 401 it calls refreshToken, which POSTs the stored refresh token, writes any new tokens
 * back to the same encrypted store and passes the new access token to one retried fetch. The token
 * reads, the opening of the store and both network calls catch exceptions and return null. Callers
 * therefore get null for missing tokens, HTTP errors, unsuccessful responses and parse or I/O
 * failures alike.
 */
package com.garvotix.fertilityfriend.widget

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

/**
 * HTTP client for widget API — reads tokens from EncryptedSharedPreferences.
 */
class WidgetApiClient(private val context: Context) {

    // A setting points the client at another server (tests and runs use a local one).
    private val baseUrl = System.getProperty("widget.api.url", "https://widget.example/mapp6")
    private val gson = Gson()

    /**
     * Returns null when the key is absent or the encrypted store cannot be opened.
     */
    fun getAccessToken(): String? {
        return try {
            val prefs = getSecurePrefs()
            prefs?.getString("_cap_ff_access_token_v2", null)
        } catch (_: Exception) {
            null
        }
    }

    private fun getRefreshToken(): String? {
        return try {
            val prefs = getSecurePrefs()
            prefs?.getString("_cap_ff_refresh_token", null)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Builds the master key and opens the encrypted file again on every call. AES256-SIV encrypts
     * key names deterministically so lookups by name still work, and AES256-GCM encrypts the
     * values.
     */
    private fun getSecurePrefs(): SharedPreferences? {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                "_cap_secure_storage",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null for any non-200 status other than a first 401, for success=false in the body,
     * and for any exception, such as a 15-second connect or read timeout or bad JSON.
     */
    fun fetchWidgetData(token: String, retried: Boolean = false): WidgetApiData? {
        return try {
            val url = URL("$baseUrl/widget_data.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            // Reading responseCode sends the request and blocks until the headers arrive; the
            // else-if branch reads it again and gets the cached status.
            if (conn.responseCode == 200) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val body = reader.readText()
                reader.close()
                val response = gson.fromJson(body, WidgetApiResponse::class.java)
                if (response.success) response.widget else null
            } else if (conn.responseCode == 401 && !retried) {
                // Token expired — try refresh
                val newToken = refreshToken()
                // One refresh and one retry; a 401 on the retry gives null like any other failure.
                if (newToken != null) fetchWidgetData(newToken, true) else null
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null without any network call when no refresh token is stored.
     */
    private fun refreshToken(): String? {
        val rt = getRefreshToken() ?: return null
        return try {
            val url = URL("$baseUrl/refresh_token.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            // Setting doOutput and writing to outputStream sends this as the request body; the
            // token goes in as the raw form value.
            conn.outputStream.write("refresh_token=${rt}".toByteArray(Charsets.UTF_8))
            conn.outputStream.flush()

            if (conn.responseCode == 200) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val body = reader.readText()
                reader.close()
                // Parse response to get new tokens
                @Suppress("UNCHECKED_CAST")
                val map = gson.fromJson(body, Map::class.java) as Map<String, Any>
                // Gson parses the JSON object into a Map, and the safe casts turn missing or
                // non-string values into null instead of throwing.
                val newAccess = map["access_token"] as? String
                val newRefresh = map["refresh_token"] as? String

                // Write tokens back to EncryptedSharedPreferences
                if (newAccess != null) {
                    // The store is reopened here. If it cannot be opened, the editor is null and
                    // nothing is saved, but newAccess is still returned for the retry.
                    val securePrefs = getSecurePrefs()
                    val editor = securePrefs?.edit()
                    editor?.putString("_cap_ff_access_token_v2", newAccess)
                    // The stored refresh token is replaced only when the server sends a new one;
                    // otherwise the old one stays.
                    if (newRefresh != null) {
                        editor?.putString("_cap_ff_refresh_token", newRefresh)
                    }
                    // apply updates the store in memory at once and writes to disk in the
                    // background; the retry gets the token from the return value, not from the
                    // store.
                    editor?.apply()
                }

                newAccess
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }
}
