/*
 * The constructor configures EGL and makes the engine both the renderer and the owner of this
 * view. onTouchEvent then maps each Android touch action to one engine touch type and reports the
 * affected pointers.
 */
package com.eltanix.android.engine.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.eltanix.android.engine.app.BFSEngine;

/**
 * The engine's GL surface: the engine renders into it, and each pointer of a touch is handed to
 * the engine with the event time.
 */
public abstract class BFSGLEngineView extends GLSurfaceView
{
	private BFSEngine m_engine;

	public BFSGLEngineView(Context context, boolean translucent, boolean depthBuffer, BFSEngine engine)
	{
		super(context);

		m_engine = engine;

		// The version and config must be set before setRenderer, as GLSurfaceView requires.
		setEGLContextClientVersion(getGLESVersion());
		// 8-bit RGB, 8-bit alpha only when translucent, 16-bit depth when requested, and no
		// stencil.
		setEGLConfigChooser(8, 8, 8, translucent ? 8 : 0, depthBuffer ? 16 : 0, 0);
		if (translucent)
			getHolder().setFormat(PixelFormat.TRANSLUCENT);

		setRenderer(engine);
		engine.setOpenGLView(this);
	}

	/**
	 * The OpenGL ES version of the context, chosen before the renderer is set.
	 */
	protected abstract int getGLESVersion();

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int type;
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			type = BFSEngine.TouchEventTypeDown;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			type = BFSEngine.TouchEventTypeUp;
			break;
		case MotionEvent.ACTION_CANCEL:
			type = BFSEngine.TouchEventTypeCancel;
			break;
		default:
			// ACTION_MOVE and any other action fall through to moves.
			type = BFSEngine.TouchEventTypeMove;
			break;
		}

		// A pointer going down or up is the only one that changes; every other action concerns
		// all pointers.
		boolean onePointer = type == BFSEngine.TouchEventTypeDown || type == BFSEngine.TouchEventTypeUp;
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			// For example, a second finger going down gives ACTION_POINTER_DOWN with action index
			// 1, so only pointer 1 is reported, while a move reports every pointer.
			if (!onePointer || i == event.getActionIndex())
				m_engine.onTouchEvent(type, event.getPointerId(i), event.getX(i), event.getY(i), event.getEventTime());
		}

		// Always consumed, so the view keeps receiving the rest of the gesture.
		return true;
	}
}
