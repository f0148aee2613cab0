/*
 * Registers and checks users against a Google Apps Script web app whose address is kept encrypted
 * in private SharedPreferences through SecurityUtils. getSheetsUrl and saveSheetsUrl share one
 * preferences key, and both network calls read the address first, skipping the network when it is
 * empty. Each call posts form fields tagged with an action on the IO dispatcher, and it counts a
 * JSON reply as success when "success" is true or "status" is "success". getAppsScriptTemplateCode
 * returns the script that answers those actions and keeps users as rows of the spreadsheet's first
 * sheet.
 */
package com.example.data

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.example.util.SecurityUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object GoogleSheetsClient {
    private const val PREFS_NAME = "google_sheets_prefs"
    private const val KEY_WEBAPP_URL = "sheets_webapp_url"

    /**
     * Shared base client: the per-call clients built from it with newBuilder share its connection
     * pool and dispatcher, and the base client itself is left unchanged.
     */
    private val client: OkHttpClient = OkHttpClient()

    /**
     * Returns the stored address decrypted and trimmed, or else the built-in default. That default
     * is empty while the constant still starts with "YOUR_", and the network calls take an empty
     * result to mean sync is off.
     */
    fun getSheetsUrl(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Placeholder default; a value starting with "YOUR_" means no default URL is configured
        val defaultUrl = try {
            val raw = "YOUR_GOOGLE_SHEETS_WEBAPP_URL_HERE".trim()
            if (raw.startsWith("YOUR_")) "" else raw
        } catch (_: Exception) {
            ""
        }
        // A missing or blank stored value falls back to the default. saveSheetsUrl writes a blank
        // value when given blank input.
        val encryptedOrLegacyUrl = prefs.getString(KEY_WEBAPP_URL, null)
        return if (!encryptedOrLegacyUrl.isNullOrBlank()) {
            SecurityUtils.decryptSensitiveData(encryptedOrLegacyUrl).trim()
        } else {
            defaultUrl
        }
    }

    /**
     * Whitespace-only input is stored as an empty string without encryption, so a later
     * getSheetsUrl falls back to the default. Any other input is trimmed first, so "  abc  " is
     * stored as the encryption of "abc".
     */
    fun saveSheetsUrl(context: Context, url: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val trimmed = url.trim()
        val finalUrl = if (trimmed.isEmpty()) {
            ""
        } else {
            SecurityUtils.encryptSensitiveData(trimmed)
        }
        prefs.edit { putString(KEY_WEBAPP_URL, finalUrl) }
    }

    /**
     * Returns true with no request when no address is set, so registration proceeds on local
     * storage alone. Otherwise it returns true only for an HTTP 2xx reply carrying a JSON success
     * marker; non-2xx codes, timeouts and unparsable bodies all end at false.
     */
    suspend fun registerUserOnSheet(
        context: Context,
        fullName: String,
        phoneNumber: String,
        email: String,
        passwordHash: String,
        userId: String = "",
        profilePicture: String = ""
    ): Boolean = withContext(Dispatchers.IO) {
        val url = getSheetsUrl(context)
        if (url.isEmpty()) {
            Log.d("SheetsSync", "No Google Sheets URL set. Relying on local Room DB.")
            return@withContext true
        }

        try {
            // With no userId given, it makes "U-" plus a six-digit number from 100000 to 999999,
            // the same form the template script uses as its fallback.
            val safeUserId = if (userId.isEmpty()) "U-${(100000..999999).random()}" else userId
            val requestBody = FormBody.Builder()
                .add("action", "register")
                .add("fullName", fullName)
                .add("phoneNumber", phoneNumber)
                .add("email", email)
                .add("password", passwordHash)
                .add("userId", safeUserId)
                .add("profilePicture", profilePicture)
                .build()

            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

            val shortTimeoutClient = client.newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            // use closes the response on every path. A non-successful status skips the block and
            // reaches the final false.
            shortTimeoutClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    Log.d("SheetsSync", "Registration response HTTP ${response.code} (${body.length} bytes)")
                    // JSONObject throws on a body that is not a JSON object, such as an HTML error
                    // page; the catch below turns that into false.
                    val json = JSONObject(body)
                    // Either marker is accepted because the template's register reply sends only
                    // "status", while its login reply sends both fields.
                    return@withContext json.optBoolean("success", false) || json.optString("status") == "success"
                }
            }
        } catch (e: Exception) {
            Log.e("SheetsSync", "Error registering on sheet: ${e.message}")
        }
        false
    }

    /**
     * Has three outcomes: null when no address is configured, so the caller can fall back to
     * another check; true for matching credentials; false for a rejection, an HTTP error, bad JSON
     * or a network failure.
     */
    suspend fun verifyUserOnSheet(
        context: Context,
        email: String,
        passwordHash: String
    ): Boolean? = withContext(Dispatchers.IO) {
        val url = getSheetsUrl(context)
        if (url.isEmpty()) {
            return@withContext null
        }

        try {
            val requestBody = FormBody.Builder()
                .add("action", "login")
                .add("email", email)
                .add("password", passwordHash)
                .build()

            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

            val shortTimeoutClient = client.newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            shortTimeoutClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    Log.d("SheetsSync", "Login response HTTP ${response.code} (${body.length} bytes)")
                    val json = JSONObject(body)
                    return@withContext json.optBoolean("success", false) || json.optString("status") == "success"
                }
            }
        } catch (e: Exception) {
            Log.e("SheetsSync", "Error logging in via sheet: ${e.message}")
        }
        false
    }

    /**
     * In the script, an empty sheet first gets a header row. Register rejects an email already in
     * column 2, compared case-insensitively. Login matches the email and the stored hash in column
     * 6, writes the time to column 8 and returns fullName. A JSON body replaces the form
     * parameters, and GET always answers with an error.
     */
    fun getAppsScriptTemplateCode(): String {
        return """
// 1. Open Google Sheets. Create a spreadsheet and name it "Users Database".
// 2. Go to Extensions -> Apps Script.
// 3. Delete existing code and paste this script.
// 4. Click Deploy -> New Deployment. Select "Web App".
// 5. Change "Who has access" to "Anyone". Click Deploy and Copy the URL!
// 6. Paste the URL inside the Settings of Vakilino app.

function doPost(e) {
  var sheet = SpreadsheetApp.getActiveSpreadsheet().getSheets()[0];
  if (sheet.getLastRow() === 0) {
    sheet.appendRow(["Full Name", "Email", "User ID", "Registration Date", "Profile Picture", "Password Hash", "Phone Number", "Last Login Time"]);
  }
  
  var params = e.parameter;
  if (e.postData && e.postData.contents) {
    try {
      var json = JSON.parse(e.postData.contents);
      if (json) {
        params = json;
      }
    } catch(err) {}
  }
  
  var action = params.action;
  
  if (action === "register") {
    var fullName = params.fullName;
    var phoneNumber = params.phoneNumber || "";
    var email = params.email;
    var password = params.password;
    var userId = params.userId || ("U-" + Math.floor(Math.random() * 900000 + 100000));
    var profilePicture = params.profilePicture || "";
    
    // Check if user already exists
    var data = sheet.getDataRange().getValues();
    for (var i = 1; i < data.length; i++) {
      if (data[i][1].toString().toLowerCase() === email.toLowerCase()) {
        return ContentService.createTextOutput(JSON.stringify({status: "error", message: "User already exists"}))
          .setMimeType(ContentService.MimeType.JSON);
      }
    }
    
    var now = new Date().toISOString();
    sheet.appendRow([fullName, email, userId, now, profilePicture, password, phoneNumber, now]);
    return ContentService.createTextOutput(JSON.stringify({status: "success"}))
      .setMimeType(ContentService.MimeType.JSON);
  }
  
  if (action === "login") {
    var email = params.email;
    var password = params.password;
    var data = sheet.getDataRange().getValues();
    
    for (var i = 1; i < data.length; i++) {
      if (data[i][1].toString().toLowerCase() === email.toLowerCase() && data[i][5].toString() === password) {
        var now = new Date().toISOString();
        // Update Last Login Time (Column 8, i.e., column index 8)
        sheet.getRange(i + 1, 8).setValue(now);
        return ContentService.createTextOutput(JSON.stringify({success: true, status: "success", fullName: data[i][0]}))
          .setMimeType(ContentService.MimeType.JSON);
      }
    }
    return ContentService.createTextOutput(JSON.stringify({success: false, status: "error", message: "Invalid credentials"}))
      .setMimeType(ContentService.MimeType.JSON);
  }
  
  return ContentService.createTextOutput(JSON.stringify({status: "error", message: "Unknown action"}))
    .setMimeType(ContentService.MimeType.JSON);
}

function doGet(e) {
  return ContentService.createTextOutput(JSON.stringify({status: "error", message: "Please use POST for registration and login"}))
    .setMimeType(ContentService.MimeType.JSON);
}
""".trimIndent()
    }
}
