/*
 * Queues connection lines during a frame and draws them in one batch. emitConnection only records
 * a Connection; draw paints every line and arrow twice, first a wider stroke pass and then a
 * narrower fill pass on top, and empties the queue afterwards. Lines are stamped as small squares
 * along the segment and arrows are filled pixel by pixel, each through m_280509_ with rectangle
 * corners and an ARGB color.
 */
package net.midalix.skillsenhanced.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

final class SkillConnectionRenderer {
    /**
     * Cleared in a finally block of draw, so a failed draw leaves nothing queued for the next
     * call.
     */
    private final List<Connection> connections = new ArrayList<>();

    void clear() {
        connections.clear();
    }

    /**
     * Nothing is drawn here; the values wait for draw so that all outlines can be painted before
     * any fill.
     */
    void emitConnection(
            GuiGraphics context,
            float startX,
            float startY,
            float endX,
            float endY,
            float arrowStartX,
            float arrowStartY,
            float arrowEndX,
            float arrowEndY,
            boolean arrowVisible,
            boolean bidirectional,
            int fillColor,
            int strokeColor
    ) {
        connections.add(new Connection(
                startX,
                startY,
                endX,
                endY,
                arrowStartX,
                arrowStartY,
                arrowEndX,
                arrowEndY,
                arrowVisible,
                bidirectional,
                fillColor,
                strokeColor));
    }

    /**
     * Two full passes keep every outline under every fill, so where lines cross, one line's
     * outline never covers another's fill. Outlines use width 3 and arrow length 8; fills use
     * width 1 and length 6.
     */
    void draw(GuiGraphics context, float renderScale) {
        try {
            for (var connection : connections) {
                drawLine(
                        context,
                        connection.startX(),
                        connection.startY(),
                        connection.endX(),
                        connection.endY(),
                        3,
                        connection.strokeColor(),
                        renderScale
                );

                // Bidirectional connections and hidden arrows get no arrow in either pass.
                if (!connection.bidirectional() && connection.arrowVisible()) {
                    drawArrow(
                            context,
                            connection.arrowStartX(),
                            connection.arrowStartY(),
                            connection.arrowEndX(),
                            connection.arrowEndY(),
                            8.0f,
                            connection.strokeColor()
                    );
                }
            }

            for (var connection : connections) {
                drawLine(
                        context,
                        connection.startX(),
                        connection.startY(),
                        connection.endX(),
                        connection.endY(),
                        1,
                        connection.fillColor(),
                        renderScale
                );

                if (!connection.bidirectional() && connection.arrowVisible()) {
                    drawArrow(
                            context,
                            connection.arrowStartX(),
                            connection.arrowStartY(),
                            connection.arrowEndX(),
                            connection.arrowEndY(),
                            6.0f,
                            connection.fillColor()
                    );
                }
            }
        } finally {
            connections.clear();
        }
    }

    private void drawLine(
            GuiGraphics context,
            float startX,
            float startY,
            float endX,
            float endY,
            int size,
            int argb,
            float renderScale
    ) {
        var dx = endX - startX;
        var dy = endY - startY;
        // Steps scale with renderScale clamped to (0.0001, 1]: a 40-unit line at scale 0.5 gets 20
        // steps and 21 stamps, and a scale above 1 still gives one step per unit of the longer
        // axis.
        var safeRenderScale = Math.max(0.0001f, Math.min(1.0f, renderScale));
        var steps = Math.max(
                1,
                (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) * safeRenderScale)
        );
        // Integer half: size 3 covers x - 1 to x + 2 and size 1 covers x to x + 1.
        var half = size / 2;
        // A zero-length segment draws nothing, not even one square.
        if (Math.hypot(dx, dy) < 0.0001f) {
            return;
        }

        // step runs up to steps inclusive so both endpoints are stamped.
        for (var step = 0; step <= steps; step++) {
            var t = step / (float) steps;
            var x = Math.round(startX + dx * t);
            var y = Math.round(startY + dy * t);
            context.m_280509_(x - half, y - half, x - half + size, y - half + size, argb);
        }
    }

    private void drawArrow(
            GuiGraphics context,
            float startX,
            float startY,
            float endX,
            float endY,
            float length,
            int argb
    ) {
        // The arrow sits on the midpoint of its segment and points from start to end.
        var dx = endX - startX;
        var dy = endY - startY;
        var distance = (float) Math.hypot(dx, dy);
        if (distance < 0.0001f) {
            return;
        }

        var ux = dx / distance;
        var uy = dy / distance;
        var centerX = (startX + endX) / 2.0f;
        var centerY = (startY + endY) / 2.0f;
        // E.g. length 8 along +x: tip at centre + (8, 0), base middle at centre - (4, 0), base
        // corners 4·√3 ≈ 6.93 above and below it, an equilateral triangle with sides ≈ 13.86.
        var tipX = ux * length;
        var tipY = uy * length;
        var baseX = -tipX / 2.0f;
        var baseY = -tipY / 2.0f;
        var leftX = centerX + baseX;
        var leftY = centerY + baseY;
        var spread = (float) Math.sqrt(3.0);
        var normalX = -baseY * spread;
        var normalY = baseX * spread;
        drawTriangle(
                context,
                centerX + tipX,
                centerY + tipY,
                leftX - normalX,
                leftY - normalY,
                leftX + normalX,
                leftY + normalY,
                argb);
    }

    private void drawTriangle(
            GuiGraphics context,
            float x1,
            float y1,
            float x2,
            float y2,
            float x3,
            float y3,
            int argb
    ) {
        // Only pixels in the bounding box are tested, and a pixel is filled when its centre is
        // inside.
        var minX = (int) Math.floor(Math.min(x1, Math.min(x2, x3)));
        var maxX = (int) Math.ceil(Math.max(x1, Math.max(x2, x3)));
        var minY = (int) Math.floor(Math.min(y1, Math.min(y2, y3)));
        var maxY = (int) Math.ceil(Math.max(y1, Math.max(y2, y3)));

        for (var y = minY; y < maxY; y++) {
            for (var x = minX; x < maxX; x++) {
                if (insideTriangle(x + 0.5f, y + 0.5f, x1, y1, x2, y2, x3, y3)) {
                    context.m_280509_(x, y, x + 1, y + 1, argb);
                }
            }
        }
    }

    private boolean insideTriangle(
            float px,
            float py,
            float x1,
            float y1,
            float x2,
            float y2,
            float x3,
            float y3
    ) {
        // Inside when the three edge values never have mixed signs, which works for either
        // winding; a centre exactly on an edge counts as inside.
        var a = edge(px, py, x1, y1, x2, y2);
        var b = edge(px, py, x2, y2, x3, y3);
        var c = edge(px, py, x3, y3, x1, y1);
        var hasNegative = a < 0.0f || b < 0.0f || c < 0.0f;
        var hasPositive = a > 0.0f || b > 0.0f || c > 0.0f;
        return !hasNegative || !hasPositive;
    }

    private float edge(
            float px,
            float py,
            float ax,
            float ay,
            float bx,
            float by
    ) {
        // Cross product of (p - a) and (b - a): its sign gives the side of line a-b the point is
        // on, zero meaning on the line.
        return (px - ax) * (by - ay) - (py - ay) * (bx - ax);
    }

    private record Connection(
            float startX,
            float startY,
            float endX,
            float endY,
            float arrowStartX,
            float arrowStartY,
            float arrowEndX,
            float arrowEndY,
            boolean arrowVisible,
            boolean bidirectional,
            int fillColor,
            int strokeColor
    ) {
    }
}
