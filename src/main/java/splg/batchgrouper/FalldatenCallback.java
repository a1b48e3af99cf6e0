/*
 * Lets a parser hand each finished case to its caller one at a time, as SplgXmlParser does.
 */
package splg.batchgrouper;

import splg.data.falldaten.Falldaten;

/**
 * Receives each case that a reader or parser has built.
 */
public interface FalldatenCallback {
	void fall(Falldaten fall);
}
