package hob.rdpsound;

import eval.license.MessageSink;

/**
  * empty message sink
  * 
  * @threading all object methods are multi-thread safe
  * 
  */
final class NullCallback implements MessageSink {
	
	/**
	  * @see MessageSink#showMessage
	  */
	public final void showMessage(String title, String[] message, String action1, String action2) {
	}
	
}
