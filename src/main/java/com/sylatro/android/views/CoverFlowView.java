/*
 * Tilts and pushes back each Gallery child by its distance from the gallery's centre. It does this
 * on each static-transformation pass, using one shared Camera.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery whose covers turn about their vertical axis and recede the further they are from the
 * centre, up to MAX_ANGLE degrees.
 */
@SuppressWarnings("deprecation")
public class CoverFlowView extends Gallery {
	private static final int MAX_ANGLE = 60;
	private static final float MAX_ZOOM = -120f;

	private final Camera camera = new Camera();

	public CoverFlowView(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCentre = child.getLeft() + child.getWidth() / 2;
		// Before layout a child's width can be 0, so the division uses at least 1.
		int width = Math.max(1, child.getWidth());
		// Here 0 means the child is centred. A child one full width right of centre gives -1,
		// turning it -60 degrees and pushing it 120 back.
		float offset = Math.max(-1f, Math.min(1f, (float) (centre - childCentre) / width));

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.translate(0, 0, Math.abs(offset) * -MAX_ZOOM);
		camera.rotateY(offset * MAX_ANGLE);
		camera.getMatrix(matrix);
		camera.restore();
		// Shifting before and after makes the camera's rotation pivot on the child's own centre.
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
