package telvabex.plugins.job;

/**
 * Thrown when a job cannot be queued; the code is one of the JobQueueError codes.
 */
public class JobException extends Exception
{
    private int code;

    public JobException(String message, int code)
    {
        super(message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
