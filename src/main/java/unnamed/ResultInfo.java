package unnamed;

/**
 * Holds a status code, a theme name and a success flag.
 */
public class ResultInfo {
    public int code;
    public String name;
    /**
     * Boxed Boolean, so it can be null when it is never set.
     */
    public Boolean success;
}
