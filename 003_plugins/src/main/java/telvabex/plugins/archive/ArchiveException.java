package telvabex.plugins.archive;

/**
 * An archive operation failure; the code is one of the ArchiveError codes.
 */
public class ArchiveException extends Exception
{
    private int code;

    public ArchiveException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
