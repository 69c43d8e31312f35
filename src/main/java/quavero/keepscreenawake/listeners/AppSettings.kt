/*
 * Each property is a fixed key string; the tests write the same literals, such as k5 and k6,
 * directly.
 */
package quavero.keepscreenawake.listeners

/**
 * Names of the preference keys that the screens read and write through an instance.
 */
class AppSettings {
    val tileClickAction = "k2"
    val theme = "k3"
    val askNotificationPermission = "k10"
    val launchCount = "k5"
    val showRateDialog = "k6"
}
