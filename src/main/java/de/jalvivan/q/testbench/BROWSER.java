/*
 * Browsers that Robot can start a WebDriver for.
 */
package de.jalvivan.q.testbench;

public enum BROWSER {
	chrome, firefox, internet_explorer_x64;
}
