/*
 * A checked exception that carries neither a message nor a cause.
 */
package com.hp.mx.exceptions;

public class MxFailedAuthenticationException extends Exception {
}
