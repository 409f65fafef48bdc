/*
 * Builds a list of every key in the application's histories table, shown by roster nickname when
 * there is one and by the key otherwise. Choosing a row starts a fresh current message to that
 * contact, carrying the text of its last history entry. Any other command hands control back to
 * the main screen.
 */
package unnamed;

import gotalk.GoTalkMobile;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the contacts that have a chat History; choosing one opens its chat.
 */
public class RecentChatsList extends List implements CommandListener {

	/**
	 * Row i of the list holds the key jids[i], so a selection maps back to its history key even
	 * where a nickname is shown.
	 */
	private String[] jids;

	private RecentChatsList(RosterScreen roster) {
		super("Recent chats", List.IMPLICIT);
		jids = new String[GoTalkMobile.instance.histories.size()];
		Enumeration keys = GoTalkMobile.instance.histories.keys();
		for (int i = 0; keys.hasMoreElements(); i++) {
			jids[i] = (String) keys.nextElement();
			String name = roster.getNickname(jids[i]);
			append(name != null ? name : jids[i], null);
		}
		addCommand(GoTalkMobile.instance.closeCommand);
		setCommandListener(this);
	}

	public static void populateChats(RosterScreen roster) {
		GoTalkMobile.instance.display.setCurrent(new RecentChatsList(roster));
	}

	/**
	 * Opens the chosen contact's chat through its last message.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND && getSelectedIndex() != -1) {
			History history = (History) GoTalkMobile.instance.histories.get(jids[getSelectedIndex()]);
			ChatMessage last = history.getEntry(history.count() - 1);
			GoTalkMobile.instance.currentMessage = new ChatMessage(jids[getSelectedIndex()]);
			GoTalkMobile.instance.currentMessage.setText(last.getText());
			GoTalkMobile.instance.showCurrentMessage();
		} else {
			GoTalkMobile.instance.showMainScreen();
		}
	}
}
