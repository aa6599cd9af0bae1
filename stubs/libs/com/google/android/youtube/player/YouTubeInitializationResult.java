/*
 * Stand-in for the YouTube Android Player API's initialization results (a jar no registry here
 * serves): the reasons the player's YoutubeView tells apart.
 */
package com.google.android.youtube.player;

/**
 * Lacks the library's SUCCESS and UNKNOWN_ERROR values and its isUserRecoverableError method.
 */
public enum YouTubeInitializationResult {
    INTERNAL_ERROR,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    ERROR_CONNECTING_TO_SERVICE,
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID,
    INVALID_APPLICATION_SIGNATURE
}
