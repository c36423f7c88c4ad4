/*
 * Builds an ACTION_SEND intent from an Email and starts it through a chooser on the owning
 * activity; the lifecycle callbacks do nothing.
 */
package com.eltanix.android.email;

import android.app.Activity;
import android.content.Intent;

import com.eltanix.android.engine.app.BFSActivityAddon;

/**
 * Sends email through the mail application the user picks.
 */
public class BFSEmailActivityAddon extends BFSActivityAddon
{
	public static final String NAME = "BFSEmailApplicationAddon";

	/**
	 * An email with a subject and a plain text body.
	 */
	public static class Email
	{
		/**
		 * Both fields start empty, so an unset subject or body is sent as an empty string.
		 */
		private String m_subject = "";
		private String m_plainTextBody = "";

		public void setSubject(String subject)
		{
			m_subject = subject;
		}

		public void setPlainTextBody(String body)
		{
			m_plainTextBody = body;
		}
	}

	public BFSEmailActivityAddon(Activity activity)
	{
		super(activity);
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public AddonType getType()
	{
		return AddonType.Other;
	}

	@Override
	public void onCreate() {}
	@Override
	public void onStart() {}
	@Override
	public void onStop() {}
	@Override
	public void onPause() {}
	@Override
	public void onResume() {}
	@Override
	public void onDestroy() {}

	public void sendEmail(Email email)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The MIME type decides which apps the chooser offers.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, email.m_subject);
		intent.putExtra(Intent.EXTRA_TEXT, email.m_plainTextBody);

		// The chooser lists every app that accepts text/plain sends, not only mail apps.
		m_activity.startActivity(Intent.createChooser(intent, "Send email"));
	}
}
