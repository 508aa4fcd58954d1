/*
 * An ImageView that runs each drawable set on it through optional bitmap effects before display.
 * The order is aspect-ratio crop, blur, rounding and reflection, then a gray filter and alpha on
 * the resulting drawable. The setters only store flags; setImageGray, setImageRounded and
 * setImageBlured pass the current drawable back through setImageDrawable to apply them. The static
 * helpers work on any Bitmap, and setImageColor builds solid or gradient bitmaps that go through
 * the same path.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ImageView extends android.widget.ImageView {
	private static final int SCALE_NONE_CROP = 0;
	private static final int SCALE_TOP_CROP = 1;
	private static final int SCALE_BOTTOM_CROP = 2;
	
	private boolean isGray = false;
	private boolean isBlured = false;
	private boolean isRounded = false;
	private boolean isReflectionMode = false;
	
	private int alpha = 255;
	private int blurLevel = 50;
	private int scaleCrop = SCALE_NONE_CROP;
	private int cropWidth = 0;
	private int cropHeight = 0;
	
	public ImageView(Context context) {
		super(context);
	}
	
	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// If the super constructor has already passed the XML drawable through the override, the
		// fields were still at their defaults then (alpha 0), so this second pass applies the
		// initialised values.
		setImageDrawable(getDrawable());
	}
	
	public ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setImageDrawable(getDrawable());
	}
	
	public void setScaleNoneCrop() {
		scaleCrop = SCALE_NONE_CROP;
	}

	public void setScaleTopCrop(int width, int height) {
		scaleCrop = SCALE_TOP_CROP;
		
		cropWidth = width;
		cropHeight = height;
	}
	
	public void setScaleBottomCrop(int width, int height) {
		scaleCrop = SCALE_BOTTOM_CROP;
		
		cropWidth = width;
		cropHeight = height;
	}
	
	public void setReflectionMode(boolean isReflectionMode) {
		this.isReflectionMode = isReflectionMode;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		if (drawable != null) {
			// The drawable must be a BitmapDrawable, or the cast throws ClassCastException.
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null) {
				bitmap = scaleCrop(scaleCrop, bitmap, cropWidth, cropHeight);
				
				if (isBlured) {
					bitmap = blured(bitmap, blurLevel);
				}
				
				if (isRounded) {
					bitmap = rounded(bitmap);
				}
				
				if(isReflectionMode){
					bitmap= getReflectionBitmap(bitmap);
					}
				
				// Wrapped without Resources, so the density the bitmap is drawn at may differ from
				// the original drawable's.
				drawable = new BitmapDrawable(bitmap);
			}

			// Gray and alpha are applied even when the drawable held no bitmap.
			if (isGray) {
				ColorMatrix cMatrix = new ColorMatrix();
				cMatrix.setSaturation(0);
				ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cMatrix);
				drawable.setColorFilter(colorFilter);
			}

			drawable.setAlpha(alpha);
		}
		
		super.setImageDrawable(drawable);
	}
	
	public void setImageColor(String startColor, int width, int height) {
		setImageColor(Color.parseColor(startColor), width, height);
	}

	public void setImageColor(int startColor, int width, int height) {
		setImageBitmap(getColorBitmap(startColor, width, height));
	}
	
	public void setImageColor(String startColor, String endColor, int width, int height) {
		setImageColor(Color.parseColor(startColor), Color.parseColor(endColor), width, height);
	}

	public void setImageColor(int startColor, int endColor, int width, int height) {
		setImageBitmap(getGradualColorBitmap(startColor, endColor, width, height));
	}
	
	@Override
	public void setImageAlpha(int alpha) {
		// Only stores the value; it takes effect on the next setImageDrawable call.
		this.alpha = alpha;
	}
	
	public void setImageGray() {
		// Each effect is switched on once; a second call, or a new level passed to setImageBlured,
		// does nothing.
		if (!isGray) {
			isGray = true;
			
			setImageDrawable(getDrawable());
		}
	}
	
	public void setImageRounded() {
		if (!isRounded) {
			isRounded = true;
			
			setImageDrawable(getDrawable());
		}
	}
	
	public void setImageBlured(int level) {
		if (!isBlured) {
			isBlured = true;
			
			blurLevel = level;
			
			setImageDrawable(getDrawable());
		}
	}
	
	public static Bitmap scaleCrop(int type, Bitmap bitmap, int w, int h) {
		if (type != SCALE_NONE_CROP) {
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			int width = bw;
			int height = bh;
			int x = 0;
			int y = 0;
			
			// When the bitmap is wider than the target ratio, the width is cut to the ratio and
			// centred. For example, 400x300 with w=h=100 gives width 300 and x=50. Otherwise the
			// height is cut, and top or bottom crop decides y.
			if ((float)height / width < (float)h / w) {
				width = (int)((float)w / (float)h * (float)height);
				x = (bw - width) / 2;
			} else {
				height = (int)((float)h / (float)w * (float)width);
				
				switch (type) {
				case SCALE_TOP_CROP:
					y = 0;
					break;
				case SCALE_BOTTOM_CROP:
					// Example: 300x600 with w=h=100 gives height 300, so the bottom crop starts at
					// y=300.
					y = bh - height;
					break;
				}
			}
			
			bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
		}	
		
		return bitmap;
	}
	
	public static Bitmap rounded(Bitmap bitmap) {
		if(bitmap!=null)
		{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(output);
 
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		// The corner radius is half the width, so a square bitmap becomes a circle.
		float roundPx = bitmap.getWidth() / 2;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
		}
		else
		return bitmap;
		
	}

	// Separable Gaussian blur (horizontal then vertical pass) on a half-size copy
	public static Bitmap blured(Bitmap bmp, int blurLevel) {

		int scale = 2;
		// Works on a half-size copy to cut cost, so radius counts half-size pixels.
		bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / scale,
				bmp.getHeight() / scale, true);

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int radius = blurLevel;

		int[] pix = new int[w * h];
		bmp.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];

		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

		int size = radius * 2 + 1;
		// sigma is radius/2; with the default level of 50 this gives sigma 25 and a 101-tap
		// kernel.
		float sigma = (float) radius / scale;
		float twoSigmaSquare = 2 * sigma * sigma;
		float denominator = (float) Math.sqrt(twoSigmaSquare * Math.PI);
		float total = 0.0F;

		float[] param = new float[size];
		for (int i = -radius; i <= radius; i++) {
			float dif = (float) i * (float) i;
			int k = i + radius;
			param[k] = ((1 / denominator) * (float) Math.exp(-dif / twoSigmaSquare));
			total += param[k];
		}

		// Scales the weights so they sum to 1.
		for (int i = 0; i < param.length; i++) {
			param[i] /= total;
		}
		
		float newB;
		float newG;
		float newR;
		
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				newB = newG = newR = 0.0F;

				// Near the edges the window is clipped to the row, and dividing by wsum
				// renormalises over the taps actually used.
				int start2 = x < radius ? -x : -radius;
				int end2 = w <= x + radius ? w - x - 1 : radius;
				float wsum = 0.0F;

				for (int m = start2; m <= end2; m++) {
					int k = m + radius;
					int rgbp = pix[y * w + x + m];

					wsum += param[k];
					newR += param[k] * (float) Color.red(rgbp);
					newG += param[k] * (float) Color.green(rgbp);
					newB += param[k] * (float) Color.blue(rgbp);
				}

				// Alpha is forced to 255, and the RGB_565 output holds no alpha anyway.
				tmp[y * w + x] = Color.argb(255, (int) (newR / wsum), (int) (newG / wsum), (int) (newB / wsum));
			}
		}
		
		// The vertical pass reads the horizontal result from tmp and writes back into pix.
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				newB = newG = newR = 0.0F;

				int start2 = y < radius ? -y : -radius;
				int end2 = h <= y + radius ? h - y - 1 : radius;
				float wsum = 0.0F;

				for (int m = start2; m <= end2; m++) {
					int k = m + radius;
					int rgbp = tmp[(y + m) * w + x];

					wsum += param[k];
					newR += param[k] * (float) Color.red(rgbp);
					newG += param[k] * (float) Color.green(rgbp);
					newB += param[k] * (float) Color.blue(rgbp);
				}

				pix[y * w + x] = Color.argb(255, (int) (newR / wsum), (int) (newG / wsum), (int) (newB / wsum));
			}
		}
		
		output.setPixels(pix, 0, w, 0, 0, w, h);
				
		// Integer halving drops a pixel on odd sizes: a width of 101 becomes 50, then 100.
		output = Bitmap.createScaledBitmap(output, output.getWidth() * scale,
				output.getHeight() * scale, true);

		System.gc();

		return output;
	}
	
	public static Bitmap getColorBitmap(int startColor, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint();
	    paint.setColor(startColor);
		canvas.drawRect(0, 0, width, height, paint);

		return bitmap;
	}
	
	public static Bitmap getGradualColorBitmap(int startColor, int endColor, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint();
		// The gradient runs diagonally from the top-left to the bottom-right corner, and SRC mode
		// replaces the bitmap's pixels.
		final Shader shader = new LinearGradient(0, 0, width, height, startColor, endColor, Shader.TileMode.MIRROR);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		canvas.drawRect(0, 0, width, height, paint);
		
		return bitmap;
	}
	
	public static Bitmap getReflectionBitmap(Bitmap originalImage) {
		
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		// The reflection is the bottom quarter of the image: a height of 200 gives 50 rows and a
		// 250-row output.
		int reflectionHeight = height / 4;
		Matrix matrix = new Matrix();
		// The negative y scale flips the cut strip upside down.
		matrix.preScale(1, -1);

		Bitmap reflection = Bitmap.createBitmap(originalImage, 0, height - reflectionHeight, width, reflectionHeight, matrix, false);
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height, null);

		Paint paint = new Paint();
		// DST_IN keeps the reflection's pixels scaled by the gradient's alpha, fading from half
		// opacity at its top edge to clear at the bottom.
		LinearGradient shader = new LinearGradient(0, height, 0, bitmapWithReflection.getHeight(), 0x80ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight(), paint);
		
		return bitmapWithReflection;
	}
}
