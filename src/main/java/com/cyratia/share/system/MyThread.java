package com.cyratia.share.system;

/**
 * A Thread whose sleep can be called inside run() without try/catch.
 */
public class MyThread extends Thread {

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again, so a loop in run() can still see it and stop.
			Thread.currentThread().interrupt();
		}
	}
}
