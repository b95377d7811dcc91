/*
 * One test steps through all three RequirementResult values in order, since D1PushSdk keeps its
 * setup for the rest of the JVM.
 */
package cx.d1.pushsdk

import cx.d1.pushsdk.helper.RequirementResult
import cx.d1.pushsdk.infra.D1PushSdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Alone in its class, so that its setup is the JVM's first (surefire forks a JVM per class). */
class RequirementsTest : HostBase() {

    @Test
    fun `checkRequirements wants setup, then Play services`() {
        assertEquals(RequirementResult.SETUP_REQUIRED, D1PushSdk.checkRequirements(context))
        setup()
        assertEquals(RequirementResult.SUCCESS, D1PushSdk.checkRequirements(context))
        // GoogleApiAvailability can no longer find the package, so the check is expected to report
        // Play services unavailable.
        shadowOf(context.packageManager).removePackage("com.google.android.gms")
        assertEquals(RequirementResult.GOOGLE_PLAY_SERVICES_UNAVAILABLE, D1PushSdk.checkRequirements(context))
    }
}
