/*
 * The possible purchase states, including UNKNOWN and a pending purchase.
 */
package quavero.keepscreenawake.listeners;

public enum PurchaseState {
	UNKNOWN,
	FREE,
	FULL,
	PURCHASE_PENDING;

	private PurchaseState() {
	}
}
