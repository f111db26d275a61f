/*
 * Holds a map of message strings keyed by string, exposed read-only.
 */
package com.obvalin.model;

public class Translation {
    private java.util.Map<String,String> messages;

    public java.util.Map<String,String> getMessages() {
        return messages;
    }
}
