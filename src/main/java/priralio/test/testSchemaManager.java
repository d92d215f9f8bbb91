/*
 * Extends DBx but has an empty main, so running it does nothing.
 */
package priralio.test;

import yoyozo.util.DBx;

public class testSchemaManager extends DBx {

	public static void main(String[] args) {
	}

}
