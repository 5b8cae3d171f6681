/*
 * Draws a green outlined rectangle with the 2000 x 2828 aspect ratio, as large as fits inside the
 * view minus a 40 px margin on every side, centred horizontally and aligned to the top margin.
 * Each onDraw pass recomputes the canvas size, the scaled size and the offsets and stores them in
 * fields, which the percentage getters then read.
 */
package be.fennetia.cigna.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ixnobex.mobileapp.R;

public class FocusView extends View {

    private Paint paint = new Paint();
    private int minPadding = 40;
    private Dimension canvasDimension;
    private double paddingLeft;
    private double paddingTop;
    private int scaledHeight;
    private int scaledWidth;

    public FocusView(Context context) {
        super(context);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvasDimension = new Dimension(canvas.getWidth(), canvas.getHeight());

        // Both margins are taken from each axis, so a canvas of 1080 x 1920 leaves 1000 x 1840.
        int availableWidth = canvasDimension.getWidth() - minPadding - minPadding;
        int availableHeight = canvasDimension.getHeight() - minPadding - minPadding;
        Log.e("availableWidth", "" + availableWidth);
        Log.e("availableHeight", "" + availableHeight);

        //the image is 2000 x 2828 px (width x height)
        Dimension scaledDimension = getScaledDimension(new Dimension(2000, 2828), new Dimension(availableWidth, availableHeight));
        scaledWidth = scaledDimension.getWidth();
        scaledHeight = scaledDimension.getHeight();

        Log.e("scaledWidth", "" + scaledWidth);
        Log.e("scaledHeight", "" + scaledHeight);

        // The halving is integer division, done before the result becomes a double.
        paddingLeft = (availableWidth - scaledWidth) / 2 + minPadding;
        paddingTop = minPadding;

        paint.setColor(getResources().getColor(R.color.cigna_green));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);

        // With 1000 x 1840 available, the scaled size is 1000 x 1414, so the rectangle spans 40 to
        // 1040 horizontally and 40 to 1454 vertically.
        canvas.drawRect((float) paddingLeft, (float) paddingTop, scaledWidth + (float) paddingLeft, scaledHeight + (float) paddingTop, paint);

    }

    /**
     * This needs onDraw to have run first, because canvasDimension is only set there. Example: a
     * left offset of 40 on a 1080 px canvas gives about 3.7.
     */
    public double getXPercentage() {
        double xPercentage = (100 / (double) canvasDimension.getWidth()) * paddingLeft;
        Log.e("xPercentage", "" + xPercentage);
        return xPercentage;
    }

    public double getYPercentage() {
        double yPercentage = (100 / (double) canvasDimension.getHeight()) * paddingTop;
        Log.e("yPercentage", "" + yPercentage);
        return yPercentage;
    }

    /**
     * Retrieve a scaled dimension that fits inside the given boundaries
     * without deforming the original aspect ratio.
     * @param src   Original dimension
     * @param bound Boundaries
     * @return Scaled dimension
     */
    private Dimension getScaledDimension(Dimension src, Dimension bound) {

        int o_w = src.getWidth();
        int o_h = src.getHeight();
        int b_w = bound.getWidth();
        int b_h = bound.getHeight();

        int n_w = o_w;
        int n_h = o_h;

        // Example: 2000 x 2828 into 1000 x 1840 first narrows to 1000 wide, making the height 1000
        // * 2828 / 2000 = 1414.
        if (o_w > b_w) {
            n_w = b_w;
            n_h = (n_w * o_h) / o_w;
        }
        // This runs after the width step, so a result that is still too tall is shrunk again to
        // the bound height.
        if (n_h > b_h) {
            n_h = b_h;
            n_w = (n_h * o_w) / o_h;
        }

        return new Dimension(n_w, n_h);
    }

}
