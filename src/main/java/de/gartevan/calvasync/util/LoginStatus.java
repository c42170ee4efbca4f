/*
 * Process-wide flag for whether the last login failed, read before connection checks.
 */
package de.gartevan.calvasync.util;

public class LoginStatus {
	private static boolean loginFailed = false;

	public static void setLoginFailed() {
		loginFailed = true;
	}

	public static void setLoginSuccessful() {
		loginFailed = false;
	}

	public static boolean isLoginFailed() {
		return loginFailed;
	}
}
