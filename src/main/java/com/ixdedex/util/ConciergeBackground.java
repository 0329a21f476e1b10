/*
 * Turns a situation context into a full-size diagonal gradient drawable. The context's period
 * value picks one of six specs. Each spec is a start corner plus matching colour and stop arrays.
 * The returned PaintDrawable does not hold a fixed shader. Its shader factory builds a
 * LinearGradient for the drawable's current size, so the gradient always runs from the anchor
 * corner to the opposite corner.
 */
package com.ixdedex.util;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.ixdedex.model.SituationContext;

public final class ConciergeBackground {

    private ConciergeBackground() {
    }

    /**
     * The colors and positions arrays must be the same length, because LinearGradient rejects
     * arrays of unequal length. Positions are fractions of the corner-to-corner line and must
     * increase.
     */
    private final static class GradientSpec {

        final GradientAnchor anchor;

        final int[] colors;

        final float[] positions;

        private GradientSpec(GradientAnchor anchor, int[] colors, float[] positions) {
            this.anchor = anchor;
            this.colors = colors;
            this.positions = positions;
        }

    }

    /**
     * Corner where the first colour stop sits; the gradient always ends at the diagonally opposite
     * corner.
     */
    private static enum GradientAnchor {

        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT

    }

    private static final int[] morningColors = {
        Color.parseColor("#D1BE84"),
        Color.parseColor("#DB5E67"),
        Color.parseColor("#BB3259"),
        Color.parseColor("#660A5A"),
        Color.parseColor("#420042")
    };

    private static final float[] morningPositions = {
        0.00f,
        0.26f,
        0.44f,
        0.78f,
        0.95f
    };

    private static final int[] lateMorningColors = {
        Color.parseColor("#6eddd6"),
        Color.parseColor("#18bdbb"),
        Color.parseColor("#2371e6"),
        Color.parseColor("#753cad"),
        Color.parseColor("#f94b16")
    };

    private static final float[] lateMorningPositions = {
        0.00f,
        0.18f,
        0.44f,
        0.69f,
        0.97f
    };

    private static final int[] afternoonColors = {
        Color.parseColor("#FFB5EE"),
        Color.parseColor("#008FFF"),
        Color.parseColor("#50D1E9"),
        Color.parseColor("#FFFFFF")
    };

    private static final float[] afternoonPositions = {
        0.00f,
        0.42f,
        0.63f,
        1.00f
    };

    private static final int[] eveningColors = {
        Color.parseColor("#14204d"),
        Color.parseColor("#2A08A7"),
        Color.parseColor("#B942AF"),
        Color.parseColor("#FF6F6F"),
        Color.parseColor("#FFC27F")
    };

    private static final float[] eveningPositions = {
        0.00f,
        0.10f,
        0.60f,
        0.80f,
        1.00f
    };

    private static final int[] nightColors = {
        Color.parseColor("#162668"),
        Color.parseColor("#292672"),
        Color.parseColor("#3131A7"),
        Color.parseColor("#D6515C"),
        Color.parseColor("#E46868")
    };

    private static final float[] nightPositions = {
        0.07f,
        0.24f,
        0.50f,
        0.86f,
        0.90f
    };

    private static final int[] lateNightColors = {
        Color.parseColor("#732188"),
        Color.parseColor("#520969"),
        Color.parseColor("#350b6f"),
        Color.parseColor("#354284"),
        Color.parseColor("#0DA77F")
    };

    private static final float[] lateNightPositions = {
        0.00f,
        0.10f,
        0.30f,
        0.60f,
        0.90f
    };

    // Indexed by the situation period value.
    private static final GradientSpec[] backgroundGradientSpecList = {
        new GradientSpec(GradientAnchor.BOTTOM_LEFT, morningColors, morningPositions),
        new GradientSpec(GradientAnchor.BOTTOM_LEFT, lateMorningColors, lateMorningPositions),
        new GradientSpec(GradientAnchor.TOP_LEFT, afternoonColors, afternoonPositions),
        new GradientSpec(GradientAnchor.TOP_LEFT, eveningColors, eveningPositions),
        new GradientSpec(GradientAnchor.TOP_LEFT, nightColors, nightPositions),
        new GradientSpec(GradientAnchor.TOP_LEFT, lateNightColors, lateNightPositions)
    };

    /**
     * Plain array lookup by the period's value, which must be 0 to 5, or an
     * ArrayIndexOutOfBoundsException is thrown. For example, value 2 gives the afternoon spec,
     * starting TOP_LEFT with four stops. Values 0 and 1 start BOTTOM_LEFT, and values 2 to 5 start
     * TOP_LEFT.
     */
    public static GradientSpec gradientSpecForContext(final SituationContext context) {
        return backgroundGradientSpecList[context.getPeriod().value];
    }

    /**
     * The spec is resolved once, here. The returned drawable keeps that period even if the context
     * changes later, so build a new drawable to reflect a new period.
     */
    public static PaintDrawable verticalGradientForContext(final SituationContext context) {
        final GradientSpec spec = gradientSpecForContext(context);

        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {

            // Runs with the drawable's size whenever a new shader is needed. It must not cache
            // across sizes, since the gradient endpoints depend on width and height.
            @Override
            public Shader resize(int width, int height) {
                int x0, y0, x1, y1;
                // Example for a 400x800 drawable anchored BOTTOM_LEFT: the gradient goes from
                // (0,800) to (400,0). Every point of the rectangle projects inside that span, so
                // the REPEAT tile mode never shows within the bounds.
                switch (spec.anchor) {
                case BOTTOM_LEFT:
                    x0 = 0;
                    y0 = height;
                    x1 = width;
                    y1 = 0;
                    break;
                case TOP_LEFT:
                    x0 = 0;
                    y0 = 0;
                    x1 = width;
                    y1 = height;
                    break;
                case TOP_RIGHT:
                    x0 = width;
                    y0 = 0;
                    x1 = 0;
                    y1 = height;
                    break;
                case BOTTOM_RIGHT:
                    x0 = width;
                    y0 = height;
                    x1 = 0;
                    y1 = 0;
                    break;
                // Reached only if an anchor value is added without a matching case here.
                default:
                    throw new RuntimeException("Unsupported anchor type: " + spec.anchor);
                }
                return new LinearGradient(x0, y0, x1, y1, spec.colors, spec.positions, Shader.TileMode.REPEAT);
            }

        };

        PaintDrawable paintDrawable = new PaintDrawable();
        // A RectShape makes the gradient fill the whole rectangular bounds rather than a rounded
        // or custom outline.
        paintDrawable.setShape(new RectShape());
        paintDrawable.setShaderFactory(shaderFactory);

        return paintDrawable;
    }

}
