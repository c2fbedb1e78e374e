/*
 * Declares the operations a per-protocol chat handler supplies: sending chat to a peer, handling
 * received chat into a Vector, saving and loading chat files and attachments, and creating the
 * message data output and input objects used for transfers.
 */
package pexit;

import java.util.Vector;

public interface
ChatHandler
	extends Suffixer
{
	void
	sendChat(int peerProtocol,
		String myUser,
		String user,
		String chat,
		String date,
		MessageDataOutput dataOutput,
		Object peer[],
		boolean async,
		long nextID);

	Vector
	handle(int peerProtocol,
		String myUser,
		ChatViewer listener,
		String user,
		String chat,
		String date,
		String filename,
		String subject,
		Object peerObj[],
		int bytes,
		int nBytes,
		boolean async,
		long id,
		boolean saveChat,
		boolean showChat,
		boolean setDate);

	Object[][]
	saveFile(int peerProtocol, Object chatMessage[],
		Object dataInput[], boolean async);

	Object[]
	loadFile(Object chatFile[]);

	void
	setZone(Object chatZoneRecord[]);

	MessageDataOutput
	newMessageDataOutput();

	/**
	 * Takes the total file byte count along with both user names.
	 */
	MessageDataInput
	newMessageDataInput(String myUser, String user, long nFileTotalBytes);


	DBFile[]
	getChatfileRecords(String user);

	Object[]
	getAttachments(String user, Object chatMessageRecord[]);

	String
	makeOutputFileName(String filename, String fileExtension);

	boolean
	isBody(Object chatMessage[]);
}
