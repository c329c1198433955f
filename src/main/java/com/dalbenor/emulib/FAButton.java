/*
 * A round floating action button drawn by hand: onDraw paints an anti-aliased filled circle with a
 * drop shadow and a centred bitmap icon, and uses a darker paint while a touch is held. setColor
 * derives the pressed shade from the normal colour, and setIcon and setShadow change the look.
 * Each setter calls invalidate, so the next draw picks up the change. Touch handling only flips
 * the pressed flag and leaves click delivery to View.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FAButton extends View
{
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean     pressed = false;
    private int         bottom,right, left,top;
    private Bitmap      icon;

    public FAButton(Context context)
    {
        this(context, null);
    }

    public FAButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FAButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        fillPaint.setStyle(Paint.Style.FILL);
        // Copying here, before setShadow runs, leaves pressedPaint without the shadow layer, so a
        // held button is drawn flat.
        pressedPaint.set(fillPaint);
        setIcon(context.getResources().getDrawable(R.drawable.ic_games_white_24dp));
        setColor (context.getResources().getColor(R.color.apptheme_primary));
        setShadow(10, 0, 8, Color.argb (100,0,0,0));
        setWillNotDraw(false);
        // Many Android releases do not draw paint shadow layers on shapes under hardware
        // acceleration, so a software layer keeps the shadow visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setShadow (float radius, float dx, float dy, int color) {
        fillPaint.setShadowLayer(radius,dx,dy,color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int w = getWidth();
        int h = getHeight();

        // Only the width sets the radius (width / 2.6), so a 130-pixel-wide view gets a 50-pixel
        // circle centred in it.
        canvas.drawCircle(w/2, h/2, w/2.6f, pressed ? pressedPaint : fillPaint);
        if (icon!=null)
            canvas.drawBitmap(icon, (w- icon.getScaledWidth(canvas))/2, (h- icon.getScaledHeight(canvas))/2, iconPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        switch (e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                pressed = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                break;
        }
        // Returning the View result keeps normal click and long-click handling; pressed is a
        // drawing state only.
        return super.onTouchEvent(e);
    }

    public void setColor (int color) {
        float hsv[] = new float[3];
        Color.colorToHSV(color,hsv);
        // Lowering the HSV value by a fifth gives the pressed shade: a value of 1.0 becomes 0.8,
        // with hue and saturation unchanged.
        hsv[2] *= 0.8f;
        pressedPaint.setColor (Color.HSVToColor(hsv));
        fillPaint.setColor (color);
        invalidate();
    }

    public void setIcon (Drawable d) {
        // A non-null drawable must be a BitmapDrawable or the cast throws ClassCastException; null
        // removes the icon.
        icon = d!=null ? ((BitmapDrawable)d).getBitmap() : null;
        invalidate();
    }

}
