/*
 * Two-valued enum for a yes-or-no setting.
 */
package JalraTor;

enum YesNoFlag {
	YES,
	NO
}
