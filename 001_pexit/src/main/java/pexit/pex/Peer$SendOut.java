package pexit.pex;

import pexit.Sender;

class Peer$SendOut {

  Sender se;

  Object o;

  private final Peer peer;
  
  public Peer$SendOut(final Peer peer1, Sender s, Object o) {
    peer = peer1;
    
    se = s;
    this.o = o;
  }

}
