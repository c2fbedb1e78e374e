/*
 * Holds one parsed protocol command with its sequence token split from the remaining arguments.
 */
package pexit.msn;

public class ComMsg{
    public ComMsg(){
        
    }
    public ComMsg(String command,String[] msgs){
        this.command = command;
        if (msgs != null && msgs.length > 0){
            this.seq = msgs[0];
            
            // With {"7","a"}, seq becomes "7" and msgs {"a"}; a null or empty array leaves both
            // null.
            this.msgs = new String[msgs.length-1];
            System.arraycopy(msgs,1,this.msgs,0,msgs.length - 1);
        }	
        
        
    }
    
    public String command;
    public String seq;
    public String[] msgs;
    /**
     * Returns -1 for null; otherwise parses msgs[0], throwing if it is not a number.
     */
    public static int getSeq(String[] msgs){
        int seq = -1;
        if (msgs != null){
            seq = Integer.parseInt(msgs[0]);
        }
        return seq;
    }
    
}
