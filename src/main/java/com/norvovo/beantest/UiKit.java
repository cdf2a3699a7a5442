/*
 * Builds themed Android views in code. The constructor picks a light or dark palette once, from
 * the night-mode flag. Small builders such as text, button, input and card apply that palette,
 * with sizes converted from dp. Callers compose the results into layouts, and gap and divider add
 * spacers and rules directly to a parent. style walks an existing view tree and restyles each
 * widget by type. Icon draws named line glyphs on a 24-unit grid, scaled to whatever size the view
 * is given.
 */
package com.norvovo.beantest;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

// Presentation helpers only; callers provide text and behavior.
final class UiKit {
    /**
     * Each color is resolved once, in the constructor, so a UiKit created before a theme change
     * keeps the palette it started with.
     */
    final Context c; final int bg, surface, blue, ink, muted, primary, line, warn, coral, mint, butter, lilac, peach, stone;
    /**
     * Only UI_MODE_NIGHT_YES selects the dark palette; an undefined night mode falls back to
     * light.
     */
    UiKit(Context c) { this.c = c; boolean d = (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        bg = Color.parseColor(d ? "#171B19" : "#FFFFFF"); surface = Color.parseColor(d ? "#252B27" : "#F6F6F1"); blue = Color.parseColor(d ? "#263D50" : "#D9EAFA");
        ink = Color.parseColor(d ? "#F1F3EC" : "#20221F"); muted = Color.parseColor(d ? "#B9C3B8" : "#545D51"); primary = Color.parseColor(d ? "#BBD9AE" : "#334A2C");
        line = Color.parseColor(d ? "#3D493F" : "#E1E5DA"); warn = Color.parseColor(d ? "#FFBAA7" : "#A63725"); coral = Color.parseColor(d ? "#63372F" : "#F46B56");
        mint = Color.parseColor(d ? "#294538" : "#D7EFDF"); butter = Color.parseColor(d ? "#4A4327" : "#F6E79B"); lilac = Color.parseColor(d ? "#3E3653" : "#E5DFF4");
        peach = Color.parseColor(d ? "#503C30" : "#F7DFCF"); stone = Color.parseColor(d ? "#343A32" : "#EEEDE7"); }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(18) gives 49.5, which rounds to 50.
     */
    int dp(float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    /**
     * The radius is given in dp and converted here.
     */
    GradientDrawable shape(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * The white shape is the ripple's mask, so the ripple is clipped to the same rounded corners
     * as the visible background.
     */
    Drawable touch(int color, int radius) { return new RippleDrawable(ColorStateList.valueOf(0x22316CB0), shape(color, radius), shape(Color.WHITE, radius)); }
    LinearLayout col() { LinearLayout v = new LinearLayout(c); v.setOrientation(LinearLayout.VERTICAL); return v; }
    LinearLayout row() { LinearLayout v = new LinearLayout(c); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    /**
     * setTextSize with one argument uses sp, and the line spacing adds 3 dp of extra space between
     * lines.
     */
    TextView text(String s, int sp, int color) { TextView v = new TextView(c); v.setText(s); v.setTextSize(sp); v.setTextColor(color); v.setLineSpacing(dp(3), 1.0f); return v; }
    TextView heading(String s, int sp) { TextView v = text(s, sp, ink); v.setTypeface(null, Typeface.BOLD); return v; }
    TextView copy(String s) { TextView v = text(s, 15, muted); v.setPadding(0, dp(5), 0, dp(5)); return v; }
    /**
     * Filled buttons use a primary background with surface-colored text; other buttons use a blue
     * background with primary text.
     */
    Button button(String s, boolean filled) { Button b = new Button(c); b.setText(s); b.setAllCaps(false); b.setTextSize(16); b.setTextColor(filled ? surface : primary); b.setMinHeight(dp(50));
        b.setMinimumWidth(0); b.setPadding(dp(16), dp(8), dp(16), dp(8)); b.setBackground(touch(filled ? primary : blue, 12));
        // Full width, natural height, 10dp above.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = dp(10); b.setLayoutParams(p); return b; }
    EditText input(String hint) { EditText e = new EditText(c); e.setTextSize(17); e.setTextColor(ink); e.setHintTextColor(muted); e.setHint(hint);
        // The background tint colors the EditText's underline with primary, matching what style
        // applies.
        e.setPadding(dp(14), dp(12), dp(14), dp(12)); e.setMinHeight(dp(52)); e.setBackgroundTintList(ColorStateList.valueOf(primary)); return e; }
    /**
     * Cards use the ripple background, so they give touch feedback whenever the caller makes them
     * clickable.
     */
    LinearLayout card(int color) { LinearLayout v = col(); v.setPadding(dp(18), dp(18), dp(18), dp(18)); v.setBackground(touch(color, 16)); return v; }

    /**
     * Gives a 48 dp square touch target with a 24 dp icon centered in it. Because Icon hides
     * itself from accessibility, label reaches screen readers only as the frame's content
     * description.
     */
    View iconButton(String kind, String label, Runnable action) {
        FrameLayout f = new FrameLayout(c); f.setContentDescription(label); f.setFocusable(true); f.setClickable(true);
        f.setBackground(touch(surface, 14)); f.addView(new Icon(c, kind, primary), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        f.setOnClickListener(v -> action.run()); f.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48))); return f;
    }
    /**
     * The spacer is 1 px wide and size dp tall, so it adds vertical space inside a vertical
     * layout.
     */
    void gap(LinearLayout parent, int size) { View v = new View(c); parent.addView(v, new LinearLayout.LayoutParams(1, dp(size))); }
    void divider(LinearLayout parent) { View v = new View(c); v.setBackgroundColor(line); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)); p.setMargins(0, dp(14), 0, dp(14)); parent.addView(v, p); }

    /**
     * Branch order matters, because Switch is a Button and both EditText and Button are TextViews.
     * If the TextView branch came first, every widget would only get muted text color.
     */
    void style(View v) {
        if (v instanceof EditText) { EditText e = (EditText) v; e.setTextColor(ink); e.setHintTextColor(muted); e.setBackgroundTintList(ColorStateList.valueOf(primary)); e.setMinHeight(dp(52)); }
        else if (v instanceof Switch) { Switch s = (Switch) v; s.setTextColor(ink); s.setTextSize(18); s.setMinHeight(dp(56));
            s.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{primary, muted})); }
        else if (v instanceof Button) { Button b = (Button) v; b.setTextColor(primary); b.setAllCaps(false); b.setTextSize(16); b.setMinHeight(dp(52)); b.setPadding(dp(12), dp(8), dp(12), dp(8));
            // A positive width from earlier LinearLayout params is kept; MATCH_PARENT and
            // WRAP_CONTENT are negative, so they become full width. Margins are always reset to 7
            // dp above and 3 dp below.
            b.setBackground(touch(blue, 12)); ViewGroup.LayoutParams old = b.getLayoutParams(); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0, dp(7), 0, dp(3)); if (old instanceof LinearLayout.LayoutParams && old.width > 0) p.width = old.width; b.setLayoutParams(p); }
        else if (v instanceof TextView) ((TextView) v).setTextColor(muted);
        // Recursion applies the same rules to every descendant, so styling a root container
        // restyles the whole tree.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) style(((ViewGroup) v).getChildAt(i));
    }

    /**
     * Paths use a 24×24 unit grid that onDraw scales to the view's size, so a non-square view
     * stretches the glyph.
     */
    static final class Icon extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final String name; int color;
        Icon(Context c, String n, int color) { super(c); name = n; this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * invalidate makes the new color show on the next draw.
         */
        void color(int value) { color = value; invalidate(); }
        /**
         * Coordinates come in x,y pairs: the first pair starts the path and each later pair adds a
         * straight segment. An even count of at least two values is required.
         */
        void path(Canvas c, float... xy) { Path path = new Path(); path.moveTo(xy[0], xy[1]); for (int i = 2; i < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]); c.drawPath(path, p); }
        void box(Canvas c, float left, float top, float right, float bottom, float radius) { c.drawRoundRect(left, top, right, bottom, radius, radius, p); }
        @Override protected void onDraw(Canvas cv) {
            // The 1.7 stroke width is in grid units, so lines thicken as the view grows; a 24 dp
            // view draws strokes of 1.7 dp.
            super.onDraw(cv); float s = getWidth() / 24f; cv.save(); cv.scale(s, getHeight() / 24f); p.setColor(color); p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.7f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            switch (name) {
                // x and y each take the values 3 and 14, which draws four 7×7 squares in a 2×2
                // grid.
                case "grid": for (int x = 3; x < 18; x += 11) for (int y = 3; y < 18; y += 11) box(cv, x, y, x + 7, y + 7, 1); break;
                case "home": path(cv, 3, 11, 12, 3, 21, 11); path(cv, 5, 10, 5, 21, 10, 21, 10, 15, 14, 15, 14, 21, 19, 21, 19, 10); break;
                case "chat": box(cv, 3, 4, 21, 18, 4); path(cv, 6, 18, 6, 22, 11, 18); path(cv, 7, 9, 17, 9); path(cv, 7, 13, 14, 13); break;
                // y takes the values 5, 12 and 19, which gives three rows, each a dot followed by
                // a line.
                case "list": for (int y = 5; y < 21; y += 7) { cv.drawPoint(4, y, p); path(cv, 9, y, 21, y); } break;
                case "clock": cv.drawCircle(12, 12, 9, p); path(cv, 12, 6, 12, 12, 16, 14); break;
                // Two cubic curves start at the bottom point 12,21 and meet at the top notch 12,6;
                // their control points lie outside the grid and bow each lobe outward.
                case "heart": { Path h = new Path(); h.moveTo(12, 21); h.cubicTo(-7, 9, 6, -3, 12, 6); h.cubicTo(18, -3, 31, 9, 12, 21); cv.drawPath(h, p); break; }
                case "bean": box(cv, 7, 2, 17, 22, 5); path(cv, 10, 8, 10, 15); path(cv, 14, 8, 14, 15); break;
                case "archive": path(cv, 3, 8, 3, 5, 10, 5, 12, 8, 21, 8, 21, 20, 3, 20, 3, 8); break;
                case "bell": path(cv, 5, 17, 7, 14, 7, 9); cv.drawArc(7, 4, 17, 14, 180, 180, false, p); path(cv, 17, 9, 17, 14, 19, 17, 5, 17); cv.drawArc(10, 17, 14, 22, 0, 180, false, p); break;
                case "user": cv.drawCircle(12, 7, 4, p); cv.drawArc(4, 13, 20, 26, 180, 180, false, p); break;
                case "filter": path(cv, 3, 5, 21, 5, 14, 13, 14, 20, 10, 18, 10, 13, 3, 5); break;
                case "mark": path(cv, 6, 21, 6, 4, 18, 4, 18, 21, 12, 17, 6, 21); break;
                case "search": cv.drawCircle(10, 10, 6, p); path(cv, 15, 15, 21, 21); break;
                case "back": path(cv, 14, 5, 7, 12, 14, 19); break;
                case "next": path(cv, 9, 6, 15, 12, 9, 18); break;
                case "plus": path(cv, 12, 5, 12, 19); path(cv, 5, 12, 19, 12); break;
                case "danger": path(cv, 12, 3, 22, 21, 2, 21, 12, 3); path(cv, 12, 9, 12, 14); cv.drawPoint(12, 18, p); break;
                // Unknown names draw bars at x = 3, 7, 11, 15, 19 and 23 with heights 6, 12, 18,
                // 12, 6 and 6, each centered on y = 12.
                default: for (int x = 3; x < 24; x += 4) { int h = x == 11 ? 18 : (x == 7 || x == 15 ? 12 : 6); path(cv, x, 12 - h / 2f, x, 12 + h / 2f); }
            }
            // Restoring the canvas removes the scale, so later drawing on this canvas is
            // unaffected.
            cv.restore();
        }
    }
}
