// Stand-in for the device's VPN interface under Robolectric (registered for every run in
// src/test/resources/robolectric.properties): the VpnService.Builder calls on OneKeyVpnService's connect path
// and the detached copy of the interface's descriptor. The interface is a temporary file; nothing is routed.
package su.fendetia.stubs

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder
    @Implementation protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder
    @Implementation protected fun addDnsServer(address: String): VpnService.Builder = builder

    /** As on a phone: an installed package is accepted, any other throws NameNotFoundException. */
    @Implementation
    @Throws(PackageManager.NameNotFoundException::class)
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunFileDescriptor : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var descriptor: ParcelFileDescriptor

    /** As the real detachFd: hands the raw descriptor (a dup holds it in mFd) to the caller, who closes it. */
    @Implementation
    protected fun detachFd(): Int {
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField(descriptor, "mGuard"), "close")
        return ReflectionHelpers.getField(ReflectionHelpers.getField<FileDescriptor>(descriptor, "mFd"), "fd")
    }
}
