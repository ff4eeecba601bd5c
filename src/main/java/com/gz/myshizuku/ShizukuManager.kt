/*
 * Runs privileged shell commands through the Shizuku service to check the foreground user and to
 * set up, fill and remove a secondary Android user. init waits for the binder and requests
 * permission. Once permission is granted, getIsOwner checks whether user 0 is in the foreground.
 * createUserAndInstall nests settings changes and pm create-user in each other's callbacks, then
 * passes the new id on to the install and disable helpers. Each command gets its own new thread
 * and sh process, so callbacks arrive off the caller's thread. isShizukuConnected and isOwner are
 * companion state written from those threads.
 */
package com.gz.myshizuku

import android.content.Context
import android.content.pm.PackageManager
import android.os.UserManager
import android.util.Log

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import rikka.shizuku.Shizuku

class ShizukuManager {

    /**
     * Receives status text from init. onInit can fire twice: once at once, and again if the binder
     * only arrives later.
     */
    interface ShizukuCallBack {
        fun onInit(message: String)
    }

    companion object {
        private const val PACKAGENAME = "com.gzentertainment.warofheroes"
        private const val PACKAGENAME_SHIZUKU = "moe.shizuku.privileged.api"
        /**
         * Passed to pm create-user and matched exactly by findUserByName, so deleteUser only ever
         * removes users with this name.
         */
        private const val USERNAME = "gamer4"
        private const val TAG = "ShizukuManager"

        /**
         * Set to true only in the permission-result listener; nothing in this class resets it.
         */
        private var isShizukuConnected = false
        /**
         * Mirrors the last am get-current-user result and is written from that command's worker
         * thread.
         */
        private var isOwner = false

        /**
         * With a live binder it reports one status message and requests permission right away.
         * Otherwise it reports a different message and defers both the report and the request to a
         * binder-received listener.
         */
        @JvmStatic
        fun init(callback: ShizukuCallBack) {

            if (Shizuku.pingBinder()) {
                Log.d(TAG, "pingBinder: true")
                callback.onInit("shizuku \u1014\u1032\u1037 \u1001\u103a\u102d\u1010\u1039\u1006\u1000\u1039\u1019\u1088 \u1021\u1006\u1004\u1039\u1031\u103b\u1015\u101e\u100a\u1039\u104b")
                requestPermission()
            } else {
                Log.d(TAG, "pingBinder: false")
                callback.onInit("shizuku \u1014\u1032\u1037 \u1001\u103a\u102d\u1010\u1039\u1006\u1000\u1039\u1019\u102d \u101b\u1014\u1039\u107e\u1000\u102d\u1033\u1038\u1005\u102c\u1038 \u1031\u1014\u101e\u100a\u1039")
                // Permission cannot be requested before the binder exists, so the request waits
                // for this listener.
                Shizuku.addBinderReceivedListener {
                    callback.onInit("shizuku \u1014\u1032\u1037 \u1001\u103a\u102d\u1010\u1039\u1006\u1000\u1039\u1019\u1088 \u1021\u1006\u1004\u1039\u1031\u103b\u1015\u101e\u100a\u1039\u104b")
                    Log.d(TAG, "onBinderReceived")
                    requestPermission()
                }
            }

        }

        /**
         * Asks the local UserManager instead of Shizuku, so it works without a binder. It returns
         * true only for the system user (user 0).
         */
        @JvmStatic
        fun isOwnerUser(context: Context): Boolean {
            val um = context.getSystemService(Context.USER_SERVICE) as UserManager
            return um.isSystemUser
        }

        /**
         * The result listener is registered before the request so that the answer is not missed. A
         * grant marks the connection and starts the owner check.
         */
        private fun requestPermission() {
            Shizuku.addRequestPermissionResultListener { requestCode, grantResult ->
                Log.d(TAG, "onRequestPermissionResult: $requestCode $grantResult")
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    isShizukuConnected = true
                    Log.d(TAG, "connected")
                    getIsOwner(ShizukuManagerCompanionRequestPermissionClosure)
                }
            }

            // 0 is the request code that comes back as requestCode in the listener above.
            Shizuku.requestPermission(0)
        }

        /**
         * Each step starts only from the previous command's callback. If no user id can be parsed
         * from the create-user reply, the chain stops without any report.
         */
        @JvmStatic
        public fun createUserAndInstall() {
            ShizukuManager.executeShellCommandWithReturn("settings put global guest_user_enabled 1") {
                ShizukuManager.executeShellCommandWithReturn("settings put global users_switcher_enabled 1") {
                    ShizukuManager.executeShellCommandWithReturn("pm create-user $USERNAME") { response ->
                        val userId = ShizukuManager.extractLastNumber(response)
                        if (userId != null) {
                            ShizukuManager.installAndSwitchUser(userId)
                        }
                    }
                }
            }
        }

        /**
         * Matches only when "user id" and its digits end the text; a single trailing line break is
         * still accepted by $. Anything after the number, or a number too large for Int, gives
         * null.
         */
        internal fun extractLastNumber(message: String): Int? {
            val pattern = Regex("user id (\\d+)$")
            val matchResult = pattern.find(message)
            return matchResult?.groupValues?.get(1)?.toIntOrNull()
        }

        /**
         * Only an exact "0" after trimming counts as owner. Error text or an empty reply both lead
         * to false.
         */
        private fun getIsOwner(callback: (Boolean) -> Unit) {
            ShizukuManager.executeShellCommandWithReturn("am get-current-user") {
                if (it.trim() == "0") {
                    isOwner = true
                    callback(true)
                } else {
                    isOwner = false
                    callback(false)
                }
            }
        }

        /**
         * Passes the first user whose name equals USERNAME, or null. The callback runs on the list
         * thread.
         */
        private fun findUserByName(callback: (UserInfo?) -> Unit) {

            getAndroidUserList { usersList ->
                val user = usersList.find { it.name == USERNAME }
                callback.invoke(user)
            }
        }

        /**
         * The install list and the disable list are both fixed here. The disable list travels with
         * userId inside the completion object handed to installPackages.
         */
        internal fun installAndSwitchUser(userId: Int) {
            val packagesToInstall = arrayOf(
                PACKAGENAME,
                PACKAGENAME_SHIZUKU,
                "com.gzentertainment.thepdfgamecoop",
                "com.appforce.chatgpt",
                "com.pentasa.gamemn02.googlesettingsshortcut",
                "com.psiphon3.subscription",
                "com.windscribe.vpn",
                "com.tunnelbear.android",
                "net.openvpn.openvpn",
                "com.ixolit.ipvanish",
                "de.mobileconcepts.cyberghost",
                "com.gaditek.purevpnics",
                "com.nordvpn.android",
                "com.surfshark.vpnclient.android",
                "com.expressvpn.vpn",
                "com.privateinternetaccess.android",
                "com.pvpn.privatevpn",
                "com.avira.vpn",
                "com.thehot.hulovpn",
                "com.facebook.katana"
            )

            // Setup-wizard and account packages, meant for disablePackages against the new user
            // once installation reports back.
            val packagesToDisable = arrayOf(
                // General Android system apps
                "com.google.android.setupwizard",

                // Samsung devices
                "com.sec.android.app.SecSetupWizard",
                "com.samsung.android.SMT",

                // HTC devices
                "com.htc.sense.setupwizard",

                // LG devices
                "com.lge.setupwizard",
                "com.lge.LGSetupWizard",

                // Motorola devices
                "com.motorola.setup",

                // Sony Ericsson devices
                "com.sonyericsson.setupwizard",

                // Asus devices
                "com.asus.setupwizard",

                // Oppo devices
                "com.oppo.safe",
                "com.coloros.safecenter",

                // Xiaomi devices
                "com.miui.setupwizard",
                "com.xiaomi.account",

                // Realme and Oppo devices
                "com.coloros.setupwizard",
                "com.heytap.usercenter",

                // Realme specific
                "com.realme.setupwizard",

                // Huawei devices
                "com.huawei.hwstartupguide",
                "com.huawei.usermanual",
                "com.huawei.android.hwouc",
                "com.huawei.hidisk"
            )

            ShizukuManager.installPackages(userId, packagesToInstall, ShizukuManagerCompanionInstallAndSwitchUserClosure(userId, packagesToDisable))

        }

        /**
         * Disables one package at a time and starts the next only after the previous reply
         * arrives. The callback receives only the last pm reply, or the fixed message if the array
         * starts empty. For example, [a, b] disables a, recurses with [b], then reports b's reply.
         */
        internal fun disablePackages(userId: Int, blackListApps: Array<String>, callback: (String) -> Unit) {
            if (blackListApps.isEmpty()) {
                callback.invoke("All packages have been tried to disable")
                return
            }

            ShizukuManager.disablePackage(userId, blackListApps.first()) { status ->
                if (blackListApps.size > 1) {
                    // sliceArray copies the rest into a new, shorter array, so the caller's array
                    // is never changed.
                    ShizukuManager.disablePackages(userId, blackListApps.sliceArray(1 until blackListApps.size), callback)
                } else {
                    callback.invoke(status)
                }
            }
        }

        /**
         * --user limits the disable to that one user, leaving other users untouched.
         */
        private fun disablePackage(userId: Int, packageName: String, callback: (String) -> Unit) {
            ShizukuManager.executeShellCommandWithReturn("pm disable-user --user $userId $packageName") { response ->
                callback.invoke(response)
            }
        }

        /**
         * After each removal it lists users again and calls back only once no user with that name
         * is left. If listing throws, the callback is never reached.
         */
        internal fun deleteUser(callback: () -> Unit) {
            findUserByName { user ->
                if (user == null) {
                    Log.d(TAG, "User not found or already deleted")
                    callback.invoke()
                } else {
                    Log.d(TAG, "User found, deleting user ${user.id} ${user.name}")
                    ShizukuManager.executeShellCommandWithReturn("pm remove-user ${user.id}") {
                        ShizukuManager.deleteUser(callback)
                    }
                }
            }
        }

        /**
         * install-existing makes a package already on the device available to another user without
         * a new APK.
         */
        private fun installPackage(userId: Int, packageName: String, callback: (String) -> Unit) {
            ShizukuManager.executeShellCommandWithReturn("pm install-existing --user $userId $packageName", ShizukuManagerCompanionInstallPackageClosure(callback))
        }

        /**
         * An empty list reports "All packages installed" at once. Otherwise only the first package
         * is started here, and the full list, userId and callback go to the completion object.
         */
        internal fun installPackages(userId: Int, packageList: Array<String>, callback: (String) -> Unit) {
            if (packageList.isEmpty()) {
                callback.invoke("All packages installed")
                return
            }

            val packageName = packageList.first()

            ShizukuManager.installPackage(userId, packageName, ShizukuManagerCompanionInstallPackagesClosure(packageList, userId, callback))
        }

        /**
         * Fire-and-forget variant whose output is discarded.
         */
        internal fun executeShellCommand(command: String) {
            executeShellCommandWithReturn(command) {}
        }

        /**
         * Runs on a new thread and pipes the command into a Shizuku-spawned sh. It returns stdout
         * followed by stderr as one string, with every line ending in a line break. The callback
         * runs on that worker thread. If anything throws, the error is logged and the callback is
         * never called.
         */
        internal fun executeShellCommandWithReturn(command: String, callback: (String) -> Unit) {
            Thread {
                try {
                    val process = Shizuku.newProcess(arrayOf("sh"), null, null)

                    val writer = BufferedWriter(OutputStreamWriter(process.outputStream))
                    val reader = BufferedReader(InputStreamReader(process.inputStream))
                    val errorReader = BufferedReader(InputStreamReader(process.errorStream))

                    writer.write(command + "\n")
                    writer.flush()
                    // Closing stdin gives sh end of input, so it exits after the command instead
                    // of waiting and leaving readLine blocked.
                    writer.close()

                    // Collect the command output and error output
                    val output = StringBuilder()
                    while (true) {
                        val line = reader.readLine() ?: break
                        output.append(line).append("\n")
                    }

                    // stderr is read only after stdout ends and is appended after it, so callers
                    // get both in one string.
                    while (true) {
                        val line = errorReader.readLine() ?: break
                        output.append(line).append("\n")
                    }

                    // Both streams are at end here, so waitFor only reaps the process. Its exit
                    // code is not checked.
                    process.waitFor()

                    if (output.toString() != "") {
                        Log.d(TAG, "Command output: $output")
                    }

                    // An empty string means the command printed nothing.
                    callback(output.toString())

                    reader.close()
                    errorReader.close()
                } catch (e: Exception) {
                    Log.e(TAG, "Error running shell command", e)
                }
            }.start()
        }

        /**
         * id stays a String as parsed and is placed directly into pm remove-user.
         */
        data class UserInfo(val id: String, val name: String)

        /**
         * Keeps lines matching UserInfo{id:name:...}. For example, "UserInfo{10:gamer4:c10}
         * running" gives UserInfo("10", "gamer4"). A name containing a colon does not match.
         */
        private fun getAndroidUserList(callback: (List<UserInfo>) -> Unit) {
            Thread {
                val userList = mutableListOf<UserInfo>()
                try {
                    val process = Shizuku.newProcess(arrayOf("sh"), null, null)

                    val writer = BufferedWriter(OutputStreamWriter(process.outputStream))
                    val reader = BufferedReader(InputStreamReader(process.inputStream))
                    val errorReader = BufferedReader(InputStreamReader(process.errorStream))

                    val command = "pm list users"
                    writer.write(command + "\n")
                    writer.flush()
                    writer.close()

                    // Regex pattern to match UserInfo
                    val userInfoPattern = Regex("""UserInfo\{([0-9]+):([^:]+):[^}]+\}""")

                    // Read the output line by line

                    reader.lineSequence().forEach { line ->
                        Log.d(TAG, "Line: $line")
                        val matchResult = userInfoPattern.find(line)
                        if (matchResult != null) {
                            val userId = matchResult.groupValues[1]
                            val name = matchResult.groupValues[2]
                            userList.add(UserInfo(userId, name))
                        }
                    }

                    process.waitFor()

                    // stderr is only logged and does not reach the callback.
                    errorReader.lineSequence().forEach { line ->
                        Log.e(TAG, "Error: $line")
                    }

                    // If no line matched, for example because the output format differs, an empty
                    // list is passed.
                    callback(userList)

                    reader.close()
                    errorReader.close()
                } catch (e: Exception) {
                    Log.e(TAG, "Error running shell command", e)
                }
            }.start()
        }
    }
}
