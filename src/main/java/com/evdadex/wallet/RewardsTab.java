/*
 * Switches the wallet section among its three tabs: applyTo records the tab's index in the
 * fragment, asks it to show that content, and marks only the matching button of the three
 * selected. defaultTab returns REWARDS for callers that need a starting tab.
 */
package com.evdadex.wallet;

/**
 * Each constant writes its own fixed index into subsection (REWARDS 0, CHALLENGES 1, SAVINGS
 * 2), so reordering the constants does not change the stored index.
 */
public enum RewardsTab
{
	REWARDS
	{
		@Override
		public void applyTo(MyWalletSectionFragment myWalletSectionFragment)
		{
			myWalletSectionFragment.subsection = 0;
			myWalletSectionFragment.showRewards();
			myWalletSectionFragment.savingsButton.setSelected(false);
			myWalletSectionFragment.rewardsButton.setSelected(true);
			myWalletSectionFragment.challengesButton.setSelected(false);
		}
	}, CHALLENGES
	{
		@Override
		public void applyTo(MyWalletSectionFragment myWalletSectionFragment)
		{
			myWalletSectionFragment.subsection = 1;
			myWalletSectionFragment.showChallenges();
			myWalletSectionFragment.savingsButton.setSelected(false);
			myWalletSectionFragment.rewardsButton.setSelected(false);
			myWalletSectionFragment.challengesButton.setSelected(true);
		}
	}, SAVINGS
	{
		@Override
		public void applyTo(MyWalletSectionFragment myWalletSectionFragment)
		{
			myWalletSectionFragment.subsection = 2;
			myWalletSectionFragment.showSavings();
			myWalletSectionFragment.savingsButton.setSelected(true);
			myWalletSectionFragment.rewardsButton.setSelected(false);
			myWalletSectionFragment.challengesButton.setSelected(false);
		}
	};

	public static RewardsTab defaultTab()
	{
		return REWARDS;
	}

	/**
	 * Each constant sets subsection, calls its show method and updates all three buttons, so the
	 * fragment's buttons must exist before this is called.
	 */
	public abstract void applyTo(MyWalletSectionFragment fragment);

}
