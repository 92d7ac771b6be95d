package com.pelnono.platform.chat;

/**
 * Thrown when sending a message and service is offline.
 */
public class ServiceOfflineException extends Exception {
    ServiceOfflineException() {
    }
}
