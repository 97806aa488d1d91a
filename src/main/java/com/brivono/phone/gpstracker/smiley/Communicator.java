package com.brivono.phone.gpstracker.smiley;

/**
 * Communicator links the smiley panel (TabsViewPagerFragmentActivity) to the
 * activity that holds it. The activity passes the calls on to
 * SmileyMainFragment.
 */
public interface Communicator {

	/**
	 * A smiley was tapped.
	 * 
	 * @param data index of the smiley in R.array.smiley_names.
	 */
	public void respond(Integer data);

	/**
	 * The panel now shows this page of smileys.
	 */
	public void tabselect(Integer pos);
}
