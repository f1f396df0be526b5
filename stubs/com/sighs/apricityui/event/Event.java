// Stand-in for ApricityUI's Event: a DOM event; target is the Element it was fired at.
package com.sighs.apricityui.event;

public class Event {
	public Object target;
	public boolean defaultPrevented;

	public void preventDefault() {
		defaultPrevented = true;
	}
}
