package hob.tools;

/**
 * This interface represents a function with three arguments returning Object
 * as result.
 */
public interface TriFunction {

    /**
     * Apply the function to the argument and return the result.
     * May throw an exception.
     * @throws Exception When something went wrong.
     */
    public Object apply(Object sourceObject, Object newText, Object cursor)
        throws Exception;

}
