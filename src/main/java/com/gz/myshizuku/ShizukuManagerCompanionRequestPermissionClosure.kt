/*
 * On granted permission, calls deleteUser and then createUserAndInstall from its callback;
 * otherwise switches to user 0.
 */
package com.gz.myshizuku

internal object ShizukuManagerCompanionRequestPermissionClosure : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            ShizukuManager.deleteUser { ShizukuManager.createUserAndInstall() }
        } else {
            ShizukuManager.executeShellCommand("am switch-user 0")
        }
    }
}
