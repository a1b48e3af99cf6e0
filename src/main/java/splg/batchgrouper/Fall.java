/*
 * Pairs one case with its grouper result, so the writer and the summary get both together.
 */
package splg.batchgrouper;

import splg.data.falldaten.Falldaten;
import splg.grouper.GrouperOutput;

/**
 * A case together with what the grouper made of it.
 */
public class Fall {
	public Falldaten fall;
	public GrouperOutput output;
}
