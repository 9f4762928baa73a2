// Stand-in for androidx.activity's ActivityResultLauncher (not on Maven Central): the connector only stores one.
package androidx.activity.result

abstract class ActivityResultLauncher<I>
