package pexit;

///////////////////////////////////////////////////////////////////////////
/** A plugin that is told about transferred files implements this interface. 
  * 
  */public interface Verifier extends Plugin 
  {
  /** is called for each file transferred
    * @return if false then pex processes the file as normal
    * and consumes it. If true then the plugin has taken 
    * responsibility for the file
    */public boolean transferred(String dir, boolean in);
  }

;//EOF
