/*
 * Sets the context version to 1 for BFSGLEngineView, whose constructor reads getGLESVersion before
 * setting the renderer; all touch and render handling is inherited.
 */
package com.eltanix.android.engine.opengl;

import android.content.Context;

import com.eltanix.android.engine.app.BFSEngine;

/**
 * The engine's surface with an OpenGL ES 1.x context.
 */
public class BFSGL1EngineView extends BFSGLEngineView
{
	public BFSGL1EngineView(Context context, boolean translucent, boolean depthBuffer, BFSEngine engine)
	{
		super(context, translucent, depthBuffer, engine);
	}

	@Override
	protected int getGLESVersion()
	{
		return 1;
	}
}
