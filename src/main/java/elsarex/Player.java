/*
 * Holds the URL of the chosen list file; it stays null until ElsaRex sets one.
 */
package elsarex;

public class Player {
	private String listPath=null;
	public String getListPath(){
		return listPath;
	}
	public void setListPath(String url){
		this.listPath=url;
	}
}
