package com.eltanix.android.engine.app;

import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.analytics.BFSAnalyticsEvent;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.BFSEngineConstants;
import com.eltanix.android.engine.opengl.BFSGL1EngineView;
import com.eltanix.android.engine.opengl.BFSGL2EngineView;
import com.eltanix.android.engine.opengl.BFSGLEngineView;

/**
 * Base game activity: builds the GL view, maps Back and Menu to engine key events, and runs a
 * periodic GC thread on old OS versions.
 */
public abstract class BFSEngineActivity extends BFSActivity
{
	/** 
	 * Interval between garbage collections (in milliseconds).
	 */
	private static final int GARBAGE_COLLECTION_INTERVAL = 1000;
	
	private BFSGLEngineView	m_openGLView;
	private GCThread		m_gcThread;
	private BFSEngine		m_engine;
	private boolean m_started;
	
	public BFSEngineActivity()
	{
		m_openGLView = null;
		m_gcThread = null;
		m_engine = null;
		m_started = false;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// BFSRuntimeStore holds this as the main activity until onDestroy sets it to null.
		BFSRuntimeStore.setMainActivityInstance(this);
		
		// Only run the GCThread if OS version is LESS than 2.3
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			m_gcThread = new GCThread();

		// The engine was created and stored by the BFSEngineApplication constructor, which runs
		// before any activity.
		m_engine = BFSRuntimeStore.getEngineInstance();
	}
	
	public void onGameReady()
	{
	}
	
	protected void prepareEngine()
	{
		// override me and implement this
		m_started = true;
	}

	@Override
	protected void buildUserInterface() 
	{
		super.buildUserInterface();
		
		// override me and implement this
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		BFSAnalytics.onSessionStart(this);
		
		// Any failure while building or sending the session event is logged and swallowed, so
		// onStart still completes.
		try
		{
			PackageManager pm = getPackageManager();
			String installationSource = pm.getInstallerPackageName(getPackageName());

			BFSAnalyticsEvent event = BFSAnalytics.newEvent("SESSION_START");
			// When no installer is recorded, the literal string "null" is sent.
			event.addParameter("SOURCE", installationSource != null ? installationSource : "null")
				.addParameter("MODEL", Build.MODEL)
				.addParameter("BRAND", Build.BRAND)
				.addParameter("OSVER", Build.VERSION.RELEASE)
				.send();
		}
		catch (Exception e)
		{
			BFSDebug.i(BFSEngineConstants.LOG_TAG, "BFSEngineActivity.onStart()", e);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// m_openGLView is set only by getOpenGLView. Until then, view pause and resume are
		// skipped.
		if (m_openGLView != null)
			m_openGLView.onResume();
		
		if (m_started == true)
			m_engine.resume();
		
		// If the GCThread exists (OS is LESS than 2.3)
		// then either start it or notify it...
		if(m_gcThread != null)
		{
			// A Thread can be started only once, so the first resume starts it and later ones wake
			// it.
			if(m_gcThread.isAlive() == false)
				m_gcThread.start();
			else
				m_gcThread.resumeExecution();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (m_openGLView != null)
			m_openGLView.onPause();
		
		if (m_started == true)
			m_engine.suspend();
		
		// If the GCThread exists (OS is LESS than 2.3)
		// ... it must be paused.
		if(m_gcThread != null)
			m_gcThread.pauseExecution();
	}
	
	@Override
	public void finish() 
	{
		// Detaches the GL view from its parent through the engine before the activity finishes.
		m_engine.setOpenGLView(null);
		super.finish();
	}
	
	@Override	
	protected void onStop() 
	{
		super.onStop();
		
		BFSAnalytics.onSessionEnded(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Ends the GC thread, which returns when its wait is interrupted.
		if(m_gcThread != null)
			m_gcThread.interrupt();

		BFSRuntimeStore.setMainActivityInstance(null);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Back and Menu are always consumed and queued to the engine with the event time. Other
		// keys go through BFSActivity to the addons.
		boolean handled = true;
		
		if (keyCode == KeyEvent.KEYCODE_MENU)
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeDown, BFSEngine.KeyEventCodeMenu, event.getEventTime());
		else if (keyCode == KeyEvent.KEYCODE_BACK)
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeDown, BFSEngine.KeyEventCodeBack, event.getEventTime());
		else
			handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		boolean handled = true;
		
		if (keyCode == KeyEvent.KEYCODE_MENU)
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeUp, BFSEngine.KeyEventCodeMenu, event.getEventTime());
		else if (keyCode == KeyEvent.KEYCODE_BACK)
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeUp, BFSEngine.KeyEventCodeBack, event.getEventTime());
		else
			handled = super.onKeyUp(keyCode, event);
		
		return handled;
	}
	
	protected GLSurfaceView getOpenGLView()
	{
		// set the GL version here
		if (useOpenGLESv2() == true)
		{
			BFSDebug.i(BFSEngineConstants.LOG_TAG, "BFSEngineActivity.onCreate(): Using OpenGLES 2.0");
			m_openGLView = new BFSGL2EngineView(this, false, useDepthBuffer(), m_engine);
		}
		else
		{
			BFSDebug.i(BFSEngineConstants.LOG_TAG, "BFSEngineActivity.onCreate(): Using OpenGLES 1.x");
			m_openGLView = new BFSGL1EngineView(this, false, useDepthBuffer(), m_engine);
		}
		
		return m_openGLView;
	}
	
	/**
	 * indicate to engine if rendering surface should get a depth buffer
	 */
	protected abstract boolean useDepthBuffer();
	
	/**
	 * indicate to engine what version of OpenGL this game will use
	 */
	protected abstract boolean useOpenGLESv2();
	
	
	/**
	 * This should only be assigned if the OS is LESS than 2.3.
	 * This thread will work if the program is run on an OS
	 * older than 2.3
	 */
	private static class GCThread extends Thread
	{
		/**
		 * Gating value. The GCThread will only execute when
		 * this value is true.
		 */
		private volatile boolean m_running = false;
		
		/**
		 * Default constructor.
		 */
		public GCThread()
		{
			// Starts in running state, so once started it collects every interval without a
			// resume.
			m_running = true;
		}
		
		/**
		 * @see Thread#run()
		 */
		@Override
		public void run()
		{
			while(true)
			{
				// While running: one System.gc per 1000 ms wait. While paused: block until
				// notified. A pause is seen only after the current timed wait ends, so one more
				// collection may run. An interrupt (onDestroy) ends the thread.
				if(m_running)
				{
					try
					{
						// Object.wait needs the monitor. resumeExecution notifies on the same
						// object.
						synchronized(this)
						{
							wait(GARBAGE_COLLECTION_INTERVAL);
						}
					}
					catch(Exception e)
					{
						return;
					}
					
					System.gc();
				}
				else
				{
					try
					{
						// Checked under the lock, so a resume between the check above and the
						// wait is not lost.
						synchronized(this)
						{
							if(!m_running)
								wait();
						}
					}
					catch(Exception e)
					{
						return;
					}
				}
			} // the loop ends only by the interrupt
		}
		
		/**
		 * Please call when activity is paused. Will be picked up in the next
		 * ready state.
		 */
		public void pauseExecution()
		{
			m_running = false;
		}
		
		/**
		 * Please call when activity is ready to resume. Will notify the thread.
		 */
		public void resumeExecution()
		{
			// The flag is set before notify, so the woken thread sees running on its next loop
			// pass.
			m_running = true;
			synchronized(this)
			{
				notify();
			}
		}
	}
}
