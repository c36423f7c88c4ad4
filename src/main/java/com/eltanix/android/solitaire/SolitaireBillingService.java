package com.eltanix.android.solitaire;

import com.eltanix.android.androidiab.BFSBillingService;

/**
 * The game's billing service, declared in the manifest.
 */
public class SolitaireBillingService extends BFSBillingService
{
}
