/*
 * Declares an empty class with no fields or methods.
 */
package com.zendevan.inreachcore;

public class TrackLineData {
}
