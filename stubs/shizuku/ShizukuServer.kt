// Stand-in for the Shizuku app's server, which is not to be had here: a binder implementing IShizukuService,
// handed to the real client (rikka.shizuku.Shizuku) as the Shizuku app's provider hands it. Each new process
// runs on this machine with the device stand-in (stubs/device) first on its PATH, keeping the device's state
// in deviceState; the player's answer to the permission request is `allowed`.
package stubs

import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku
import java.io.File
import java.nio.file.Files

class ShizukuServer(private val deviceState: File, private val allowed: Boolean) :
    IShizukuService.Stub(), IShizukuService by IShizukuService.Default() {

    private var application: IShizukuApplication? = null

    /** Hands this server to the client, as the Shizuku app's provider does. */
    fun start(packageName: String) = Shizuku.onBinderReceived(this, packageName)

    override fun asBinder(): IBinder = this

    override fun attachApplication(application: IShizukuApplication, requestPackageName: String?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            // Fixed here; the real server sends its own uid, 0 when run as root, and version.
            putInt("shizuku:attach-reply-uid", 2000)
            putInt("shizuku:attach-reply-version", 12)
        })
    }

    override fun requestPermission(requestCode: Int) {
        // Answers at once with `allowed`, where the real app asks the user first.
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean("shizuku:request-permission-reply-allowed", allowed)
        })
    }

    /** Runs cmd with its stdin, stdout and stderr on named pipes, which the client opens as it asks for them. */
    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        val pipes = Files.createTempDirectory("shizuku").toFile()
        val (stdin, stdout, stderr) = listOf("in", "out", "err").map { File(pipes, it) }
        ProcessBuilder("mkfifo", stdin.path, stdout.path, stderr.path).start().waitFor()
        listOf(pipes, stdin, stdout, stderr).forEach(File::deleteOnExit)
        val builder = ProcessBuilder(listOf("sh", "-c", "exec \"$@\" <\"$0/in\" >\"$0/out\" 2>\"$0/err\"", pipes.path) + cmd)
        dir?.let { builder.directory(File(it)) }
        builder.environment()["PATH"] = File("stubs/device").absolutePath + File.pathSeparator + System.getenv("PATH")
        builder.environment()["DEVICE_STATE"] = deviceState.absolutePath
        val process = builder.start()
        return object : IRemoteProcess.Stub(), IRemoteProcess by IRemoteProcess.Default() {
            override fun asBinder(): IBinder = this
            override fun getOutputStream() = ParcelFileDescriptor.open(stdin, ParcelFileDescriptor.MODE_WRITE_ONLY)
            override fun getInputStream() = ParcelFileDescriptor.open(stdout, ParcelFileDescriptor.MODE_READ_ONLY)
            override fun getErrorStream() = ParcelFileDescriptor.open(stderr, ParcelFileDescriptor.MODE_READ_ONLY)
            override fun waitFor() = process.waitFor()
        }
    }
}
