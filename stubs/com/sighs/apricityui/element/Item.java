// Stand-in for ApricityUI's Item element: an <item> whose text content is the item id it shows.
package com.sighs.apricityui.element;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

public class Item extends Element {
	public Item(Document document) {
		super(document, new org.jsoup.nodes.Element("item"));
	}
}
