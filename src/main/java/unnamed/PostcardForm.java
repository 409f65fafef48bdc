/*
 * Shows a postcard on an MIDP form: an optional image, its text, and an optional sound played
 * through a media Player, with commands for reply, details and, for a preview, submit. fromBytes
 * parses a record of id- and type-tagged fields into the constructor's arguments, and the
 * constructor then calls buildUi to add the items and commands. commandAction switches to the
 * details view by clearing the items, and switches back by calling buildUi again. It also drives
 * playback by swapping the play and stop commands. toXml writes the text, the details and the
 * uploaded media ids out as UTF-8 XML.
 */
package unnamed;

import gotalk.GoTalkMobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class PostcardForm extends Form implements CommandListener
{
	public Image image;
	public String text;
	private String sender;
	private boolean hasReply;
	private String details;
	public InputStream soundStream;
	private String replyId;
	public String soundType;
	public Player player;

	public Command playCommand;
	public Command stopCommand;
	public Command detailsCommand;
	public Command backCommand;
	public Command replyCommand;

	public PostcardForm(
		Image image, InputStream soundStream, String soundType,
		String text, String sender, boolean hasReply, String details, String replyId)
	{
		// A null sender gives the preview title, and buildUi then also adds the submit command.
		super(sender != null ? "Postcard from " + sender : "Postcard preview");

		this.image = image;
		this.soundStream = soundStream;
		this.replyId = replyId;

		// A null or blank type falls back to MIDI, so createPlayer always gets a content type.
		if (soundType == null || soundType.trim().length() == 0)
		{
			soundType = "audio/midi";
		}

		this.soundType = soundType;
		this.text = text;
		this.sender = sender;
		this.hasReply = hasReply;
		this.details = details;

		// create the commands
		detailsCommand = new Command("Details", Command.SCREEN, 4);
		backCommand = new Command("Back", Command.BACK, 2);
		replyCommand = new Command("Reply", Command.OK, 1);

		// Play and stop share a priority because buildUi and commandAction keep only one of them
		// on the form at a time.
		playCommand = new Command("Play sound", Command.SCREEN, 2);
		stopCommand = new Command("Stop sound", Command.SCREEN, 2);

		buildUi();
	}

	private void buildUi()
	{
		if (image != null)
		{
			append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
		}

		append(new StringItem(null, text));

		// buildUi runs again after Back, so an existing player is reused and the stream is not
		// handed to a second Player.
		if (player == null && soundStream != null)
		{
			// create the sound player
			try
			{
				player = Manager.createPlayer(soundStream, soundType);
				player.realize();
			} catch (Throwable e)
			{
				// close stream
				try
				{
					// On failure the stream is closed and dropped. Later buildUi calls therefore
					// skip player creation, and with no player the play command is never added.
					soundStream.close();
				} catch (IOException e1)
				{
				}

				soundStream = null;
			}
		}

		if (player != null)
		{
			addCommand(playCommand);
		}

		// Close is added in every view that buildUi builds; the details view removes it again.
		addCommand(GoTalkMobile.instance.closeCommand);

		if (hasReply)
		{
			addCommand(replyCommand);
		}

		if (details != null)
		{
			addCommand(detailsCommand);
		}

		if (sender == null)
		{
			// means a preview, add the submit command
			addCommand(GoTalkMobile.instance.submitCommand);
		}

		// This form handles all of its own commands and forwards close and submit to the
		// application instance.
		setCommandListener(this);
	}

	private void startPlayback() throws MediaException
	{
		if (player != null)
		{
			// Any MediaException propagates to the play branch of commandAction, which shows an
			// alert.
			player.prefetch();
			player.start();
		}
	}

	public void commandAction(Command cmd, Displayable d)
	{
		// The player is released before close is handed to the application, so no sound keeps
		// playing after the form goes away.
		if (cmd == GoTalkMobile.instance.closeCommand)
		{
			// close the sound player, if any
			if (player != null)
			{
				try
				{
					// dealloc and close only if not closed yet.
					if (player.getState() != Player.CLOSED)
					{
						player.deallocate();
						player.close();
						player = null;
					}
				} catch (Throwable e)
				{
				}
			}

			GoTalkMobile.instance.commandAction(GoTalkMobile.instance.closeCommand, this);
		} else if (cmd == detailsCommand)
		{
			// Every main-view command is removed, leaving only Back; removing a command that was
			// never added has no effect in MIDP.
			removeCommand(GoTalkMobile.instance.closeCommand);
			removeCommand(detailsCommand);
			removeCommand(replyCommand);
			removeCommand(playCommand);
			removeCommand(stopCommand);
			removeCommand(GoTalkMobile.instance.submitCommand);

			clearItems();
			append(details);
			addCommand(backCommand);
		} else if (cmd == backCommand)
		{
			removeCommand(backCommand);
			clearItems();
			// buildUi rebuilds the items and commands from the stored fields, reusing the existing
			// player.
			buildUi();
		} else if (cmd == replyCommand)
		{
			openReply();
		} else if (cmd == GoTalkMobile.instance.submitCommand)
		{
			GoTalkMobile.instance.commandAction(cmd, this);
		} else if (cmd == playCommand)
		{
			try
			{
				startPlayback();
				removeCommand(playCommand);
				addCommand(stopCommand);
			} catch (Throwable e)
			{
				// After a failed start the player is released and the play command removed, so
				// playback is not offered again for this form.
				GoTalkMobile.instance.showAlert("Sorry", "Sorry, cannot play sound :(\nMessage is: " + e.getMessage(), AlertType.INFO, this, 4);

				try
				{
					player.deallocate();
				} catch (Exception e1)
				{
				}

				player = null;
				removeCommand(playCommand);
			}
		} else if (cmd == stopCommand)
		{
			removeCommand(stopCommand);

			if (player != null)
			{
				try
				{
					// Stop only pauses; a later play calls startPlayback again on the same player.
					player.stop();
				} catch (Throwable e)
				{
				}
			}

			addCommand(playCommand);
		}
	}

	private void clearItems()
	{
		deleteAll();
	}

	private void openReply()
	{
		if (replyId != null)
		{
			// A null replyId makes Reply do nothing.
			GoTalkMobile.instance.currentMessage = new ChatMessage(replyId);
			GoTalkMobile.instance.showCurrentMessage();
		}
	}

	/**
	 * Each field is an int id, then an int type, then a payload: type -30 is an int length
	 * followed by that many bytes, -10 is a readUTF string, and -20 is a boolean. For example, ids
	 * 300 and -10 followed by a UTF string set the text. Unknown ids are skipped by their int
	 * length.
	 */
	public static PostcardForm fromBytes(byte[] data)
		throws IllegalArgumentException, IOException
	{
		PostcardForm postcard = null;
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

		byte[] imageData = null;
		byte[] soundData = null;
		String soundType = null;
		String text = null;
		String details = null;
		String sender = null;
		boolean hasReply = false;

		try
		{
			// The loop ends only through an exception, normally end of data; every field read
			// before that point is kept.
			for (; ; )
			{
				// read header id
				int headerId = input.readInt();

				// read header type
				int headerType = input.readInt();

				// cool, read the stuff :)
				switch (headerId)
				{
					case 100: // image
						if (headerType == -30) // byte array
						{
							// A length that is negative or longer than the remaining data throws,
							// which ends parsing and leaves this field null.
							int len = readDataLength(input);
							imageData = new byte[len];
							input.readFully(imageData, 0, len);
						}
						break;
					case 200: // sound
						if (headerType == -30) // byte array
						{
							int len = readDataLength(input);
							soundData = new byte[len];
							input.readFully(soundData);
						}
						break;
					case 201: // sound type
						if (headerType == -10) // string
						{
							soundType = input.readUTF();
						}
						break;
					case 300: // text
						if (headerType == -10) // string
						{
							text = input.readUTF();
						}
						break;
					case 400: // details
						if (headerType == -10) // string
						{
							details = input.readUTF();
						}
						break;
					case 500: // sender
						if (headerType == -10) // string
						{
							sender = input.readUTF();
						}
						break;
					case 600: // reply allowed
						if (headerType == -20) // boolean
						{
							hasReply = input.readBoolean();
						}
						break;
					default:
						// read data len
						int dataLen = input.readInt();
						input.skipBytes(dataLen);
						break;
				} // switch
			}
		} catch (Throwable e)
		{
			// finished
		}

		input.close();
		input = null;

		Image image = null;

		// An image that fails to decode leaves image null, and the postcard is shown without it.
		if (imageData != null && imageData.length > 0)
		{
			try
			{
				image = Image.createImage(imageData, 0, imageData.length);
			} catch (Exception e)
			{
			}
		}

		imageData = null;

		ByteArrayInputStream audio = null;

		// Sound data of zero length counts as no sound, so no player is created.
		if (soundData != null && soundData.length > 0)
		{
			audio = new ByteArrayInputStream(soundData);
		}

		// The sender is also passed as the reply id, so Reply opens a chat with the sender; a
		// record with no sender becomes a preview.
		postcard = new PostcardForm(
			image, audio, soundType, text, sender, hasReply, details, sender);

		soundData = null;

		return postcard;
	}

	/**
	 * Converts this message and returns the XML describing it.
	 *
	 * @param imageId new image id of uploaded image (or <i>null</i>)
	 * @param soundId new sound id of uploaded sound (or <i>null</i>)
	 * @return message xml
	 */
	public byte[] toXml(String imageId, String soundId)
	{
		StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		buf.append("<postcard>");

		if (imageId != null)
		{
			buf.append(" <image id=\"").append(escapeXml(imageId)).append("\"/>");
		}

		if (soundId != null)
		{
			buf.append(" <sound id=\"").append(escapeXml(soundId)).append("\"/>");
		}

		buf.append(" <text>").append(escapeXml(text)).append("</text>");

		if (details != null)
		{
			buf.append(" <details>").append(escapeXml(details)).append("</details>");
		}

		buf.append("</postcard>");

		try
		{
			// The bytes are UTF-8 to match the declaration; the default charset is used only if
			// UTF-8 is unsupported.
			return buf.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e)
		{
		}

		return buf.toString().getBytes();
	}

	// reads a block length that must fit in the remaining data
	private static int readDataLength(DataInputStream input) throws IOException
	{
		int len = input.readInt();

		// The stream wraps a byte array, so available() is the number of bytes left: with 10 bytes
		// left, a length of 12 throws.
		if (len < 0 || len > input.available())
		{
			throw new IOException("Invalid data length: " + len);
		}

		return len;
	}

	// escapes the XML markup characters; null stays null
	private static String escapeXml(String s)
	{
		if (s == null)
		{
			return null;
		}

		StringBuffer out = new StringBuffer();

		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);

			// Four markup characters are replaced, which is enough for element text and
			// double-quoted attributes. For example, a<b becomes a&lt;b.
			switch (ch)
			{
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '"':
					out.append("&quot;");
					break;
				default:
					out.append(ch);
					break;
			}
		}

		return out.toString();
	}
}
