/*
 * Player kinds; STREAM is the sole constant declared.
 */
package com.melderio.primex1jt;

public enum PlayerType {
    STREAM
}
