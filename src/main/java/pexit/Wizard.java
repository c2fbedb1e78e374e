package pexit;

///////////////////////////////////////////////////////////////////////////
/** This interface is implemented by plugins that can
  * be invoked by the {@link StartWizard}. 
  * @see StartWizard
  */
public interface Wizard extends Plugin
{
  /** used by the try it button
   * 
   */
  public void run(StartWizard wz, boolean test);
  public String getLabel();
}

;//EOF
