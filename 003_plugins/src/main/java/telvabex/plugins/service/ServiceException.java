package telvabex.plugins.service;

/**
 * A failure of the service: configuration, connection or storage.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
