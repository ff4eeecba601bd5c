/*
 * Passes each received output string unchanged to the wrapped callback.
 */
package com.gz.myshizuku

internal class ShizukuManagerCompanionInstallPackageClosure(private val callback: (String) -> Unit) : (String) -> Unit {
    override fun invoke(outputValue: String) {
        callback.invoke(outputValue)
    }
}
