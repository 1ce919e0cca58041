/*
 * Turns an ActionItem into a SCREEN command titled with its label, keeping the item.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class PageCommand extends Command {
	public final ActionItem item;
	public PageCommand(ActionItem item, int priority) {
		super(item.label.toString(), Command.SCREEN, priority);
		this.item = item;
	}
}
