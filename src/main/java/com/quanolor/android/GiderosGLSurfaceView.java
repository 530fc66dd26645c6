/*
 * Creates an OpenGL ES 2 surface view whose renderer forwards surface creation, size changes and
 * each frame to the GiderosApplication instance. The renderer runs on the GL thread that
 * GLSurfaceView starts. Each callback looks the instance up again and skips the call while it is
 * null.
 */
package com.quanolor.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.quanolor.android.player.GiderosApplication;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view: an OpenGL ES 2 surface whose renderer hands the surface and each frame to
 * the engine.
 */
public class GiderosGLSurfaceView extends GLSurfaceView {

	public GiderosGLSurfaceView(Context context) {
		super(context);
		// Must come before setRenderer, because GLSurfaceView fixes its EGL context choice once a
		// renderer is set and refuses the call afterward.
		setEGLContextClientVersion(2);
		setRenderer(new GiderosRenderer());
	}

	private static class GiderosRenderer implements GLSurfaceView.Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			GiderosApplication app = GiderosApplication.getInstance();
			if (app != null)
				app.onSurfaceCreated();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GiderosApplication app = GiderosApplication.getInstance();
			if (app != null)
				app.onSurfaceChanged(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			GiderosApplication app = GiderosApplication.getInstance();
			if (app != null)
				app.onDrawFrame();
		}
	}
}
