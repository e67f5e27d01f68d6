/*
 * Shows the ".pl" list files of the storage folder as rows of an implicit List, with New and
 * Rename commands that open a SaveLyricBox screen. startApp builds the List once and fills it
 * through returnToList(true), which reads the names from FileStore. Choosing a row stores that
 * file's URL in the shared Player. The static controller field points at the constructed instance,
 * whose returnToList and showAlert put a screen on the display.
 */
package elsarex;

import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class ElsaRex extends MIDlet implements CommandListener{
	public static ElsaRex controller;
	public Player player=new Player();
	private List list;
	private Command newCommand=new Command(Labels.newLabel,Command.SCREEN,1);
	private Command renameCommand=new Command(Labels.renameLabel,Command.SCREEN,2);
	public ElsaRex(){
		controller=this;
	}
	protected void startApp(){
		// startApp runs again after each resume, so the null check builds and fills the List only
		// on the first call.
		if(list==null){
			list=new List(Labels.listTitle,List.IMPLICIT);
			list.addCommand(newCommand);
			list.addCommand(renameCommand);
			list.setCommandListener(this);
			returnToList(true);
		}
	}
	protected void pauseApp(){
	}
	protected void destroyApp(boolean unconditional){
	}
	public void commandAction(Command c, Displayable s) {
		if(c==newCommand){
			Display.getDisplay(this).setCurrent(new SaveLyricBox());
			return;
		}
		// An empty list gives -1, so Rename and Select do nothing then; New is handled before this
		// check because it needs no row.
		int index=list.getSelectedIndex();
		if(index<0)
			return;
		if(c==renameCommand){
			SaveLyricBox box=new SaveLyricBox();
			box.setPreviousName(list.getString(index));
			Display.getDisplay(this).setCurrent(box);
		}else if(c==List.SELECT_COMMAND){
			// choosing a list makes it the player's current list
			player.setListPath(FileStore.getListFolder()+list.getString(index)+".pl");
		}
	}
	// Back to the list screen; reload re-reads the list files from the folder.
	public void returnToList(boolean reload){
		if(reload){
			list.deleteAll();
			// Names come back without ".pl", and the select branch adds it again, so a row "Road"
			// becomes the folder URL followed by "Road.pl".
			Vector names=FileStore.listNames(FileStore.getListFolder());
			for(int i=0;i<names.size();i++)
				list.append((String)names.elementAt(i),null);
		}
		Display.getDisplay(this).setCurrent(list);
	}
	// an alert with the message, then the given screen again
	public void showAlert(String message,Displayable next){
		// Display shows the alert first and switches to next once it is dismissed or times out.
		Display.getDisplay(this).setCurrent(new Alert(null,message,null,AlertType.ERROR),next);
	}
}
