/*
 * The answers of D1PushSdk.checkRequirements; RequirementsTest expects SETUP_REQUIRED before
 * setup.
 */
package cx.d1.pushsdk.helper

enum class RequirementResult {
    SUCCESS,
    GOOGLE_PLAY_SERVICES_UNAVAILABLE,
    SETUP_REQUIRED
}
