/*
 * Outcomes of the licence check: productive, test or none.
 */
package de.prinerix.reporter;

public enum LicenseType {
	PROD,
	TEST,
	NONE
}
