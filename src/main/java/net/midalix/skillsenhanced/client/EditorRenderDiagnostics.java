/*
 * Collects optional timing and count statistics for the skills editor, shows them in a HUD box and
 * writes a summary file when switched off. Callers bracket a stage by passing the value from start
 * back to record; while disabled both do nothing. setCounter accepts only counter names registered
 * in the static block. toggle opens and closes a session: enabling resets all statistics, and
 * disabling writes the report under the client's logs folder. The HUD text is rebuilt at most
 * every 250 ms, not every frame.
 */
package net.midalix.skillsenhanced.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EditorRenderDiagnostics {
    public static final String FRAME = "frame";
    public static final String CANVAS = "canvas";
    public static final String BACKGROUND = "background";
    public static final String CONNECTIONS = "connections";
    public static final String NODES = "nodes";
    public static final String PALETTE = "palette";
    public static final String AUI_SYNC = "aui_sync";
    public static final String AUI_DOCUMENT = "aui_document";
    public static final String ICON_FILTER = "icon_filter";
    public static final String ICON_ROWS = "icon_rows";

    private static final Logger LOGGER = LoggerFactory.getLogger("PufferfishSkillsEnhanced/RenderDiagnostics");
    /**
     * The insertion-ordered maps make the report list stages and counters in registration order.
     */
    private static final Map<String, StageStats> STAGES = new LinkedHashMap<>();
    private static final Map<String, Long> COUNTERS = new LinkedHashMap<>();
    /**
     * Distinct missing effect ids in first-seen order. Only the first 16 are kept.
     */
    private static final LinkedHashSet<String> MISSING_EFFECT_TEXTURES = new LinkedHashSet<>();
    /**
     * While false, every recording method returns early and the overlay draws nothing.
     */
    private static volatile boolean enabled;
    private static long sessionStartedNanos;
    private static String sessionStartedAt = "";
    private static long lastHudRefreshNanos;
    /**
     * An empty array forces a rebuild on the next overlay draw.
     */
    private static Component[] hudLines = new Component[0];
    private static int hudWidth;

    static {
        registerStage(FRAME);
        registerStage(CANVAS);
        registerStage(BACKGROUND);
        registerStage(CONNECTIONS);
        registerStage(NODES);
        registerStage(PALETTE);
        registerStage(AUI_SYNC);
        registerStage(AUI_DOCUMENT);
        registerStage(ICON_FILTER);
        registerStage(ICON_ROWS);

        for (String counter : new String[]{
                "skills_total", "skills_visible", "connections_total", "connections_visible",
                "palette_visible", "icons_matched", "icons_window", "effects_textures", "effects_fallbacks"
        }) {
            COUNTERS.put(counter, 0L);
        }
    }

    private EditorRenderDiagnostics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns 0 when disabled or for an unknown stage, and record ignores 0, so the pair stays
     * inert.
     */
    public static long start(String stage) {
        return enabled && STAGES.containsKey(stage) ? System.nanoTime() : 0L;
    }

    public static void record(String stage, long startedAtNanos) {
        if (!enabled || startedAtNanos == 0L) {
            return;
        }
        StageStats stats = STAGES.get(stage);
        if (stats != null) {
            // Clamped so a negative difference can never lower the total.
            stats.record(Math.max(0L, System.nanoTime() - startedAtNanos));
        }
    }

    public static void setCounter(String counter, long value) {
        if (enabled && COUNTERS.containsKey(counter)) {
            // Negative values are stored as 0.
            COUNTERS.put(counter, Math.max(0L, value));
        }
    }

    public static void recordEffectTexture(String effectId, boolean found) {
        if (!enabled) {
            return;
        }
        // Every lookup increments one of the two counters. Duplicate missing ids collapse in the
        // set.
        incrementCounter(found ? "effects_textures" : "effects_fallbacks");
        if (!found && MISSING_EFFECT_TEXTURES.size() < 16) {
            MISSING_EFFECT_TEXTURES.add(effectId);
        }
    }

    private static void incrementCounter(String counter) {
        COUNTERS.put(counter, COUNTERS.getOrDefault(counter, 0L) + 1L);
    }

    public static void toggle() {
        Minecraft client = Minecraft.m_91087_();
        if (!enabled) {
            // The session is reset before enabling so no samples from the previous session remain.
            // The HUD is then built so the first frame has text.
            resetSession();
            sessionStartedNanos = System.nanoTime();
            sessionStartedAt = Instant.now().toString();
            enabled = true;
            refreshHud();
            LOGGER.info("Editor render diagnostics enabled");
            notifyPlayer(client, "渲染诊断已开启（F8 关闭并保存汇总）");
            return;
        }

        // Cleared before the report is built, so record and setCounter stop changing the figures
        // being written.
        enabled = false;
        String report = buildReport();
        Path reportPath = client.f_91069_.toPath()
                .resolve("logs/midalix-skills-enhanced-render-debug.log");
        try {
            Files.createDirectories(reportPath.getParent());
            // TRUNCATE_EXISTING means each session overwrites the previous report instead of
            // appending to it.
            Files.writeString(
                    reportPath,
                    report,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
            LOGGER.info("Editor render diagnostics saved to {}", reportPath);
            notifyPlayer(client, "渲染诊断汇总已保存到 logs/midalix-skills-enhanced-render-debug.log");
        } catch (IOException exception) {
            LOGGER.error("Could not save editor render diagnostics to {}", reportPath, exception);
            notifyPlayer(client, "渲染诊断保存失败，请查看 latest.log");
        }
        // The statistics stay in place until the next enable resets them.
        hudLines = new Component[0];
    }

    public static void renderOverlay(GuiGraphics context, Font textRenderer, int x, int y, int screenWidth) {
        if (!enabled) {
            return;
        }

        long now = System.nanoTime();
        if (hudLines.length == 0 || now - lastHudRefreshNanos >= 250_000_000L) {
            refreshHud();
        }

        int left = Math.max(4, x);
        int top = Math.max(4, y);
        // Example: with hudWidth 200, left 4 and screenWidth 320 the result is min(212, 308) =
        // 212. On a 150 px screen it is min(212, 138) = 138. Six lines give a height of 68.
        int width = Math.min(hudWidth + 12, Math.max(80, screenWidth - left - 8));
        int height = hudLines.length * 10 + 8;
        context.m_280509_(left, top, left + width, top + height, 0xc8101418);
        for (int index = 0; index < hudLines.length; index++) {
            context.m_280430_(textRenderer, hudLines[index], left + 5, top + 4 + index * 10, 0xffe8eef0);
        }
    }

    /**
     * Text width is measured with the client's own font, not the Font passed to renderOverlay.
     */
    private static void refreshHud() {
        String[] lines = {
                "渲染诊断 ON · F8 关闭并写入报告",
                "帧 avg/max " + formatStage(FRAME) + " ms · 画布 " + formatStage(CANVAS) + " ms",
                "背景/连线/节点 " + formatStage(BACKGROUND) + " / " + formatStage(CONNECTIONS) + " / "
                        + formatStage(NODES) + " ms",
                "AUI同步/文档/技能库 " + formatStage(AUI_SYNC) + " / " + formatStage(AUI_DOCUMENT) + " / "
                        + formatStage(PALETTE) + " ms",
                "技能 " + counter("skills_visible") + "/" + counter("skills_total")
                        + " · 连线 " + counter("connections_visible") + "/" + counter("connections_total"),
                "图标过滤/构建 " + formatStage(ICON_FILTER) + " / " + formatStage(ICON_ROWS)
                        + " ms · 效果贴图/回退 " + counter("effects_textures") + "/" + counter("effects_fallbacks")
        };

        hudLines = new Component[lines.length];
        hudWidth = 0;
        for (int index = 0; index < lines.length; index++) {
            hudLines[index] = Component.m_237113_(lines[index]);
            hudWidth = Math.max(hudWidth, Minecraft.m_91087_().f_91062_.m_92895_(lines[index]));
        }
        lastHudRefreshNanos = System.nanoTime();
    }

    /**
     * Stages with no samples show zeros instead of dividing by a zero count.
     */
    private static String formatStage(String stage) {
        StageStats stats = STAGES.get(stage);
        if (stats == null || stats.samples == 0L) {
            return "0.00/0.00";
        }
        return String.format(Locale.ROOT, "%.2f/%.2f", stats.averageMillis(), stats.maximumMillis());
    }

    private static long counter(String name) {
        return COUNTERS.getOrDefault(name, 0L);
    }

    /**
     * Writes key=value lines, for example "stage.frame=120,2.345,9.876", meaning sample count,
     * average ms and maximum ms.
     */
    private static String buildReport() {
        double elapsedSeconds = Math.max(0.0, (System.nanoTime() - sessionStartedNanos) / 1_000_000_000.0);
        StringBuilder report = new StringBuilder("Pufferfish Skills Enhanced render diagnostics\n");
        report.append("started_at=").append(sessionStartedAt).append('\n')
                .append(String.format(Locale.ROOT, "duration_seconds=%.2f%n", elapsedSeconds))
                .append("stage_format=sample_count,average_ms,maximum_ms\n");
        for (Map.Entry<String, StageStats> entry : STAGES.entrySet()) {
            StageStats stats = entry.getValue();
            report.append("stage.").append(entry.getKey()).append('=')
                    .append(stats.samples).append(',')
                    .append(String.format(Locale.ROOT, "%.3f,%.3f%n", stats.averageMillis(), stats.maximumMillis()));
        }
        for (Map.Entry<String, Long> entry : COUNTERS.entrySet()) {
            report.append("counter.").append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        report.append("missing_effect_textures=");
        if (MISSING_EFFECT_TEXTURES.isEmpty()) {
            report.append("none\n");
        } else {
            report.append(String.join(",", MISSING_EFFECT_TEXTURES)).append('\n');
        }
        return report.toString();
    }

    private static void resetSession() {
        for (StageStats stats : STAGES.values()) {
            stats.reset();
        }
        for (String counter : COUNTERS.keySet()) {
            COUNTERS.put(counter, 0L);
        }
        MISSING_EFFECT_TEXTURES.clear();
        hudLines = new Component[0];
        // A zero timestamp together with empty lines guarantees an immediate HUD rebuild.
        lastHudRefreshNanos = 0L;
    }

    private static void registerStage(String stage) {
        STAGES.put(stage, new StageStats());
    }

    private static void notifyPlayer(Minecraft client, String message) {
        // The message is sent only while a player exists, for example not on the title screen.
        if (client.f_91074_ != null) {
            client.f_91074_.m_5661_(Component.m_237113_(message), false);
        }
    }

    /**
     * Running sum, maximum and count for one stage, in nanoseconds.
     */
    private static final class StageStats {
        private long totalNanos;
        private long maximumNanos;
        private long samples;

        private void record(long durationNanos) {
            this.totalNanos += durationNanos;
            this.maximumNanos = Math.max(this.maximumNanos, durationNanos);
            this.samples++;
        }

        private double averageMillis() {
            // Example: a total of 30,000,000 ns over 3 samples gives 10.00 ms.
            return this.samples == 0L ? 0.0 : (double) this.totalNanos / this.samples / 1_000_000.0;
        }

        private double maximumMillis() {
            return this.maximumNanos / 1_000_000.0;
        }

        private void reset() {
            this.totalNanos = 0L;
            this.maximumNanos = 0L;
            this.samples = 0L;
        }
    }
}
