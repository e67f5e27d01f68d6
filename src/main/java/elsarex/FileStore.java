package elsarex;

import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileStore {
	// The list files live in one folder on the "c/" root; it is created when missing.
	public static String getListFolder(){
		String url="file:///c/lists/";
		try{
			FileConnection fc=(FileConnection)Connector.open(url);
			if(!fc.exists())
				fc.mkdir();
			fc.close();
		}catch(Exception e){
		}
		return url;
	}
	public static boolean exists(String url){
		try{
			FileConnection fc=(FileConnection)Connector.open(url);
			boolean found=fc.exists();
			fc.close();
			return found;
		}catch(Exception e){
			return false;
		}
	}
	public static boolean create(String url){
		try{
			FileConnection fc=(FileConnection)Connector.open(url);
			fc.create();
			fc.close();
			return true;
		}catch(Exception e){
			return false;
		}
	}
	public static boolean rename(String oldUrl,String newUrl){
		try{
			FileConnection fc=(FileConnection)Connector.open(oldUrl);
			// FileConnection.rename takes the new name relative to the old file's folder, not a URL.
			fc.rename(newUrl.substring(oldUrl.lastIndexOf('/')+1));
			fc.close();
		}catch(Exception e){
			return false;
		}
		// The renamed connection no longer reports the file, so the new URL is opened again.
		return exists(newUrl);
	}
	// names of the ".pl" files in the folder, without the extension
	public static Vector listNames(String folderUrl){
		Vector names=new Vector();
		try{
			FileConnection fc=(FileConnection)Connector.open(folderUrl);
			Enumeration e=fc.list("*.pl",false);
			while(e.hasMoreElements()){
				String name=(String)e.nextElement();
				names.addElement(name.substring(0,name.length()-3));
			}
			fc.close();
		}catch(Exception e){
		}
		return names;
	}
}
