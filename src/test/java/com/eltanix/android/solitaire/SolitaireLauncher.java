/*
 * Runs as one Robolectric test so the game can be driven from a script: after launch, perform does
 * each script line, the main looper is idled ten times with 50 ms sleeps between them, and report
 * prints what followed. report also draws a frame, so the events it lists are handed to the engine
 * before the next line runs. A line that names no host action is matched by reflection to a public
 * static BridgeDelegate method, with text turned into String or UTF-32LE bytes by the parameter
 * types.
 */
package com.eltanix.android.solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.eltanix.android.util.BFSStringUtilities;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game under Robolectric, as the README says, and makes the engine calls listed in the
 * file named by the system property "calls", one a line: a BridgeDelegate method and its
 * arguments (the last argument takes the rest of the line; text for a byte[] is sent UTF-32LE),
 * or a host action: back, menu, touch X Y, pause, resume. After each line it prints the value
 * returned, what reached the engine, the dialogs shown and the activities started.
 */
@RunWith(RobolectricTestRunner.class)
public class SolitaireLauncher
{
	private Host m_host;
	/**
	 * Index in Robolectric's list of shown dialogs of the first one not yet printed; it carries
	 * over between lines so each dialog is printed once.
	 */
	private int m_dialogsSeen = 0;

	@Test
	public void run() throws Exception
	{
		// Straight to the process's output, where the engine stand-in prints, so the two keep
		// their order.
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		// Robolectric then writes every Log call to this same stream, between the "==" lines.
		ShadowLog.stream = System.out;
		m_host = new Host(true);
		m_host.launch();
		System.out.println("== started: GL view " + (m_host.glView() != null ? "shown" : "missing"));
		// With a null result only the startup events, dialogs and activities are printed.
		report(null);

		String calls = System.getProperty("calls");
		// Without the "calls" property the list is empty: the game just starts, reports once and
		// closes.
		List<String> lines = calls != null ? Files.readAllLines(Paths.get(calls)) : List.of();
		for (String line : lines)
		{
			// Only lines whose first character is # count as comments; the check is made before
			// trimming.
			if (line.isBlank() || line.startsWith("#"))
				continue;
			System.out.println("== " + line);
			Object result = perform(line.trim());
			// About half a second of real time, idling between sleeps, so work posted during that
			// time is run before the report.
			for (int i = 0; i < 10; i++)
			{
				Thread.sleep(50);
				m_host.idle();
			}
			report(result);
		}
		m_host.close();
	}

	private Object perform(String line) throws Exception
	{
		// Split on single spaces: "touch 120 340" gives x "120" and y "340"; a touch without both
		// numbers throws.
		String[] words = line.split(" ");
		switch (words[0])
		{
		case "back":
		case "menu":
			int key = words[0].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU;
			// Both down and up are sent; StartTest shows back finishes the activity only on key
			// up.
			m_host.activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			m_host.activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
			return null;
		case "touch":
			GLSurfaceView view = m_host.glView();
			long time = SystemClock.uptimeMillis();
			// A tap: down and up at the same point, 50 ms apart, with one time base for both.
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0));
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0));
			return null;
		case "pause":
			m_host.pause();
			return null;
		case "resume":
			m_host.resume();
			return null;
		default:
			// Anything else goes to call with the whole trimmed line.
			return call(line);
		}
	}

	private static Object call(String line) throws Exception
	{
		// Methods are matched by name only; among overloads, whichever public one
		// getDeclaredMethods gives first is used.
		String name = line.split(" ", 2)[0];
		for (Method method : BridgeDelegate.class.getDeclaredMethods())
		{
			if (!method.getName().equals(name) || !Modifier.isPublic(method.getModifiers()))
				continue;

			Class<?>[] types = method.getParameterTypes();
			// Everything after the name and one space; a bare name gives "".
			String rest = line.length() > name.length() ? line.substring(name.length() + 1) : "";
			// The split limit keeps spaces in the last argument, and copyOf pads with nulls: for a
			// two-argument method, "Hi there all" gives "Hi" and "there all", and "Hi" alone gives
			// "Hi" and null.
			String[] words = types.length > 0 ? Arrays.copyOf(rest.split(" ", types.length), types.length) : new String[0];
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++)
			{
				String word = words[i] != null ? words[i] : "";
				// Missing words become "". byte[] parameters get UTF-32LE bytes, every other
				// parameter a String, so a method taking another type fails in invoke.
				args[i] = types[i] == byte[].class ? BFSStringUtilities.getUTF32LEBytes(word) : word;
			}
			// Invoked with no target, so only static methods can be called this way.
			return method.invoke(null, args);
		}
		throw new IllegalArgumentException("No such engine call: " + name);
	}

	private void report(Object result) throws Exception
	{
		if (result != null)
			System.out.println("returned: " + (result instanceof byte[] ? "\"" + BFSStringUtilities.stringFromUTF32LEBytes((byte[])result) + "\"" : result));

		for (String event : m_host.queued())
			System.out.println("to engine: " + event);
		// The events are listed before this frame hands them to the engine.
		m_host.frame();

		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; m_dialogsSeen < dialogs.size(); m_dialogsSeen++)
		{
			AlertDialog dialog = (AlertDialog)dialogs.get(m_dialogsSeen);
			// A dialog shown twice in a row is listed once. Every entry is cast to AlertDialog.
			if (m_dialogsSeen > 0 && dialog == dialogs.get(m_dialogsSeen - 1))
				continue;
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
		}

		// Each call takes one intent off the queue, so the loop empties it and none is printed
		// twice.
		for (Intent intent; (intent = shadowOf(m_host.activity).getNextStartedActivity()) != null; )
			System.out.println("activity started: " + describe(intent));

		if (m_host.activity.isFinishing())
			System.out.println("activity finishing");
	}

	private static String describe(Intent intent)
	{
		StringBuilder text = new StringBuilder("action=" + intent.getAction() + " data=" + intent.getData());
		if (intent.getComponent() != null)
			text.append(" component=").append(intent.getComponent().getShortClassName());
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			for (String key : extras.keySet())
			{
				Object value = extras.get(key);
				// An Intent extra, such as a chooser's EXTRA_INTENT, is described the same way
				// inside brackets.
				text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent)value) + "]" : value);
			}
		}
		return text.toString();
	}
}
