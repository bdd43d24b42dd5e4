/*
 * Draws its text by hand, line by line from the view's Layout, and stretches each line except the
 * last to the full view width by adding equal extra spacing after every character. onDraw sets
 * viewWidth and baselineY, asks shouldJustify which lines to stretch, and passes those lines to
 * drawJustifiedLine, which reads both fields. drawJustifiedLine therefore only works when called
 * from onDraw.
 */
package com.obvelio.vToggle;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class JustifyTextView extends AppCompatTextView {

    private int viewWidth;
    private int baselineY;

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A two-space indent is drawn as one unit at the left edge and removed from the line. The rest
     * is drawn one character at a time, each followed by its own width plus the shared extra gap.
     */
    private void drawJustifiedLine(Canvas canvas, int start, String line, float naturalWidth) {
        float x = 0;
        if (hasLeadingIndent(start, line)) {
            canvas.drawText("  " ,x,baselineY, getPaint());
            x+=Layout.getDesiredWidth("  ",getPaint());
            line = line.substring(2);
        }
        float charCount = line.length();
        float spareSpace = viewWidth - naturalWidth;
        // Spare width is shared out between the characters. For example, a width of 300 with 260
        // used over 20 characters gives 40 / (20 - 1), about 2.1 extra pixels per gap.
        float spaceWidth = spareSpace / (charCount - 1f);

        for (int i = 0; i < line.length(); i++) {
            String str = String.valueOf(line.charAt(i));
            float cw = Layout.getDesiredWidth(str, getPaint());
            canvas.drawText(str, x,  baselineY, getPaint());
            x+=cw + spaceWidth;
        }
    }

    private boolean hasLeadingIndent(int start, String line) {
        return (line.length() > 3 && line.charAt(0) == ' ' && line.charAt(1) == ' ');
    }

    private boolean shouldJustify(String line, int i) {
        Layout layout = this.getLayout();
        return line.length() != 0 &&
                layout.getLineCount() != 1 &&
                i != layout.getLineCount() - 1 &&
                line.charAt(line.length() - 1) != '\n';
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        viewWidth = getMeasuredWidth();

        String text = getText().toString();
        // The first baseline sits one text size below the top edge, and each later line moves down
        // by the line height; padding is not added.
        baselineY = 0;
        baselineY +=getTextSize();
        Layout layout = this.getLayout();

        for (int i = 0; i < layout.getLineCount(); i++) {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            String line = text.substring(lineStart, lineEnd);

            float naturalWidth = Layout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
            if (shouldJustify(line, i)) {
                drawJustifiedLine(canvas, lineStart, line, naturalWidth);
            } else {
                // Lines that are not stretched are drawn as a whole at x = 0.
                canvas.drawText(line,0,baselineY,paint);
            }
            baselineY +=  getLineHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
