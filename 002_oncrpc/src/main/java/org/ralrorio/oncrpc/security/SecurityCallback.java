package org.ralrorio.oncrpc.security;

/**
 * Base of the callbacks a security implementation receives. No handshake flows are defined, so
 * it declares none.
 */
public abstract class SecurityCallback {
}
