// Stand-in for ApricityUI's MouseEvent: pointer events in document client (logical) px.
package com.sighs.apricityui.event;

public class MouseEvent extends Event {
	public int button;
	public double clientX, clientY, movementX, movementY, deltaY;
}
