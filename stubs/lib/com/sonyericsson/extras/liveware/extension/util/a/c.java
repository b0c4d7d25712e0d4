/*
 * Stand-in for the watch host's extension library: a parameter type of a.a. Nothing calls its
 * members, so it is empty.
 */
package com.sonyericsson.extras.liveware.extension.util.a;

public class c {
}
