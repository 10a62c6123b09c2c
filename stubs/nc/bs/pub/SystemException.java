package nc.bs.pub;

/**
 * Stand-in for the host's system exception (the host program is not rebuilt here).
 */
public class SystemException extends Exception {
}
