package com.beldavan.standin;

import com.beldavan.ad.AdInterstitialBase;

/**
 * Stand-in for an ad network's full-screen ad adapter, which the game creates by class name: the
 * ad loads at once, and when shown the player sees it and closes it at once.
 */
public class AdInterstitialStandIn extends AdInterstitialBase
{
	@Override
	protected void loadCustom()
	{
		onLoadSuccess();
	}

	@Override
	protected void showCustom()
	{
		onShowSuccess();
		// The player closes the ad.
		onCloseStart();
		onCloseSuccess();
	}
}
