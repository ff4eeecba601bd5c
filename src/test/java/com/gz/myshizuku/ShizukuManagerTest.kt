/*
 * Runs ShizukuManager against the real Shizuku client, with ShizukuServer supplying the server
 * binder. The commands that server runs are real processes, which keep the device's state as text
 * files in a temporary folder. state reads one of those files (users, current, settings,
 * installed, disabled) as lines, and runUntil keeps idling the main looper while the processes
 * work. The client holds its listeners and binder in static fields, so noServerYet resets them
 * before each test. The tests cover init before and after the server starts, a player already off
 * the owner, a denied permission, and two helper methods.
 */
package com.gz.myshizuku

import android.content.Context
import android.os.Looper
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import stubs.ShizukuServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ShizukuManagerTest {
    private val game = "com.gzentertainment.warofheroes"
    /**
     * The message init reports once connected; it is compared exactly as written.
     */
    private val connected = "shizuku \u1014\u1032\u1037 \u1001\u103a\u102d\u1010\u1039\u1006\u1000\u1039\u1019\u1088 \u1021\u1006\u1004\u1039\u1031\u103b\u1015\u101e\u100a\u1039\u104b"
    /**
     * JUnit makes a new instance for each test, so each test gets its own empty device folder.
     */
    private val device = Files.createTempDirectory("device").toFile()
    private val messages = mutableListOf<String>()
    private val callback = object : ShizukuManager.ShizukuCallBack {
        override fun onInit(message: String) {
            messages.add(message)
        }
    }

    @Before
    fun noServerYet() {
        // The client's state is static, as in the game's process: each test starts as a new process would
        for (listeners in listOf("RECEIVED_LISTENERS", "PERMISSION_LISTENERS")) {
            (Shizuku::class.java.getDeclaredField(listeners).apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        }
        Shizuku.onBinderReceived(null, game)
    }

    /**
     * A missing file reads as no lines, the same as a device state never written.
     */
    private fun state(name: String) = File(device, name).let { if (it.exists()) it.readLines() else emptyList() }

    private fun runUntil(millis: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            // Runs due main-looper tasks, where the client calls its listeners, between real-time
            // sleeps that leave the processes time to work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun initBeforeTheServerRecreatesGamer4AndSwitchesToIt() {
        device.mkdirs()
        File(device, "users").writeText("0:Owner:c13\n10:gamer4:410\n11:guest:410\n")
        ShizukuManager.init(callback)
        // With no server yet, init reports one message at once, and it is not the connected one.
        assertEquals(1, messages.size)
        assertTrue(messages[0] != connected)

        ShizukuServer(device, allowed = true).start(game)
        runUntil { state("settings").any { it.endsWith("location_mode 3") } }

        assertEquals(connected, messages[1])
        // The old gamer4 (user 10) is removed and made again as user 12, while the guest stays.
        assertEquals(listOf("0:Owner:c13", "11:guest:410", "12:gamer4:410"), state("users"))
        // The new gamer4 becomes the current user.
        assertEquals(listOf("12"), state("current"))
        // Two global settings are written for user 0, and location mode for the new user.
        assertEquals(listOf("0 global guest_user_enabled 1", "0 global users_switcher_enabled 1", "12 secure location_mode 3"), state("settings"))
        // Twenty packages are installed for user 12, the game among them, and twenty are disabled,
        // the setup wizard among them.
        assertEquals(20, state("installed").count { it.startsWith("12 ") })
        assertTrue("12 $game" in state("installed"))
        assertEquals(20, state("disabled").count { it.startsWith("12 ") })
        assertTrue("12 com.google.android.setupwizard" in state("disabled"))
    }

    @Test
    fun initWithTheServerThereConnectsAtOnce() {
        ShizukuServer(device, allowed = true).start(game)
        ShizukuManager.init(callback)
        // With the server already there, the connected message is the only one, and it arrives
        // before init returns.
        assertEquals(listOf(connected), messages)
        // No users file is written first; afterwards gamer4 is user 10 and becomes current, and
        // settings hold the two global lines plus location_mode for 10.
        runUntil { state("current") == listOf("10") && state("settings").size == 3 }
        assertEquals(listOf("0:Owner:c13", "10:gamer4:410"), state("users"))
        assertEquals(listOf("10 secure location_mode 3"), state("settings").drop(2))
    }

    @Test
    fun grantedOffTheOwnerOnlySwitchesBackToTheOwner() {
        device.mkdirs()
        File(device, "users").writeText("0:Owner:c13\n10:gamer4:410\n")
        File(device, "current").writeText("10\n")
        ShizukuServer(device, allowed = true).start(game)
        ShizukuManager.init(callback)
        runUntil { state("current") == listOf("0") }
        // Half a second more of real time shows that it stays on 0 and that nothing is written to
        // settings or users.
        Thread.sleep(500)
        assertEquals(listOf("0"), state("current"))
        assertEquals(listOf("0:Owner:c13", "10:gamer4:410"), state("users"))
        assertTrue(state("settings").isEmpty())
    }

    @Test
    fun deniedRunsNoCommand() {
        ShizukuServer(device, allowed = false).start(game)
        ShizukuManager.init(callback)
        // Waits at most a second for any file to appear; when permission is denied the folder
        // stays empty, so no command ran.
        runUntil(1_000) { device.list()!!.isNotEmpty() }
        assertTrue(device.list()!!.isEmpty())
    }

    @Test
    fun isOwnerUserAnswersWhetherTheUserIsTheSystemUser() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(ShizukuManager.isOwnerUser(context))
        // By default Robolectric's UserManager reports the system user; setting it to false flips
        // the answer.
        shadowOf(context.getSystemService(Context.USER_SERVICE) as UserManager).setIsSystemUser(false)
        assertTrue(!ShizukuManager.isOwnerUser(context))
    }

    @Test
    fun extractLastNumberReadsTheNewUserId() {
        // Reads the number at the end, here 10; a line with no number gives null.
        assertEquals(10, ShizukuManager.extractLastNumber("Success: created user id 10\n"))
        assertNull(ShizukuManager.extractLastNumber("Error: couldn't create User.\n"))
    }
}
