// Stand-in for ApricityUI's Document: the page's DOM (jsoup underneath), its listeners and viewport.
// No layout engine: the viewport is the screen's size divided by the zoom.
package com.sighs.apricityui.init;

import com.sighs.apricityui.event.Event;
import com.sighs.apricityui.layout.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jsoup.Jsoup;

public class Document {
	final org.jsoup.nodes.Document dom;
	private final Supplier<Size> screenSize;
	private final Map<String, List<Consumer<Event>>> listeners = new HashMap<>();
	private double zoom = 1.0;

	/** @param screenSize the screen's size in screen px, read on each use */
	public Document(String html, Supplier<Size> screenSize) {
		this.dom = Jsoup.parse(html);
		this.screenSize = screenSize;
	}

	public Element getElementById(String id) {
		return wrap(dom.getElementById(id));
	}

	public List<Element> querySelectorAll(String css) {
		return dom.select(css).stream().map(this::wrap).toList();
	}

	public Element createElement(String tag) {
		return new Element(this, new org.jsoup.nodes.Element(tag));
	}

	public void addEventListener(String type, Consumer<Event> listener) {
		add(listeners, type, listener);
	}

	/** Host side, as the framework's pointer hit test: fires the event at target, first to the
	 * target's own listeners of that type, then to the document's. */
	public void dispatch(String type, Element target, Event event) {
		event.target = target;
		fire(target.listeners, type, event);
		fire(listeners, type, event);
	}

	public void setViewportZoom(double zoom) {
		this.zoom = zoom;
	}

	public Size getViewportSize() {
		Size size = screenSize.get();
		return new Size(size.width() / zoom, size.height() / zoom);
	}

	public double getViewportScaleX() {
		return zoom;
	}

	public double getViewportScaleY() {
		return zoom;
	}

	/** The element's wrapper, its parentElement and isVisible brought up to date; null for none or the root. */
	Element wrap(org.jsoup.nodes.Element node) {
		if (node == null || node instanceof org.jsoup.nodes.Document) {
			return null;
		}
		Element element = (Element) node.attributes().userData(Element.KEY);
		if (element == null) {
			element = new Element(this, node);
		}
		element.parentElement = wrap(node.parent());
		element.isVisible = (element.parentElement == null || element.parentElement.isVisible)
				&& !"none".equals(element.style().get("display"));
		return element;
	}

	static void add(Map<String, List<Consumer<Event>>> listeners, String type, Consumer<Event> listener) {
		listeners.computeIfAbsent(type, key -> new ArrayList<>()).add(listener);
	}

	private static void fire(Map<String, List<Consumer<Event>>> listeners, String type, Event event) {
		for (Consumer<Event> listener : List.copyOf(listeners.getOrDefault(type, List.of()))) {
			listener.accept(event);
		}
	}
}
