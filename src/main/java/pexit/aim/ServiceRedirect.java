package pexit.aim;

/**
 * Where a family is served: the host (AIM, from a service redirect) or host:port (ICQ, from the
 * login reply) and the cookie to sign on there with.
 */
public class ServiceRedirect {
    public short family;
    public String ip;
    public byte[] cookie;

    /**
     * Keeps the given cookie array itself, so later changes to it show here.
     */
    public ServiceRedirect(short family, String ip, byte[] cookie) {
	this.family = family;
	this.ip = ip;
	this.cookie = cookie;
    }
}
