package unnamed;

import javax.microedition.lcdui.Command;

public final class PageCommand extends Command {
	public final MenuEntry item;
	public PageCommand(MenuEntry item, int priority) {
		super(item.label.toString(), Command.SCREEN, priority);
		this.item = item;
	}
}
