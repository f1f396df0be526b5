// Stand-in for ApricityUI's Size: a width and height in logical px.
package com.sighs.apricityui.layout;

public record Size(double width, double height) {
}
