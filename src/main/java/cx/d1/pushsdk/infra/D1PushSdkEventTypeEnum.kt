/*
 * description is the event value the tests expect in a notify payload, e.g. "delivered".
 */
package cx.d1.pushsdk.infra

enum class D1PushSdkEventTypeEnum(val description: String) {
    DELIVERED("delivered")
}
