package unnamed;

/**
 * Holds a status code, a message and a success flag.
 */
public class ResultInfo {
    public int code;
    public String message;
    /**
     * Boxed Boolean, so it can be null when it is never set.
     */
    public Boolean success;
}
