package hob.tools;

/**
 * A HOBException represents A HOB class exception
 * 
 */
public class HOBException extends Exception {

	/**
	 * Constructs an HOBException object with a specified error code and
	 * messager
	 * 
	 * @param exceptionID
	 *            The Error Code of the Exception
	 * @param message
	 *            A String which describes the exception.
	 */
	public HOBException(int exceptionID, String message) {
		// Call the superclass to add an identity number to the message
		super(new StringBuffer().append("HOBEA").append(exceptionID).append(
				": ").append(message).toString());
	}
}
