package com.obvalin.model;

/**
 * Holds the model for an error
 */
public class HitError {

    /**
     * The field in which error has encountered
     */
    private int itemType;

    /**
     * The custom fields which has error
     */
    private String[] customFields;

    /**
     * The main message
     */
    private String message;

}
