package uts.sdk.modules.hfUxprint;

/**
 * Resource IDs for the UTS Plugin
 */
public final class R {

	private R() {}

}
