/*
 * Stand-in for the Internet Explorer browser, which runs only on Windows: it hands every command
 * on to Debian's headless Chromium through Debian's chromedriver on the PATH. It is on the class
 * path only for the tests and for runs on this machine; the jar keeps Selenium's real driver.
 */
package org.openqa.selenium.ie;

import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

public class InternetExplorerDriver extends ChromeDriver {

	/**
	 * Selenium's real constructor starts IEDriverServer.
	 */
	public InternetExplorerDriver() {
		// As root Chromium needs --no-sandbox; the closed network refuses its background traffic.
		super(new ChromeOptions().setBinary("/usr/bin/chromium").addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking", "--disable-component-update"));
	}
}
