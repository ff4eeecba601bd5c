package com.gz.myshizuku

internal class ShizukuManagerCompanionInstallAndSwitchUserClosure(
    private val userID: Int,
    private val packagesToDisable: Array<String>
) : (String) -> Unit {
    /**
     * The incoming string is ignored.
     */
    override fun invoke(it: String) {
        // Disable the packages, switch to the user, then turn location on for that user
        ShizukuManager.disablePackages(userID, packagesToDisable) {
            ShizukuManager.executeShellCommandWithReturn("am switch-user $userID") {
                // Nested so it runs only after the switch-user command returns output.
                ShizukuManager.executeShellCommand("settings --user $userID put secure location_mode 3")
            }
        }
    }
}
