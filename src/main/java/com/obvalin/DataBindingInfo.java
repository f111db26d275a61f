/*
 * Declares an empty public class with no fields or methods.
 */
package com.obvalin;

public class DataBindingInfo {

}
