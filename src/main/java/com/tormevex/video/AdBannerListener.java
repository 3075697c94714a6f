package com.tormevex.video;

/**
 * Ad View Event Listener
 * 
 */
public interface AdBannerListener {

	/**
	 * View when the advertisement, if the rotation of the advertisement, every
	 * rotation will call back to this method once
	 * 
	 * @param adBanner
	 *            AdBanner
	 */
	public void onAdShow(Object adBanner);

	/**
	 *When the view is clicked advertisement
	 */
	public void onAdClick();

	/**
	 * When a advertisement display failed
	 * 
	 * @param message
	 *            Failure prompt information
	 */
	public void onAdError(String message);

	/**
	 * When the close button of the advertisement is clicked
	 */
	public void onAdClose();

}
