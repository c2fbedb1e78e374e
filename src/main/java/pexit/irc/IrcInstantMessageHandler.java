/*
 * Gives IRC instant-message windows their title and file type, and hands file sends to a DCC
 * copier when the current PeerChat is an IrcFile. getMyUser finds the local user through the
 * server address and zone of the viewer's user, and getCopier builds a DCCCopier aimed at the
 * record's redirect host.
 */
package pexit.irc;

import pexit.ChatViewer;
import pexit.DBFile;
import pexit.DefaultCopier;
import pexit.DefaultDB;
import pexit.DefaultInstantMessageHandler;
import pexit.Main;

/**
for Irc IMs.
<P>
see Main for more details.
@access   public
*/

public class IrcInstantMessageHandler extends DefaultInstantMessageHandler {
    //
    // Constants
    //

    /** Copyright information */ 
    public static final String COPYRIGHT = "Copyright (C) 2000-2002 Example Corp. All rights reserved.";

    //
    // DefaultInstantMessageHandler method
    //


    /**
     * initialization.
     * 
     * @return  success.
     */

    public boolean load() {
        // Set before super.load() runs.
        super.TITLE = "IrcIM";
        super.FILETYPE = "text/x-irc";

        return super.load();
    }

    protected String getMyUser(ChatViewer ui) {
        // Index 2 of the split user is taken as the server address.
        return PeerChat.current.myUser(PeerChat.current.getZone(PeerChat.current.serverByAddress(DefaultDB.splitUser(ui.getUser())[2])));
    }

    protected DefaultCopier getCopier(String user, DBFile rec) {
        if( PeerChat.current instanceof IrcFile == false ) {
            return super.getCopier(user, rec);
        }
        IrcFile file = (IrcFile)PeerChat.current;

        // Created with no streams and zero sizes; initCopier then supplies the user, name and
        // length.
        DCCCopier copier = (DCCCopier)file.getCopier(0, "", user, 0, 0, 0, null, null, 0, false);
        copier.setHost(rec.redirect);

        file.initCopier(copier,user,rec.name,rec.length);

        return copier;
    }
}
