/*
 * Holds the on-screen strings as public static fields that the screens read, such as the List
 * title and command labels used in ElsaRex; none of them is final.
 */
package elsarex;

public class Labels {
	public static String listTitle="Lists";
	public static String newLabel="New";
	public static String renameLabel="Rename";
	public static String nameBoxTitle="List name";
	public static String okLabel="OK";
	public static String backLabel="Back";
	public static String emptyNameMessage="Please enter a name.";
	public static String nameExistsMessage="A list with this name already exists.";
	public static String createFailedMessage="The list could not be created.";
	public static String renameFailedMessage="The list could not be renamed.";
}
