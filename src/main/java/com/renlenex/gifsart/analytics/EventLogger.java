/*
 * Static helpers that turn steps in the chooser, cutout, cutout refine, animated sticker, deep
 * link and share flows into named AnalyticsEvent objects and pass them to
 * PAanalytics.INSTANCE.logEvent. Most flows have an open, a close and a done event, and any
 * properties are attached with putProperty before logging. Events reach whatever sink PAanalytics
 * was initialised with, so PAanalytics must be set up before any of these helpers run.
 */
package com.renlenex.gifsart.analytics;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.gifsart.model.gifmaker.AnimatedSticker;
import com.renlenex.gifsart.model.gifmaker.Sticker;

import java.util.List;

public class EventLogger {

    public static void openChooser(String source) {
        AnalyticsEvent event = new AnalyticsEvent("chooser_open");
        event.putProperty("source", source);
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void closeChooser() {
        AnalyticsEvent event = new AnalyticsEvent("chooser_close");
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void finishChooser(String source) {
        AnalyticsEvent event = new AnalyticsEvent("chooser_done");
        event.putProperty("source", source);
        // Always reports one part, whatever the source.
        event.putProperty("parts", 1);
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void openCutout() {
        AnalyticsEvent event = new AnalyticsEvent("cutout_open");
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void closeCutout() {
        AnalyticsEvent event = new AnalyticsEvent("cutout_close");
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void finishCutout() {
        AnalyticsEvent event = new AnalyticsEvent("cutout_done");
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void openCutoutRefine() {
        AnalyticsEvent event = new AnalyticsEvent("cutout_refine_open");
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void closeCutoutRefine() {
        AnalyticsEvent event = new AnalyticsEvent("cutout_refine_close");
        PAanalytics.INSTANCE.logEvent(event);
    }

    /**
     * Brush and eraser sizes are logged exactly as passed, with no scaling.
     */
    public static void finishCutoutRefine(int brush, int eraser) {
        AnalyticsEvent event = new AnalyticsEvent("cutout_refine_done");
        event.putProperty("brush_size", brush);
        event.putProperty("eraser_size", eraser);
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void openAnimatedSticker(String stickerType) {
        AnalyticsEvent event = new AnalyticsEvent("animated_sticker_open");
        event.putProperty("sticker_type", stickerType);
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void closeAnimatedSticker() {
        AnalyticsEvent event = new AnalyticsEvent("animated_sticker_close");
        PAanalytics.INSTANCE.logEvent(event);
    }

    /**
     * Logs one sticker_apply event per sticker. A list of three stickers gives three events, and
     * an empty list gives none.
     */
    public static void applyStickers(String stickerCategory, List<Sticker> stickers) {
        String animName, blendMode, stickerType;
        int opacity;
        float speed;

        for (Sticker sticker : stickers) {
            // Reset on each pass so that a plain sticker never carries the animation name of the
            // animated sticker before it.
            animName = "";
            if (sticker instanceof AnimatedSticker) {
                animName = ((AnimatedSticker) sticker).getAnimation().getType().getOriginalName();
            }
            // The enum constant name in lower case, e.g. a constant named SCREEN becomes screen.
            blendMode = sticker.getBlendingMode().name().toLowerCase();
            // Scales opacity by 100 and truncates it, e.g. 0.75 gives 75 and 0.999 gives 99.
            opacity = (int) (sticker.getOpacity() * 100);
            // Divides by 1000, so an animation speed of 1500 is logged as 1.5.
            speed = (float) ((sticker.getAnimationSpeed() / 1000.0f));
            stickerType = "animated";

            AnalyticsEvent event = new AnalyticsEvent("sticker_apply");
            // Only AnimatedSticker events get the animation property, so other stickers' events
            // lack the key.
            if (sticker instanceof AnimatedSticker) {
                event.putProperty("animation", animName);
            }
            event.putProperty("blend_mode", blendMode);
            event.putProperty("category", stickerCategory);
            event.putProperty("opacity", opacity);
            event.putProperty("speed", speed);
            event.putProperty("type", stickerType);

            PAanalytics.INSTANCE.logEvent(event);
        }
    }

    public static void logDeepLinkFrom(String from, String type) {
        AnalyticsEvent event = new AnalyticsEvent("deep_link_from");
        // The from argument goes under source and the type argument under result.
        event.putProperty("source", from);
        event.putProperty("result", type);
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void logDeepLinkTo(String target, String result) {
        AnalyticsEvent event = new AnalyticsEvent("deep_link_to");
        event.putProperty("destination", target);
        event.putProperty("result", result);
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void openShare() {
        AnalyticsEvent event = new AnalyticsEvent("share_open");
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void closeShare() {
        AnalyticsEvent event = new AnalyticsEvent("share_close");
        PAanalytics.INSTANCE.logEvent(event);
    }

    public static void finishShare() {
        AnalyticsEvent event = new AnalyticsEvent("share_done");
        PAanalytics.INSTANCE.logEvent(event);
    }

    /**
     * Logs the chosen destination as its own share event, separate from the open, close and done
     * events.
     */
    public static void shareTo(String destination) {
        AnalyticsEvent event = new AnalyticsEvent("share");
        event.putProperty("destination", destination);
        PAanalytics.INSTANCE.logEvent(event);
    }
}
