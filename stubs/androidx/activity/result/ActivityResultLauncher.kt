// Stand-in for androidx.activity's ActivityResultLauncher (not on Maven Central): the connector stores one
// and launches the VPN consent request through it.
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
