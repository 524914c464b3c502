package com.daldatec.Util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image used as a button that writes a short word over its picture (the layout's android:text,
 * in its android:textColor, white if none), so that a button with no word of its own can be read.
 * It is still an ImageView to the code, and the word shows, hides and takes touches with it.
 */
public class ImagemComTexto extends AppCompatImageView {

    // Sorted by id, as obtainStyledAttributes asks.
    private static final int[] ATRIBUTOS = {android.R.attr.textColor, android.R.attr.text};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float tamanho;
    private CharSequence texto;

    public ImagemComTexto(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATRIBUTOS);
        paint.setColor(a.getColor(0, Color.WHITE));
        texto = a.getText(1);
        a.recycle();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        tamanho = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
    }

    /** For a button whose picture the code changes. */
    public void setTexto(CharSequence texto) {
        this.texto = texto;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (texto == null) return;
        String s = texto.toString();
        int largura = getWidth() - getPaddingLeft() - getPaddingRight();
        int altura = getHeight() - getPaddingTop() - getPaddingBottom();
        // As large as fits in seven tenths of the button's width (an oval narrows above and below its
        // middle), up to 16sp.
        paint.setTextSize(tamanho);
        float medida = paint.measureText(s);
        if (medida > largura * 0.7f) paint.setTextSize(tamanho * largura * 0.7f / medida);
        float y = getPaddingTop() + altura / 2f - (paint.ascent() + paint.descent()) / 2;
        canvas.drawText(s, getPaddingLeft() + largura / 2f, y, paint);
    }
}
