/*
 * Extends IllegalArgumentException, so handlers for that type also catch it.
 */
package cx.d1.pushsdk.exceptions

class D1PushSdkInvalidDeviceIdException : IllegalArgumentException("The device id is blank")
