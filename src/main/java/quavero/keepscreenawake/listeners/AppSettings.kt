package quavero.keepscreenawake.listeners

/**
 * Names of the preference keys that the screens read and write through an instance.
 */
class AppSettings {
    val K2 = "k2"
    val K3 = "k3"
    val K10 = "k10"
    val k5 = "k5"
    val k6 = "k6"
}
