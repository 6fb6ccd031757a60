/*
 * Extends ImageView to paint, after the image itself, either a caption strip along the bottom or a
 * ribbon bitmap with diagonal text in the top right corner. Callers set the overlay type, band
 * type, band text and caption through setters; onDraw reads them and places the overlay inside the
 * image's drawn bounds, found by mapping the drawable's size through the image matrix, so it
 * follows the scaled picture. Only setOverlayVisible calls invalidate; the other setters take
 * effect on the next redraw. Both constructors set the same defaults and then call init, which
 * builds the paints and decodes both ribbon bitmaps once per view. The initial type 0 matches no
 * case, so nothing is overlaid until a type is set.
 */
package com.zenratra.keosklib.cover.details;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Util;

public class ImageViewOverlay extends ImageView{

  private final Paint mOverlayTextPaint;
  private final Paint mOverlayTextBandPaint;
  private final Paint mOverlayTextBackgroundPaint;
  /**
   * Caption read only by TEXT_OVERLAY; set it through setOverlayText before using that type.
   */
  private String mOverlayText;
  /**
   * Scratch bitmap reused on every draw to hold the rotated band text; it is cleared each time
   * before drawing.
   */
  private Bitmap mTextBitmap;

  //bands
  private final Paint mOverlayBandPaint;
  private Bitmap mBuyBand;
  private Bitmap mDownloadBand;
  //text drawn inside the band (mBuyBand/mDownloadBand)
  private String mBandText;

  //define the overlay type
  public static final int NO_OVERLAY = -1;
  public static final int TEXT_OVERLAY = 1;
  public static final int IMAGE_OVERLAY = 2;
  /**
   * Starts at 0, which matches none of the constants, so onDraw draws no overlay.
   */
  private int mOverlayType;
  //use one of 2 images (used when in case of an image overlay, activated mOverlayType = IMAGE_OVERLAY)
  public static final int USE_DOWNLOAD_BAND = 3;
  public static final int USE_BUY_BAND = 4;
  /**
   * Only the two constants above are accepted; any other value makes onDraw throw when the type is
   * IMAGE_OVERLAY.
   */
  private int mBandType;

  private boolean mOverlayVisibility;

  /**
   * Height in dp of the caption strip; also sets where the caption sits vertically.
   */
  private static final int TEXT_OVERLAY_BOTTOM_MARGIN = 30;

  /**
   * Static, so one alpha (150 of 255) applies to the caption background in every instance.
   */
  private static int sAlpha = 150;

  public ImageViewOverlay(Context context){
    super(context);
    mOverlayTextPaint = new Paint();
    mOverlayTextBandPaint = new Paint();
    mOverlayTextBackgroundPaint = new Paint();
    mOverlayBandPaint = new Paint();
    mOverlayType = 0;
    mBandType = USE_BUY_BAND;//use the band for "buy" by default
    mOverlayVisibility = true;
    init();
  }

  public ImageViewOverlay(Context context, AttributeSet attrs){
    super(context, attrs);
    mOverlayTextPaint = new Paint();
    mOverlayTextBandPaint = new Paint();
    mOverlayTextBackgroundPaint = new Paint();
    mOverlayBandPaint = new Paint();
    mOverlayType = 0;
    mBandType = USE_BUY_BAND;//use the band for "buy" by default
    mOverlayVisibility = true;
    init();
  }

  /**
   * Runs after the paints are created in the constructor, since it configures them and calls
   * getContext and getResources.
   */
  private void init(){

    //text overlay
    mOverlayTextPaint.setColor(Color.WHITE);
    mOverlayTextPaint.setAntiAlias(true);
    mOverlayTextPaint.setTextAlign(Paint.Align.CENTER);
    Typeface tf = CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT);
    mOverlayTextPaint.setTypeface(tf);

    // 10sp caption text, converted to pixels.
    int textSize = Util.convertSpToPx(getContext(), 10);
    mOverlayTextPaint.setTextSize(textSize);

    //text inside the ribbon
    mOverlayTextBandPaint.setColor(Color.WHITE);
    mOverlayTextBandPaint.setAntiAlias(true);
    mOverlayTextBandPaint.setTextAlign(Paint.Align.CENTER);
    Typeface tf2 = CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT);
    mOverlayTextBandPaint.setTypeface(tf2);

    // 9sp text for the band, slightly smaller than the caption.
    int textSize2 = Util.convertSpToPx(getContext(), 9);
    mOverlayTextBandPaint.setTextSize(textSize2);

    //band overlay
    mOverlayBandPaint.setAntiAlias(true);
    mOverlayBandPaint.setDither(true);
    mOverlayBandPaint.setFilterBitmap(true);

    mOverlayTextBackgroundPaint.setColor(getContext().getResources().getColor(R.color.background_color_general));
    mOverlayTextBackgroundPaint.setAlpha(sAlpha);
    mOverlayTextBackgroundPaint.setStyle(Paint.Style.FILL);


    mBuyBand = BitmapFactory.decodeResource(getResources(),
            R.drawable.buy_band);
    mDownloadBand = BitmapFactory.decodeResource(getResources(),
            R.drawable.download_band);

    //the band text is drawn on a temporary bitmap of the band's size, then drawn over the band
    mTextBitmap = Bitmap.createBitmap(Util.dpToPx(mBuyBand.getWidth()), Util.dpToPx(mBuyBand.getHeight()), Bitmap.Config.ARGB_8888);

    // An empty band text lets the ribbon draw before setBandText is called.
    mBandText = "";
  }

  public void setOverlayText(String overlayText){
    mOverlayText = overlayText;
  }

  public void setOverlayVisible(boolean visibility){
    mOverlayVisibility = visibility;
    // Forces a redraw so the overlay appears or disappears right away.
    invalidate();
  }

  public void setOverlayType(int type){
    // No invalidate here; the new type shows on the next draw.
    mOverlayType = type;
  }

  public void setBandType(int bandType){
    mBandType = bandType;
  }

  public void setBandText(String bandText){
    mBandText = bandText;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    RectF bitmapRect = new RectF();
    // Without a drawable there are no image bounds to place an overlay on.
    if(canvas == null || getDrawable() == null){
      return;
    }

    if(mOverlayVisibility == false){
      return;
    }

    //right edge from the drawable's width
    bitmapRect.right = getDrawable().getIntrinsicWidth();
    //bottom edge from the drawable's height
    bitmapRect.bottom = getDrawable().getIntrinsicHeight();
    //translate bitmapRect points in case of scaling
    Matrix m = getImageMatrix();
    // Maps the drawable's size into view coordinates; for example, a 200 x 300 image scaled by 0.5
    // with a 10 px vertical offset gives right 100 and bottom 160.
    m.mapRect(bitmapRect);

    final int right = (int)bitmapRect.right;
    final int bottom = (int)bitmapRect.bottom;

    switch (mOverlayType){
      case ImageViewOverlay.TEXT_OVERLAY:
        // Strip runs from x 0 to the image's right edge; with 30dp at density 2 it is 60 px tall,
        // so bottom 160 gives 100 to 160, and the caption baseline at 130 plus descent centres the
        // text horizontally at right/2.
        canvas.drawRect(0, bottom - Util.convertDpToPx(getContext(), TEXT_OVERLAY_BOTTOM_MARGIN), right, bottom, mOverlayTextBackgroundPaint);
        canvas.drawText(mOverlayText,
                right/2,
                bottom - Util.convertDpToPx(getContext(), TEXT_OVERLAY_BOTTOM_MARGIN)/2 + mOverlayTextPaint.descent(),
                mOverlayTextPaint);
        break;
      case ImageViewOverlay.IMAGE_OVERLAY:
        // The same conversion that sizes mTextBitmap, so the text bitmap fills the ribbon
        // rectangle exactly.
        final int widthBuyBand = Util.dpToPx(mBuyBand.getWidth());
        final int heightBuyBand = Util.dpToPx(mBuyBand.getHeight());

        //band placed at the top right corner of the image
        Rect rectangleToDraw = new Rect(
                (getPaddingLeft() * 2 + right - widthBuyBand),//left (padding adjustments)
                (int) (0 + bitmapRect.top),//top
                getPaddingLeft() * 2 + right,//right (padding adjustments
                (int) bitmapRect.top + heightBuyBand);//bottom

        // The ribbon is drawn first so the text bitmap lands on top of it.
        switch (mBandType){
          case USE_DOWNLOAD_BAND:
            canvas.drawBitmap(mDownloadBand, null, rectangleToDraw , mOverlayBandPaint);
            break;
          case USE_BUY_BAND:
            canvas.drawBitmap(mBuyBand, null, rectangleToDraw, mOverlayBandPaint);
            break;
          default:
            throw new RuntimeException(ImageViewOverlay.class.getSimpleName() + " an unknown case was passed to the switch/case");
        }

        //draw the band text rotated by 45 degrees on the temporary bitmap, then draw it over the band
        mTextBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canv = new Canvas(mTextBitmap);
        // Rotates 45 degrees about the bitmap's centre, then shifts 10dp along the rotated
        // vertical, so the centred text runs along the ribbon's diagonal.
        canv.rotate(45, canv.getWidth() / 2, canv.getHeight() / 2);
        canv.translate(0, -Util.dpToPx(10));
        canv.drawText(mBandText, canv.getWidth() / 2, canv.getHeight() / 2, mOverlayTextBandPaint);
        // Stretched into the same rectangle as the ribbon, so text and ribbon line up.
        canvas.drawBitmap(mTextBitmap, null, rectangleToDraw, mOverlayBandPaint);
        break;
      // NO_OVERLAY and unmatched values such as the initial 0 draw nothing.
      case ImageViewOverlay.NO_OVERLAY:
      default:
        // do nothing
    }
  }
}
