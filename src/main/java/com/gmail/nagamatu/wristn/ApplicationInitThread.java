/*
 * Background thread that clears the application's cached icon images and ignores any exception the
 * removal throws.
 */
package com.gmail.nagamatu.wristn;

class ApplicationInitThread extends Thread {

	final WristnApplication application;
	
	ApplicationInitThread(WristnApplication application) {
		this.application = application;
	}
	
	@Override
	public void run() {
		try {
			application.removeIconCacheImages();
		} catch (Exception e) {
		}
	}
}
