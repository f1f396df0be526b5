// Stand-in for ApricityUI's Event: a DOM event; target is the Element it was fired at.
package com.sighs.apricityui.event;

public class Event {
	public Object target;

	/** No default action is modelled, so there is nothing to prevent. */
	public void preventDefault() {
	}
}
