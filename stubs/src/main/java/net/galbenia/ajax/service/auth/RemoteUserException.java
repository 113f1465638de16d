/*
 * Stand-in for the platform's sign-in failure, after which the response has been answered.
 */
package net.galbenia.ajax.service.auth;

@SuppressWarnings("serial")
public class RemoteUserException extends Exception {
}
