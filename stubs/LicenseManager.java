/*
 * Stand-in for the billing service's client, which is not rebuilt. It always answers unpaid
 * (licenseState 0): nothing here can make it paid.
 */
import javax.microedition.midlet.MIDlet;

public final class LicenseManager {

	/** 0: not paid, the trial. */
	public int licenseState = 0;

	public final void init(MIDlet midlet) {
	}

	public final void release() {
	}
}
