/*
 * Four authentication stages a connection can be in, from idle to authenticated.
 */
package JalraTor;

enum AuthState {
	Idle,
	SentScramble,
	AuthSwitch,
	Authenticated;
}
