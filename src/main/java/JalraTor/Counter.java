/*
 * Public mutable count that starts at one; each increment adds one.
 */
package JalraTor;

class Counter {
	public int count = 1;
	
	public void increment() {
		count++;
	}
}
