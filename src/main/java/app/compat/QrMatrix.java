/*
 * Serves two roles chosen by constructor, with the same fields holding different types. One is a
 * row-major byte grid, all -1 at first, into which setSurroundingModules writes the eight bits of
 * one character of content through setModule; the other holds a TextHelper, weight, style and weak
 * TextView reference for applyTypeface.
 */
package app.compat;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public final class QrMatrix {
    public final Object content;
    public final int height;
    public final Object data;
    public final int width;

    public QrMatrix(String text, int width, int height) {
        this.content = text;
        this.width = width;
        this.height = height;
        // -1 marks unset modules; index y + x * width makes x the row.
        this.data = new byte[width * height];
        Arrays.fill((byte[])this.data, (byte)-1);
    }

    public QrMatrix(TextHelper helper, int weight, int style, WeakReference weakReference) {
        this.data = helper;
        this.height = weight;
        this.width = style;
        this.content = weakReference;
    }

    // Wraps negative coordinates around the matrix and stores one bit of the character at len.
    public void setModule(int x, int y, int len, int bit) {
        // A negative row wraps by height and shifts the column by 4 - (height + 4) % 8; e.g.
        // height 10 turns (-1, 5) into (9, 3).
        if (x < 0) {
            x += this.height;
            y += 4 - (this.height + 4) % 8;
        }
        if (y < 0) {
            y += this.width;
            x += 4 - (this.width + 4) % 8;
        }
        char content = ((String)this.content).charAt(len);
        // The mask is 1 << (8 - bit), so bit 1 tests 128 and bit 8 tests 1.
        boolean nextBit = ((content & (1 << 8 - bit)) != 0 ? 1 : 0) != 0;
        ((byte[])this.data)[y + x * this.width] = (byte)(nextBit ? 1 : 0);
    }

    public void applyTypeface(Typeface typeface) {
        // From API 28, a weight other than -1 builds a typeface with that weight, italic when
        // style bit 2 is set.
        if (Build.VERSION.SDK_INT >= 28) {
            int height = this.height;
            if (height != -1) {
                typeface = Typeface.create(typeface, height, (this.width & 2) != 0);
            }
        }
        TextHelper helper = (TextHelper)this.data;
        WeakReference weakReference = (WeakReference)this.content;
        if (helper.asyncFontPending) {
            helper.fontTypeface = typeface;
            TextView textView = (TextView)weakReference.get();
            if (textView != null) {
                // An attached view gets the typeface through a posted TypefaceApplier; a detached
                // one gets it at once.
                if (textView.isAttachedToWindow()) {
                    int style = helper.style;
                    textView.post(new TypefaceApplier(textView, style, 0, typeface));
                } else {
                    textView.setTypeface(typeface, helper.style);
                }
            }
        }
    }

    public void notifyOnMainThread() { 
    	new Handler(Looper.getMainLooper()).post(new com.facebook.appevents.b_2(this)); 
    }

    // Places the eight bits of one codeword in the modules ending at (row, column).
    public void setSurroundingModules(int row, int column, int index) {
        // Bits 1 and 2 go two rows up, 3 to 5 one row up, and 6 to 8 on the row itself.
        setModule(row - 2, column - 2, index, 1);
        int prevColumn = column - 1;
        setModule(row - 2, prevColumn, index, 2);
        int prevRow = row - 1;
        setModule(prevRow, column - 2, index, 3);
        setModule(prevRow, prevColumn, index, 4);
        setModule(prevRow, column, index, 5);
        setModule(row, column - 2, index, 6);
        setModule(row, prevColumn, index, 7);
        setModule(row, column, index, 8);
    }
}
