/*
 * Connection phases that ConnectControl maps to ring colors and motion.
 */
package ai.gardenex.app

enum class ConnectionVisualState {
    DISCONNECTED,
    CONNECTING,
    SWITCHING,
    VERIFYING,
    CONNECTED,
    DISCONNECTING,
    ERROR,
    CONNECTION_LOST,
}
