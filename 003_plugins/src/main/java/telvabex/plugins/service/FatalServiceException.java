/*
 * ServiceException subtype built from a message alone, so it can be caught apart from its parent.
 */
package telvabex.plugins.service;

public class FatalServiceException extends ServiceException {

    public FatalServiceException(String message) {
        super(message);
    }

}
