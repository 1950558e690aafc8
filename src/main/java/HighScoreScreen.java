import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

///////////////////////////////////////////////////////////////////////////
//
// HighScoreScreen - displays HighScore information. Shows the 10 local
// high scores as well as the ones fetched from the server.
//
public class HighScoreScreen
        extends Screen
        implements CommandListener, Runnable
{
	//////// CONSTANTS ////////
	
	public final String defaultServerUrl = "http://highscores.example/hiscore/in";
	public final String gameTitle = "AlphaWing";
	public final String defaultPortalCode = "DemoPortal";
	public String portalCode = defaultPortalCode;
	
	public String gameCode = gameTitle;
	public String serverUrl = defaultServerUrl;

	public final String recordStoreName = "Alphawing HighScore";
	public final String emptyScoreName = "---";
	public final int scoreCount = 10;
	
	// this will enable or disable uploading
	public static int uploadEnabled = 1;
	
	//////// FIELDS ////////
	
	// keeps the top high scores and associated names
	public String [][] scoreNames;
	public int [][] scores;

	// screen commands
	private Command submitCommand = new Command(StringTable.get(10), Command.OK, 1);

	// screen to return to
	public Displayable returnDisplayable = null;

	// screen to return to
	public Screen returnScreen = null;
	
	// for confirming upload
	public Dialog promptDialog;
	
	// form for entering name
	public Form entryForm;
	
	// the index in the current highScore 
	public int selectedIndex;
	
	// name field in entry form
	public TextField nameField;
	
	// the default playerName
	public String playerName = "";
	
	// indicates a step in the process, 0 = scores. 1 = submit
	public byte state;
	
	// request being built and its target url
	private ByteArrayOutputStream requestBytes;
	private DataOutputStream requestStream;
	private String requestUrl;
	
	// current request type;
	public int requestType;

	//////// CONSTRUCTORS ////////

	public HighScoreScreen()
				throws Exception
	{
		// preset gameCode, portalCode, server url and upload flag
		try
		{
			String appValue = GameCanvas.midlet.getAppProperty( "ProvisionX-Highscore-gameCode" );
			if (appValue != null)
			{
				gameCode = appValue.trim();
			}
			appValue = GameCanvas.midlet.getAppProperty("ProvisionX-Highscore-portalCode");
			if (appValue != null)
			{
				portalCode = appValue.trim();
			}
			appValue = GameCanvas.midlet.getAppProperty("ProvisionX-Highscore-Url");
			if (appValue != null)
			{
				serverUrl = appValue.trim();
			}
			
			appValue = GameCanvas.midlet.getAppProperty("ms-highscoreUpload");
			if (appValue != null)
			{
				// A non-numeric value throws here and leaves uploadEnabled unchanged; since the
				// catch covers the whole block, any earlier properties already read are kept.
				uploadEnabled = Integer.parseInt(appValue.trim());
			}
			
			appValue = null;
		}
		catch (Exception e)
		{
		}
			
		// initialize high score tables
		scoreNames = new String[2][scoreCount];
		scores = new int[2][scoreCount];
		for (int i=0; i<scoreCount; i++)
		{
			// initialize local table
			scores[0][i] = 0;
			scoreNames[0][i] = emptyScoreName;

			// initialize remote table
			scores[1][i] = 0;
			scoreNames[1][i] = emptyScoreName;
		}

		// use local table and load scores
		RecordStore rs = null;

		try
		{
			// load from RMS
			rs = RecordStore.openRecordStore(recordStoreName, true);
			// The table is kept as exactly one record holding ten int/UTF pairs followed by the
			// player name; any other record count is treated as damaged and the store is rebuilt
			// with empty entries.
			if (rs.getNumRecords() != 1)
			{
				// initialize table
				rs.closeRecordStore();
				RecordStore.deleteRecordStore(recordStoreName);
				rs = RecordStore.openRecordStore(recordStoreName, true);

				// initialize record store
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);

				for (int i=0; i<scoreCount; i++)
				{
					dos.writeInt(0);
					dos.writeUTF(emptyScoreName);
				}
				dos.writeUTF( playerName );

				// add to rs
				byte[] bytes = bos.toByteArray();
				rs.addRecord(bytes, 0, bytes.length);
				rs.closeRecordStore();
			}
			else
			{
				// load high scores
				ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(1));
				DataInputStream dis = new DataInputStream(bis);

				for (int i=0; i<scoreCount; i++)
				{
					scores[0][i] = dis.readInt();
					scoreNames[0][i] = dis.readUTF();
				}
				
				// The last name entered is stored after the table so it can be offered as the
				// default on the next entry.
				playerName = dis.readUTF();
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//////// CLASS METHODS ////////

	public void onEnter()
	{
	}
	
	public void showUploadPrompt()
	{
		promptDialog = new Dialog();
				promptDialog.init(this, StringTable.get(30),
									StringTable.get(31));
				promptDialog.setButton( (byte) 0, true );
				promptDialog.setButton( (byte) 1, true );
				canvas.show(promptDialog);

	}

			// paint the content to the graphics context
			public void drawContent(Graphics g)
			{
			}
	
	//////// UI METHODS ///////
		
public void commandAction(Command c, Displayable d)
{
	boolean showScreen = true;
	if (c == submitCommand)
	{
		try
		{
			// get name
			playerName = nameField.getString().trim();

			// validate name
			if (playerName.length() <= 0)
			{
				// show empty name warning
				Dialog dialog = new Dialog();
				dialog.init(this, entryForm, null);
				dialog.init(null, StringTable.get(17), StringTable.get(19));
				canvas.show(dialog);
				showScreen = false;
			}
			else
			{
				// hide this form
				entryForm = null;

				// set score and name
				scoreNames[0][selectedIndex] = playerName;

				// save scores
				RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);

				for (byte i=0; i< scoreCount; i++)
				{
					dos.writeInt(scores[0][i]);
					dos.writeUTF(scoreNames[0][i]);
				}
				dos.writeUTF( playerName );

				// save record
				byte[] bytes = bos.toByteArray();
				// Record 1 is overwritten in place; this relies on the constructor having left
				// exactly one record with ID 1.
				rs.setRecord(1, bytes, 0, bytes.length);

				// close store
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
			e.printStackTrace();
		}

		if (showScreen)
		{
			// prompt for upload instead of showing scores 
			if( uploadEnabled == 1 )
			{
				showUploadPrompt();
			}
			else
			{
				canvas.show(buildScoreTable((byte) 0));
			}
		}
	}
}

	//////// DIALOG METHODS ////////

	public void onSelect(Dialog dialog, int index, String label,
				byte result)
	{
		if(dialog==promptDialog)
		{
			if (result == 0)
			{
				// State 1 marks that a submission is in progress; the result is handled in
				// onServerResponse.
				state = 1;
				Dialog dialog2 = new Dialog();
				dialog2.init(null, StringTable.get(30),
						StringTable.get(33));
				canvas.show(dialog2);

				// send score
				try
				{
					sendScore(serverUrl, 1, gameCode, portalCode,
									scoreNames[0][selectedIndex], "group1",
									"" + scores[0][selectedIndex]);
				}
				catch (Exception e)
				{
				}

			}
			else if (result == 1)
			{
				state = 0;
				canvas.show(buildScoreTable((byte) 0));
			}
		}
	}
	
	//////// METHODS ////////

	public boolean offerEntry(int value, Displayable returnDisplayable,
			Screen returnScreen)
	{
		this.returnDisplayable = returnDisplayable;
		this.returnScreen = returnScreen;
		// check if score in range of top ten
		for (byte i=0; i<scoreCount; i++)
		{
			// Scores are kept in descending order, so the first slot with a lower value is the
			// insert point; a tie does not displace an existing entry, and a value of 0 never
			// qualifies against empty slots.
			if (value > scores[0][i])
			{
				// shift old high scores
				for (byte j=(byte)(scoreCount - 1); j>i; j--)
				{
					scores[0][j] = scores[0][j-1];
					scoreNames[0][j] = scoreNames[0][j-1];
				}

				// add new high score
				selectedIndex = i;
				scores[0][i] = value;
				// show name prompt
				entryForm = new Form(StringTable.get(17));
				nameField = new TextField(StringTable.get(18,
									new String[] {
										"" + (i+1),
										"" + value }),
										playerName, 10,
										TextField.ANY);
				entryForm.append(nameField);
				entryForm.addCommand(submitCommand);
				entryForm.setCommandListener(this);
				// This screen is shown first so it sits beneath the entry form and receives
				// control when the form is replaced.
				canvas.show(this);
				canvas.switchDisplay(entryForm);

				return true;
			}
		}

		return false;
	}
	
	public void open( byte states, Displayable returnDisplayable,
			Screen returnScreen )
	{
		state = states;
		this.returnDisplayable = returnDisplayable;
		this.returnScreen = returnScreen;
		
		// State 1 submits the stored entry with request type 2, whose failure message returns to
		// the previous screen rather than prompting again.
		if( state == 1 )
		{
			// paint submitting screen
					Dialog dialog = new Dialog();
					dialog.init(null, StringTable.get(5), StringTable.get(34));
					canvas.show(dialog);

					// send scores to server
					try
					{
						sendScore(serverUrl, 2, gameCode, portalCode,
								scoreNames[0][selectedIndex], "group1",
								"" + scores[0][selectedIndex]);
					}
					catch (Exception e)
					{
					}
		}
		else
		{
			// show high scores
			canvas.show(buildScoreTable((byte) 0));
		}
	}


	/*
	 * return a dialog box with the list of highscores type = 0 = local
	 * high score, 1 = remote
	 */
	public Dialog buildScoreTable(byte type)
	{
		Dialog dialog = new Dialog();
		// The dialog is given the screen to return to; with no prior offerEntry or showScreen
		// these are null.
		dialog.init(this.returnScreen, this.returnDisplayable, null);

		String subject;
		if (type == 0)
		{
			subject = StringTable.get(4);
		}
		else
		{
			subject = StringTable.get(5);
		}

		StringBuffer text = new StringBuffer();
		for (int i=0; i<scoreCount; i++)
		{
			// Each line reads like "1. --- - 0", using the name and score at that rank.
			text.append((i+1) + ". " + scoreNames[type][i]
								+ " - " + scores[type][i] + '\n');
		}

		dialog.init(null, subject, text.toString());
		return dialog;
	}

public void onServerResponse(int requestType, byte[] response)
{
	try
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
		
		// The first long is read and discarded; only the int after it selects the handling, so the
		// 1001 error record from buildErrorResponse falls through to default.
		dis.readLong();
		switch (dis.readInt())
		{
			// check for high scores from server
			case 1:
			{
				dis.readInt();
				dis.readUTF();
				int size = dis.readInt();
				// The server may send more entries than the table holds; extra entries are left
				// unread, and with fewer than ten the old remote rows beyond size remain in place.
				if (size > scoreCount)
				{
					size = scoreCount;
				}

				for (int i=0; i<size; i++)
				{
					scoreNames[1][i] = dis.readUTF();
					// Server scores arrive as strings; a non-numeric one throws
					// NumberFormatException, which skips the display and reaches the request-type
					// fallback with the remaining rows partly updated.
					scores[1][i] = Integer.parseInt(dis.readUTF());
				}

				// display high score from server
				canvas.show(buildScoreTable((byte) 1));
				return;
			}

			default:
			break;

		}
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
	
	
	// Reached only when the response was not a score list; type 2 reports back to the return
	// screen, while type 1 shows the upload prompt again so the user can retry or skip.
	if( requestType == 2 )
	{
		Dialog dialog = new Dialog();
		dialog.init(returnScreen, returnDisplayable, null);
		dialog.init(null, StringTable.get(5),
				StringTable.get(35));
		canvas.show(dialog);
	}
	else 
	{
		if( requestType == 1 )
		{
			promptDialog = new Dialog();
					promptDialog.init(this, StringTable.get(30),
										StringTable.get(31));
					promptDialog.setButton( (byte) 0, true );
					promptDialog.setButton( (byte) 1, true );
					canvas.show(promptDialog);
		}
	}
}

	/**
	 * Builds the request body and sends it on a new thread, since HTTP calls must not block the UI
	 * thread; the result always comes back through onServerResponse.
	 */
	public void sendScore(String serverUrl,
							int requestType, 
							String gameCode,
							String portalCode,
							String playerName,
							String scoreGroup,
							String score)
				throws Exception
	{
		this.requestType = requestType;
		requestUrl = serverUrl;
		requestBytes = new ByteArrayOutputStream();
		requestStream = new DataOutputStream(requestBytes);

		// build basic stream
		requestStream.writeInt(requestType);

		// write portalCode
		requestStream.writeUTF(portalCode);

		// write gameCode
		requestStream.writeUTF(gameCode);

		// write playerName
		requestStream.writeUTF("playerName");
		requestStream.writeUTF(playerName);

		// write scoreGroup
		requestStream.writeUTF("scoreGroup");
		requestStream.writeUTF(scoreGroup);

		// write score
		requestStream.writeUTF("score");
		requestStream.writeUTF(score);

		// only read group1
		requestStream.writeUTF("ap-returnScoreGroup");
		requestStream.writeUTF(scoreGroup);

		// start a thread
		new Thread(this).start();
	}

	// builds a response in the server's format, used to report local errors
	private byte[] buildErrorResponse(int errorCode, String message)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream sendStream = new DataOutputStream(bos);

			// The layout matches what onServerResponse reads: a long, then an int case selector;
			// -1 matches no case, so this record always reaches the request-type fallback.
			sendStream.writeLong(-1);
			sendStream.writeInt(-1);
			sendStream.writeInt(errorCode);
			sendStream.writeUTF(message);

			return bos.toByteArray();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		byte[] responseBytes = null;
		HttpConnection hc = null;
		DataInputStream is = null;
		OutputStream os = null;

		// send to server, then hand the response over for display
		try
		{
			// send bytes to server
			byte[] dataBytes = requestBytes.toByteArray();

			// clean up
			requestBytes.close();
			requestStream.close();

			// open connection to server
			hc = (HttpConnection) Connector.open(requestUrl);
			requestUrl = null;
			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("Content-Length", Integer.toString(dataBytes.length));
			hc.setRequestProperty("Connection", "close");
			os = hc.openOutputStream();
			os.write(dataBytes);
			os.flush();
			os.close();

			// read from it
			is = hc.openDataInputStream();
			// The response code is checked before the body is read; any status other than 200 is
			// handled by the catch below.
			int response = hc.getResponseCode();
			if (response != HttpConnection.HTTP_OK)
			{
				// throw error
				throw new Exception(response + "");
			}
			else
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int read;
				// The body is read byte by byte until end of stream, so the Content-Length header
				// is not needed.
				while ((read = is.read()) != -1)
				{
					bos.write(read);
				}

				// retrieve response
				responseBytes = bos.toByteArray();
				bos.close();
				is.close();
			}
		}
		catch (Exception e)
		{
			// Any failure, including a non-200 status, is turned into a response-shaped record so
			// that onServerResponse still runs and the user is shown the follow-up dialog instead
			// of hanging on the sending dialog.
			responseBytes = buildErrorResponse(1001, e.toString());
			e.printStackTrace();
		}
		finally
		{
			// clean up
			if (hc != null)
			{
				try
				{
					hc.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// respond to server response
		onServerResponse(requestType, responseBytes);
	}
}
