/*
 * The two outcomes a StandardResponse reports, sent in JSON answers by constant name.
 */
package com.mironex.localprinterbridge;

public enum StatusResponse {
    SUCCESS,
    ERROR
}
