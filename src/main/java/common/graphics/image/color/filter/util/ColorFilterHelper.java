package common.graphics.image.color.filter.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds one colour matrix filter from four adjustments. Hue is in degrees (-180 to 180);
 * saturation, brightness and contrast run from -100 to 100. 0 leaves a value unchanged, so all
 * four at 0 give the identity matrix. Values outside the ranges are clamped.
 */
public final class ColorFilterHelper {

	private ColorFilterHelper() {
	}

	/**
	 * The steps run in the order hue, saturation, contrast, brightness, since each postConcat
	 * applies after the ones before it. So the brightness offset is added after the contrast scale
	 * and is not scaled by it.
	 */
	public static ColorFilter adjustColor(float hue, float saturation, float brightness, float contrast) {
		ColorMatrix matrix = new ColorMatrix();

		// hue rotation around the luminance axis (feColorMatrix "hueRotate" of the W3C Filter
		// Effects spec), with the luminance weights ColorMatrix.setSaturation also uses
		double angle = Math.toRadians(clamp(hue, 180.0F));
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float r = 0.213F, g = 0.715F, b = 0.072F;
		matrix.postConcat(new ColorMatrix(new float[] {
				r + cos * (1 - r) - sin * r, g - cos * g - sin * g, b - cos * b + sin * (1 - b), 0, 0,
				r - cos * r + sin * 0.143F, g + cos * (1 - g) + sin * 0.140F, b - cos * b - sin * 0.283F, 0, 0,
				r - cos * r - sin * (1 - r), g - cos * g + sin * g, b + cos * (1 - b) + sin * b, 0, 0,
				0, 0, 0, 1, 0 }));

		// -100 is grey, 100 doubles the saturation
		ColorMatrix saturate = new ColorMatrix();
		saturate.setSaturation(1.0F + clamp(saturation, 100.0F) / 100.0F);
		matrix.postConcat(saturate);

		// contrast scales around the middle grey: -100 gives flat grey, 100 doubles the spread
		float scale = 1.0F + clamp(contrast, 100.0F) / 100.0F;
		// The shift keeps 128 fixed. For example, scale 1.5 gives shift -64, and 128 * 1.5 - 64 =
		// 128.
		float shift = 128.0F * (1.0F - scale);
		matrix.postConcat(new ColorMatrix(new float[] {
				scale, 0, 0, 0, shift,
				0, scale, 0, 0, shift,
				0, 0, scale, 0, shift,
				0, 0, 0, 1, 0 }));

		// brightness adds up to a full channel (255) of light or dark
		float offset = clamp(brightness, 100.0F) * 255.0F / 100.0F;
		matrix.postConcat(new ColorMatrix(new float[] {
				1, 0, 0, 0, offset,
				0, 1, 0, 0, offset,
				0, 0, 1, 0, offset,
				0, 0, 0, 1, 0 }));

		return new ColorMatrixColorFilter(matrix);
	}

	private static float clamp(float value, float limit) {
		return Math.max(-limit, Math.min(limit, value));
	}
}
