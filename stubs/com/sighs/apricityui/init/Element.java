// Stand-in for ApricityUI's Element: wraps a jsoup element (one wrapper per node). No layout engine:
// getBoundingClientRect reads the inline left/top/width/height/right/bottom (px).
package com.sighs.apricityui.init;

import com.sighs.apricityui.event.Event;
import com.sighs.apricityui.layout.Size;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class Element {
	static final String KEY = "apricityui.element";
	public Element parentElement;
	public boolean isVisible = true;
	final Map<String, List<Consumer<Event>>> listeners = new HashMap<>();
	private final Document document;
	private final org.jsoup.nodes.Element node;
	private double scrollTop;

	protected Element(Document document, org.jsoup.nodes.Element node) {
		this.document = document;
		this.node = node;
		node.attributes().userData(KEY, this);
	}

	public void setTextContent(String text) {
		node.text(text);
	}

	public String getTextContent() {
		return node.wholeText();
	}

	public void setAttribute(String name, String value) {
		node.attr(name, value);
	}

	public String getAttribute(String name) {
		return node.hasAttr(name) ? node.attr(name) : null;
	}

	public boolean hasAttribute(String name) {
		return node.hasAttr(name);
	}

	public void setInlineStyleProperty(String property, String value) {
		Map<String, String> style = style();
		if (value.isEmpty()) {
			style.remove(property);
		} else {
			style.put(property, value);
		}
		node.attr("style", style.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(";")));
		document.wrap(node);
	}

	public void setInnerHTML(String html) {
		node.html(html);
	}

	/** A textarea keeps its whitespace (jsoup's val() would trim it). */
	public String getValue() {
		return node.normalName().equals("textarea") ? node.wholeText() : node.val();
	}

	public void setValue(String value) {
		node.val(value);
	}

	public void appendChild(Element child) {
		node.appendChild(child.node);
		document.wrap(child.node);
	}

	public void addEventListener(String type, Consumer<Event> listener) {
		Document.add(listeners, type, listener);
	}

	/** From the inline box in the nearest ancestor with an inline left or top (else the viewport);
	 * a missing width/height stretches to the right/bottom inset (0 by default). */
	public DOMRect getBoundingClientRect() {
		Element box = document.wrap(node).parentElement;
		while (box != null && !box.style().containsKey("left") && !box.style().containsKey("top")) {
			box = box.parentElement;
		}
		Size viewport = document.getViewportSize();
		DOMRect outer = box != null ? box.getBoundingClientRect() : new DOMRect(0, 0, viewport.width(), viewport.height());
		double[] x = span(outer.left, outer.right, "left", "width", "right");
		double[] y = span(outer.top, outer.bottom, "top", "height", "bottom");
		return new DOMRect(x[0], y[0], x[1], y[1]);
	}

	private double[] span(double from, double to, String start, String size, String end) {
		Map<String, String> style = style();
		double a = px(style.get(start)), s = px(style.get(size)), b = px(style.get(end));
		if (Double.isNaN(a)) {
			a = Double.isNaN(s) || Double.isNaN(b) ? 0 : to - from - b - s;
		}
		return new double[] {from + a, Double.isNaN(s) ? to - (Double.isNaN(b) ? 0 : b) : from + a + s};
	}

	private static double px(String value) {
		try {
			return Double.parseDouble(value.replace("px", "").trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	public double getScrollTop() {
		return scrollTop;
	}

	public void setScrollTop(double scrollTop) {
		this.scrollTop = scrollTop;
	}

	Map<String, String> style() {
		Map<String, String> style = new LinkedHashMap<>();
		for (String declaration : node.attr("style").split(";")) {
			int colon = declaration.indexOf(':');
			if (colon > 0) {
				style.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
			}
		}
		return style;
	}

	public static class DOMRect {
		public double left, top, right, bottom;

		public DOMRect(double left, double top, double right, double bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
}
