/*
 * Lets the user type a name for a ".pl" list file in the list folder, then either creates that
 * file or renames an existing one, reporting failures with alerts. A name passed to
 * setPreviousName before the box is shown switches OK from create to rename and pre-fills the
 * text. After a rename, the player's list path is moved to the new file if it pointed at the old
 * one.
 */
package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class SaveLyricBox extends TextBox implements CommandListener{
	private String folderPrefix;
	private String previousName=null;
	public SaveLyricBox(){
		// The box takes at most 60 characters and uses constraint 0, which is TextField.ANY.
		super(Labels.nameBoxTitle,"",60,0);
		this.setCommandListener(this);
		this.addCommand(new Command(Labels.okLabel,Command.OK,1));
		this.addCommand(new Command(Labels.backLabel,Command.BACK,99));
		// The folder is read once here, and every path below is built as folderPrefix + name +
		// ".pl".
		folderPrefix=FileStore.getListFolder();
	}
	public void commandAction(Command c, Displayable s) {
		if(c.getCommandType()==Command.BACK){
			// BACK passes false; returnToList gets true only after a create or rename succeeds.
			ElsaRex.controller.returnToList(false);
		}
		if(c.getCommandType()==Command.OK){
			String name=this.getString();
			if(name==null||name.equals("")){
				ElsaRex.controller.showAlert(Labels.emptyNameMessage,this);
				return;
			}
			// Both modes reject a name that already exists, so renaming a file to its own name
			// also shows this alert.
			if(FileStore.exists(folderPrefix+name+".pl")){
				ElsaRex.controller.showAlert(Labels.nameExistsMessage,this);
			}
			else{
				String url=folderPrefix+name+".pl";
				if(previousName==null||previousName.equals("")){
					// no previous name: create a new list file
					if(FileStore.create(folderPrefix+name+".pl")){
						ElsaRex.controller.returnToList(true);
					}else{
						ElsaRex.controller.showAlert(Labels.createFailedMessage,this);
					}
				}else{
					// previous name given: rename the existing list file
					String oldurl=folderPrefix+previousName+".pl";
					if(FileStore.rename(oldurl,url)){
						// The old path is rebuilt and compared with the player's current list so
						// the player keeps pointing at the renamed file.
						if(new StringBuffer().append(folderPrefix).append(previousName).append(".pl").toString()
								.equals(ElsaRex.controller.player.getListPath())){
							ElsaRex.controller.player.setListPath(url);
						}
						ElsaRex.controller.returnToList(true);
					}
					else{
						ElsaRex.controller.showAlert(Labels.renameFailedMessage,this);
					}
				}
			}
		}
	}
	/**
	 * A null name leaves the text unchanged, and null or empty keeps OK in create mode.
	 */
	public void setPreviousName(String name){
		this.previousName=name;
		if(name!=null){
			this.setString(name);
		}
	}
}
