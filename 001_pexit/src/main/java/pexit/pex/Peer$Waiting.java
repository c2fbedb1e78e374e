package pexit.pex;

import pexit.Bytes;
import pexit.StreamConnection;

class Peer$Waiting {

  public StreamConnection co;

  public Bytes tr;

  public int n;

  private final Peer peer;
  
  public Peer$Waiting(final Peer peer1, StreamConnection co, Bytes tr, int n) {
    peer = peer1;
    
    this.co = co;
    this.tr = tr;
    this.n = n;
  }

}
