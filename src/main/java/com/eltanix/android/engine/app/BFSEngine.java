/*
 * Renderer that connects the Android main thread to a native engine running on the GL thread.
 * Input and platform events arrive on the main thread and are queued in m_events under
 * m_inputLock. They are drained in order on the GL thread after each frame's nativeUpdate.
 * Lifecycle calls share m_lifeLock: the first onSurfaceChanged creates the native engine, suspend
 * stops frames, and the next surface change after a suspend resumes instead of resizing. A
 * 250-frame rolling window logs the average frame time and frame rate.
 */
package com.eltanix.android.engine.app;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.BFSEngineConstants;
import com.eltanix.android.engine.opengl.BFSGLEngineView;
import com.eltanix.android.engine.platform.BFSDeviceInfo;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BFSEngine implements GLSurfaceView.Renderer
{
	private BFSGLEngineView m_openGLView;
	private Object m_lifeLock;
	private Object m_inputLock;
	private FrameRateCalculator m_fps;
	private boolean m_created;
	/**
	 * Set by suspend and cleared only in onSurfaceChanged; while it is set, onDrawFrame neither
	 * updates nor drains events.
	 */
	private boolean m_suspended;
	/**
	 * Shared between the main thread, which appends, and the GL thread, which drains and clears,
	 * and every access holds m_inputLock.
	 */
	private ArrayList<Event> m_events;

	/**
	 * Keeps the last 250 frame times in a ring and their sum in m_time, so each frame updates the
	 * average in constant time.
	 */
	private static class FrameRateCalculator
	{
		private final int m_sampleCount;
		private long[] m_samples;
		private int m_sampleIndex;
		private long m_time;
		private long m_frameStart;

		public FrameRateCalculator()
		{
			m_sampleCount = 250;
			m_samples = null;
			m_sampleIndex = 0;
			m_time = 0;
			m_frameStart = 0;

			// init samples
			m_samples = new long[m_sampleCount];
			m_sampleIndex = 0;
		}

		public void onDrawFrame()
		{
			// record this frame time MS; the first frame has no start yet and counts as 0
			long dt = m_frameStart == 0 ? 0 : System.currentTimeMillis() - m_frameStart;
			m_frameStart = System.currentTimeMillis();

			// subtract old sample from running average, add new sample, overwrite old sample
			m_time -= m_samples[m_sampleIndex];
			m_time += dt;
			m_samples[m_sampleIndex] = dt;

			// increment current sample index
			m_sampleIndex++;
			// Logs once per full pass over the ring. With every sample at 20 ms, m_time is 5000,
			// the average is 20 ms and the rate is 1000 / 20 = 50 frames per second. The first
			// pass also includes the 0 recorded for the very first frame.
			if (m_sampleIndex == m_sampleCount)
			{
				m_sampleIndex = 0;

				double frameAverage = m_time / (double)m_sampleCount;
				BFSDebug.i(BFSEngineConstants.LOG_TAG, "Frame Average: " + frameAverage);
				double fps = 1000.0 / frameAverage;
				BFSDebug.i(BFSEngineConstants.LOG_TAG, "Current FPS: " + fps);
			}
		}
	};

	private static class Event
	{
		/**
		 * Tags the subclass so the drain loop can cast without instanceof, and each subclass
		 * constructor sets its own tag.
		 */
		public int m_eventType;

		public Event(final int eventType)
		{
			m_eventType = eventType;
		}
	};

	private static class TouchEvent extends Event
	{
		public int m_touchType;
		public int m_touchID;
		public float m_touchX;
		public float m_touchY;
		public long m_dt;

		public TouchEvent(final int touchType, final int touchID, final float touchX, final float touchY, final long dt)
		{
			super(EventTypeTouch);

			m_touchType = touchType;
			m_touchID = touchID;
			m_touchX = touchX;
			m_touchY = touchY;
			m_dt = dt;
		}
	};

	private static class KeyEvent extends Event
	{
		public int m_keyType;
		public int m_keyCode;
		public long m_dt;

		public KeyEvent(final int keyType, final int keyCode, final long dt)
		{
			super(EventTypeKey);

			m_keyType = keyType;
			m_keyCode = keyCode;
			m_dt = dt;
		}
	};

	private static class PlatformEvent extends Event
	{
		public String m_name;
		public String m_param0;
		public String m_param1;

		public PlatformEvent(final String name, final String param0, final String param1)
		{
			super(EventTypePlatform);

			m_name = name;
			m_param0 = param0;
			m_param1 = param1;
		}
	};

	private static class CallbackEvent extends Event
	{
		public String m_callbackID;
		public String m_param0;
		public String m_param1;

		public CallbackEvent(final String callbackID, final String param0, final String param1)
		{
			super(EventTypeCallback);

			m_callbackID = callbackID;
			m_param0 = param0;
			m_param1 = param1;
		}
	};

	/**
	 * Passed through to the native handlers unchanged as plain ints.
	 */
	public static final int TouchEventTypeDown			= 0;
	public static final int TouchEventTypeMove			= 1;
	public static final int TouchEventTypeUp			= 2;
	public static final int TouchEventTypeCancel		= 3;

	public static final int KeyEventTypeDown			= 0;
	public static final int KeyEventTypeUp				= 1;

	/**
	 * Engine-level key codes, separate from Android's, so callers map keys onto them before
	 * queuing.
	 */
	public static final int KeyEventCodeBack			= 0;
	public static final int KeyEventCodeMenu			= 1;

	private static final int EventTypeTouch				= 0;
	private static final int EventTypeKey				= 1;
	private static final int EventTypePlatform			= 2;
	private static final int EventTypeCallback			= 3;

	/**
	 * default constructor
	 */
	public BFSEngine()
	{
		m_created = false;
		m_lifeLock = new Object();
		m_inputLock = new Object();
		m_fps = new FrameRateCalculator();
		m_events = new ArrayList<>();
	}

	/**
	 * set the opengl view for the engine
	 */
	public void setOpenGLView(final BFSGLEngineView openGLView)
	{
		// remove self from parent, if has parent
		if (m_openGLView != null)
		{
			ViewParent parent = m_openGLView.getParent();
			if (parent instanceof ViewGroup)
				((ViewGroup)parent).removeView(m_openGLView);
		}
		
		// Passing null only detaches the current view, and the engine then holds no view.
		m_openGLView = openGLView;
	}

	// -------------------------------------------------------------------------
	// Called by BFSEngineActivity
	// -------------------------------------------------------------------------
	public void suspend()
	{
		// Holding m_lifeLock keeps nativeSuspend from running in the middle of a frame's
		// nativeUpdate on the GL thread.
		synchronized (m_lifeLock)
		{
			nativeSuspend();

			m_suspended = true;
		}
	}

	/**
	 * Empty because nativeResume is called from onSurfaceChanged once the GL thread sees the
	 * surface again after a suspend.
	 */
	public void resume()
	{
	}

	// -------------------------------------------------------------------------
	// Called from MAIN thread
	// -------------------------------------------------------------------------
	public void onTouchEvent(final int type, final int touchID, final float x, final float y, final long dt)
	{
		synchronized (m_inputLock)
		{
			// Only queues the event; native code sees it on the GL thread after the next frame's
			// nativeUpdate.
			m_events.add(new TouchEvent(type, touchID, x, y, dt));
		}
	}

	public void onKeyEvent(final int type, final int keyCode, final long dt)
	{
		synchronized (m_inputLock)
		{
			m_events.add(new KeyEvent(type, keyCode, dt));
		}
	}

	public void platformEvent(final String name, final String param0, final String param1)
	{
		synchronized (m_inputLock)
		{
			m_events.add(new PlatformEvent(name, param0, param1));
		}
	}

	public void onAsyncCallbackEvent(final String callbackId, final String param0, final String param1)
	{
		synchronized (m_inputLock)
		{
			m_events.add(new CallbackEvent(callbackId, param0, param1));
		}
	}

	// -------------------------------------------------------------------------
	// Called from GL	Thread
	// -------------------------------------------------------------------------
	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config)
	{
		// do nothing
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height)
	{
		// Recorded on every call, including the resume path, which passes no size to native code.
		BFSDeviceInfo.setUsableDisplayWidth(width);
		BFSDeviceInfo.setUsableDisplayHeight(height);

		synchronized (m_lifeLock)
		{
			// The first call creates the native engine at the current size, and later calls either
			// resume after a suspend or report a size change.
			if (m_created == false)
			{
				nativeCreate(width, height);

				m_created = true;
			}
			else
			{
				if (m_suspended == true)
				{
					nativeResume();

					m_suspended = false;
				}
				else
					nativeSurfaceChanged(width, height);
			}
		}
	}

	@Override
	public void onDrawFrame(final GL10 gl)
	{
		synchronized (m_lifeLock)
		{
			// Returning here skips the drain as well, so events queued during a suspend wait and
			// are delivered in one batch on the first frame after resume.
			if (m_suspended == true)
				return;

			if (m_fps != null)
				m_fps.onDrawFrame();

			nativeUpdate();
		}

		// funnel ALL events onto opengl thread
		synchronized (m_inputLock)
		{
			// The lock is held while the native handlers run, so main-thread input calls block
			// until the batch is delivered. Events are handled in arrival order.
			for (Event e : m_events)
			{
				if (e.m_eventType == EventTypeTouch)
				{
					TouchEvent te = (TouchEvent)e;
					nativeOnTouchEvent(te.m_touchType, te.m_touchID, te.m_touchX, te.m_touchY, te.m_dt);
				}
				else if (e.m_eventType == EventTypeKey)
				{
					KeyEvent ke = (KeyEvent)e;
					nativeOnKeyEvent(ke.m_keyType, ke.m_keyCode, ke.m_dt);
				}
				else if (e.m_eventType == EventTypePlatform)
				{
					PlatformEvent pe = (PlatformEvent)e;
					nativeOnPlatformEvent(pe.m_name, pe.m_param0, pe.m_param1);
				}
				else if (e.m_eventType == EventTypeCallback)
				{
					CallbackEvent ce = (CallbackEvent)e;
					nativeOnAsyncCallback(ce.m_callbackID, ce.m_param0, ce.m_param1);
				}
			}

			// Cleared only after the whole batch is delivered, so each event reaches native code
			// once.
			m_events.clear();
		}
	}

	private native static void nativeCreate(int width, int height);
	private native static void nativeSurfaceChanged(int width, int height);
	private native static void nativeResume();
	private native static void nativeSuspend();
	private native static void nativeUpdate();
	private native static void nativeOnTouchEvent(int type, int touchID, float x, float y, long dt);
	private native static void nativeOnKeyEvent(int type, int keyCode, long dt);
	private native static void nativeOnPlatformEvent(String name, String param0, String param1);
	private native static void nativeOnAsyncCallback(String callbackId, String param0, String param1);
}
