/*
 * Commands accepted as the second program argument; main parses it with valueOf.
 */
package de.jalvivan.q.testbench;

public enum COMMAND {
	capture;
}
