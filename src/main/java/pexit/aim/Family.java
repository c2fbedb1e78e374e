/*
 * Contract for one service family: its identifying numbers and versions, a SNAC handler, send
 * hooks, setup after a service redirect, a readiness check and a failure hook.
 */
package pexit.aim;

public interface Family {
    public short getFamily();
    public short getFVersion();
    public short getToolId();
    public short getToolVersion();
    public void snachandler(AimConnection ca, SNAC sn);
    public void initFamily(AimConnection ca);
    public void sendOut(AimConnection ca, short type, byte[] b);
    public void sendOther(AimConnection ca, SNAC f);
    public void initService(ServiceRedirect sr);
    public boolean isReady();
    public void readyInit(AimConnection ca);
    public boolean aimfailure(AimConnection con, Exception e);
}
