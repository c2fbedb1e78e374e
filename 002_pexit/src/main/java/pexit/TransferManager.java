package pexit;

import java.util.BitSet;
import java.util.Vector;

/**
Implements transfer manager default plugin.
<P>Default plugin.
*/

public class TransferManager extends DefaultPlugin implements QueryStopper,Idleable{
/** The current transfer agents.*/
protected Vector transfers=new Vector();

/** Min time between peer queries in millis. */
public static int MINQUERYTIME=30000;// 30 secs
/** Max time between peer queries in millis. */
public static int MAXQUERYTIME=240000; // 4 mins



////////////////////////////////////////////////////////////////
/**
Implementation of dispatcher method.
@see Dispatcher
@return Seconds to wait before next IDLE call.
*/
public int getWaitSecs(){
  // Idle calls are requested only while transfers exist. A return of 0 means no wait is scheduled.
  if(transfers.size()==0)return 0;	// Only wait if transfers ongoing
  return 1;			// 1 sec
  }

////////////////////////////////////////////////////////////////
/**
Implementation of dispatcher method.
@see Dispatcher
@param op Operation being called.
@param data Data associated with the operation.
*/
public void call(String op,Object data){
  // Operations are compared by identity, so only the interned "IDLE" literal matches.
  if(op!="IDLE")return;
  doUpdates();
  }

////////////////////////////////////////////////////////////////
/**
Do updates, dropping stopped or finished agents.
*/
protected void doUpdates(){
  synchronized(transfers){
  for(int i=0,size=transfers.size();i<size;i++){
    TransferAgent ta=(TransferAgent)transfers.elementAt(i);
    // && binds tighter than ||, so update runs only for agents not already stopped. An agent is
    // dropped when it is stopped or when update returns false.
    if(ta.cp!=null && ta.cp.getStatus().equals("Stopped") || !ta.update(false,0)){
      // Steps the index back and shrinks the bound so the element shifted into this slot is not
      // skipped.
      transfers.removeElementAt(i--);
      size--;
      }
    }
  }
  }

////////////////////////////////////////////////////////////////
/**
Stop an ongoing query.
<p>Implementation of QueryStopper method.
@param queryType Query type.
@param query Query hash.
@param releaseReq Release request.
*/
public void stopQuery(int queryType,String query,int releaseReq){
  synchronized(transfers){
    for(int i=0,size=transfers.size();i<size;i++)
      ((TransferAgent)transfers.elementAt(i)).stopQuery(queryType,query,releaseReq);
    }
  }

////////////////////////////////////////////////////////////////
/**
Clear pending queries of files that are transferring.
<p>Implementation of QueryStopper method; does nothing here.
@param queryType Query type.
@param query Query hash.
@param releaseType Release type.
@param objs Objects changing state.
*/
public void clearQuery(int queryType,String query,int releaseType,Vector objs){
  }

////////////////////////////////////////////////////////////////
/**
Stop a transfer.
@param obj Object passed back to call.
*/
public void stopTransfer(Object obj){
  TransferAgent ta;
  int index;
  synchronized(transfers){
    // obj must be the agent returned by getFiles. An unknown object is ignored.
    if((index=transfers.indexOf(obj))==-1)return;
    ta=(TransferAgent)transfers.elementAt(index);
    ta.stopTransfer();
    transfers.removeElement(ta);
    }
  }

////////////////////////////////////////////////////////////////
/**
Start a transfer agent to transfer a set of Metadata records.
<P>All messages received for this query are diverted to this agent.
@param query Query hash code.
@param maxhits Maximum result hits.
@param reference Reference.
@param superRequests Super requests.
@param qtypes Query types.
@param tfields Target fields.
@param vals Query values.
@param includemeta Include metadata in matching.
@param caseS Ignore case when matching.
@param iPadx Offset of result.
@param iPage Number of results per page following results.
@param sortField Field number to sort results.
@param reverse Reverse sort order.
@param maxcount Maximum graph references to retrieve.
@param up Update interface.
@return Identifier object for update methods.
*/
public Object getFiles(String query, int maxhits, String reference, int superRequests, BitSet qtypes, Object[][] tfields, QueryField[] vals, boolean includemeta, boolean caseS,int iPadx, int iPage, String sortField, boolean reverse, int maxcount, TransferCallback up){
  // The agent is updated once immediately, then once a second through idle calls.
  TransferAgent ta=new TransferAgent(this, query, maxhits,reference,superRequests,qtypes,tfields,vals,includemeta,caseS,iPadx,iPage, sortField, reverse, maxcount,up);
  transfers.addElement(ta);
  doUpdates();
  Main.db.setWaitSecs(this,1);
  return ta;
  }

////////////////////////////////////////////////////////////////
/**
Start a transfer agent to transfer a set of Metadata records, with showseqs set to false.
<P>All messages received for this query are diverted to this agent.
@param query Query hash code.
@param qtypes Query types.
@param tfields Target fields.
@param vals Query values.
@param includemeta Include metadata in matching.
@param maxcount Maximum results to return
@param sortField Field number to sort results.
@param caseS Ignore case when matching.
@param up Update interface.
@return Identifier object for update methods.
*/
public Object getFiles(String query, int qtypes, String tfields, Vector vals, boolean includemeta, int maxcount,String sortField, boolean caseS,TransferCallback up){
  // Delegates with showseqs set to false.
  return getFiles(query, qtypes, tfields, vals, includemeta, maxcount, sortField, caseS,false,up);
  }

////////////////////////////////////////////////////////////////
/**
Start a transfer agent to transfer a set of Metadata records.
<P>All messages received for this query are diverted to this agent.
@param query Query hash code.
@param qtypes Query types.
@param tfields Target fields.
@param vals Query values.
@param includemeta Include metadata in matching.
@param maxcount Maximum results to return
@param sortField Field number to sort results.
@param caseS Ignore case when matching.
@param showseqs Shows sequences in results.
@param up Update interface.
@return Identifier object for update methods.
*/
public Object getFiles(String query, int qtypes, String tfields, Vector vals, boolean includemeta, int maxcount, String sortField, boolean caseS, boolean showseqs,TransferCallback up){
  TransferAgent ta=new TransferAgent(this, query, qtypes,tfields,vals,includemeta,maxcount,sortField,caseS,showseqs,up);
  // A finished or stopped agent may be removed by this first update before it is returned.
  transfers.addElement(ta);
  doUpdates();
  Main.db.setWaitSecs(this,1);
  return ta;
  }

////////////////////////////////////////////////////////////////
/**
Implementation of default plugin getVersion method.
@see DefaultPlugin#getVersion
@return Version/type code.
*/
public int getVersion(){return 33554432;}

}
