/*
 * Builds the device fields sent with each event from JVM system properties, so the values come
 * from whatever OS the JVM runs on.
 */
package com.talvilia.device

object Win32API {
    /**
     * Read from the running system: the OS version, its name with the version, and the machine's
     * architecture.
     */
    fun getWindowsSystemInfo(): Map<String, String> {
        // Read once because both lib_version and os_version are built from it.
        val osVersion = System.getProperty("os.version")
        return mapOf(
            "lib_version" to osVersion,
            "os_version" to System.getProperty("os.name") + " " + osVersion,
            "device_model" to System.getProperty("os.arch")
        )
    }
}
