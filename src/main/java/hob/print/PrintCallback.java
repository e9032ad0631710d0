package hob.print;

/**
 * Callback that receives a single integer state through setState.
 */
public interface PrintCallback {

	public void setState(int state);

}
