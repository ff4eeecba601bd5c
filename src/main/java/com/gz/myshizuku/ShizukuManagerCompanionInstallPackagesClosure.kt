package com.gz.myshizuku

internal class ShizukuManagerCompanionInstallPackagesClosure(
    private val packages: Array<String>,
    private val userID: Int,
    private val callback: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(outputValue: String) {
        // Continue with the remaining packages; only the last output reaches the callback
        if (packages.size > 1) {
            ShizukuManager.installPackages(userID, packages.sliceArray(1 until packages.size), callback)
        } else {
            callback.invoke(outputValue)
        }
    }
}
