/*
 * Resolves a host string to an InetAddress. Three keywords, matched without regard to case, select
 * the local host, a site-local "inside" address or a public "outside" address found on physical
 * interfaces; any other string is resolved by InetAddress. Address selection goes through
 * getHostAddrs with an IpFilter. The private filters extend AbsIpFilter, which rejects down or
 * virtual interfaces before testing the address. The inside and outside getters fall back to each
 * other and finally to the local host, so they never return null. The class also computes a
 * machine code from MAC bytes when it loads, and finds a free port.
 */
package v.server.helper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public final class NetUtil {
	public static final String LOCAL_HOST = "localHost";
	public static final String INSIDE_HOST = "insideHost"; 
	public static final String OUTSIDE_HOST = "outsideHost";
	
	/**
	 * A null host matches no keyword and reaches getByName, which returns the loopback address. An
	 * unresolvable host becomes an unchecked RuntimeException.
	 */
	public static final InetAddress getAddrByName(String host){
		if(LOCAL_HOST.equalsIgnoreCase(host)){
			return _getLocalAddr();
		} else if(INSIDE_HOST.equalsIgnoreCase(host)){
			return getInsideAddr();
		} else if(OUTSIDE_HOST.equalsIgnoreCase(host)){
			return getOutsideAddr();
		}
		try {
			return InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new RuntimeException("Unknown Host:"+host);
		}
	}
	
	///////// 机器码 ///////////////////////////////////////////////////////////////////////////////////////////////////
	protected static final int machineCode;
	
	static{
		// Hashes the MAC bytes of every interface that has one, in enumeration order, as mc*31
		// plus the unsigned byte, with int overflow wrapping. For example, bytes 0x01 and 0x02
		// give 0*31+1=1, then 1*31+2=33. With no interfaces the code is 0, and a SocketException
		// keeps whatever was summed before it.
		int mc = 0;
		try {
			Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
			byte[] macBinary;
			while(nifs.hasMoreElements()){
				macBinary = nifs.nextElement().getHardwareAddress();
				if(macBinary == null){
					continue;
				}
				for(byte bb : macBinary){
					mc = mc*31+(0xFF & bb);
				}
			}
		} catch (SocketException e) {
		}
		machineCode = mc;
	}

	public static final int getMachineCode(){
		return machineCode;
	}
	
	/**
	 * Binding to null takes an ephemeral port from the OS. The socket is closed before return, so
	 * the port is only likely to still be free. On failure the fallback is derived from nanoTime:
	 * 123456 gives 123456%55536=12384, plus 10000, which is 22384.
	 */
	public static final int getEnablePort() {
		ServerSocket s = null;
		try {
			s = new ServerSocket();
			s.bind(null);
			return s.getLocalPort();
		} catch (Exception e) {
			return (int) (10000 + System.nanoTime() % 55536);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Tries a site-local IPv4 address, then a public IPv4 address, then the local host. The last
	 * of these returns a result or the loopback address, so the method never returns null.
	 */
	public static final InetAddress getInsideAddr(){
		InetAddress rs =  _getInsideAddr();
		if(rs != null){
			return rs;
		}
		rs =  _getOutsideAddr();
		if(rs != null){
			return rs;
		}
		return _getLocalAddr();
	}
	
	/**
	 * If no public address exists, getInsideAddr looks for a public address a second time before
	 * it tries the site-local and local host fallbacks.
	 */
	public static final InetAddress getOutsideAddr(){
		InetAddress rs = _getOutsideAddr();
		if(rs != null){
			return rs;
		}
		return getInsideAddr();
	}

	/**
	 * This is the IPv6 chain, but its last fallback, the local host, may be an IPv4 address.
	 */
	public static final InetAddress getInsideAddr6(){
		InetAddress rs =  _getInsideAddr6();
		if(rs != null){
			return rs;
		}
		rs =  _getOutsideAddr6();
		if(rs != null){
			return rs;
		}
		return _getLocalAddr();
	}
	
	public static final InetAddress getOutsideAddr6(){
		InetAddress rs = _getOutsideAddr6();
		if(rs != null){
			return rs;
		}
		return getInsideAddr6();
	}
	
	/**
	 * Takes the first match in interface enumeration order, so on a machine with several matching
	 * addresses the pick depends on that order.
	 */
	private static final InetAddress _getInsideAddr(){
		List<InetAddress> rs = getHostAddrs(LOCAL_FILTER_IPV4);
		return rs.isEmpty() ? null : rs.get(0);
	}
	
	private static final InetAddress _getOutsideAddr(){
		List<InetAddress> rs = getHostAddrs(OUT_FILTER_IPV4);
		return rs.isEmpty() ? null : rs.get(0);
	}
	
	private static final InetAddress _getInsideAddr6(){
		List<InetAddress> rs = getHostAddrs(LOCAL_FILTER_IPV6);
		return rs.isEmpty() ? null : rs.get(0);
	}
	
	private static final InetAddress _getOutsideAddr6(){
		List<InetAddress> rs = getHostAddrs(OUT_FILTER_IPV6);
		return rs.isEmpty() ? null : rs.get(0);
	}
	
	private static final InetAddress _getLocalAddr(){
		try {
			return InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}
	
	public static final List<InetAddress> getHostAddrs(){
		return getHostAddrs(null);
	}
	
	/**
	 * Only interfaces that report a hardware address are considered, and a null filter keeps all
	 * of their addresses. A SocketException returns the addresses collected so far.
	 */
	public static final List<InetAddress> getHostAddrs(IpFilter filter){
		List<InetAddress> allIps = new LinkedList<>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			if(nis == null){
				return allIps;
			}
			NetworkInterface ni;
			Enumeration<InetAddress> ips ;
			InetAddress ip;
			while(nis.hasMoreElements()){
				ni = nis.nextElement();
				if(ni.getHardwareAddress() == null){//不是物理网卡
					continue;
				}
				ips =  ni.getInetAddresses();
				if(ips == null){
					continue;
				}
				while(ips.hasMoreElements()){
					ip = ips.nextElement();
					if(filter != null){
						if(!filter.onFilter(ni, ip)){
							continue;
						}
					}
					allIps.add(ip);
				}
			}
		} catch (SocketException e) {
		}
		return allIps;
	}
	
	/**
	 * Rejects wildcard, site-local, loopback, link-local and every multicast scope; any remaining
	 * address counts as public.
	 */
	public static final boolean isOutputAddr(InetAddress ia){
		if(ia.isAnyLocalAddress()){
			return false;
		}
		if(ia.isSiteLocalAddress()){
			return false;
		}
		if(ia.isLoopbackAddress()){
			return false;
		}
		if(ia.isLinkLocalAddress()){
			return false;
		}
		if(ia.isMCGlobal()){
			return false;
		}
		if(ia.isMCLinkLocal()){
			return false;
		}
		if(ia.isMCNodeLocal()){
			return false;
		}
		if(ia.isMCSiteLocal()){
			return false;
		}
		if(ia.isMCOrgLocal()){
			return false;
		}
		if(ia.isMulticastAddress()){
			return false;
		}
		return true;
	}
	
	public static interface IpFilter{
		
		public boolean onFilter(NetworkInterface ni, InetAddress ip);
		
	}
	
	/**
	 * A SocketException while checking whether the interface is up or virtual is ignored, and the
	 * address test still runs.
	 */
	private static abstract class AbsIpFilter implements IpFilter{

		@Override
		public final boolean onFilter(NetworkInterface ni, InetAddress ip) {
			try {
				if(!ni.isUp()){
					return false;
				}
				if(ni.isVirtual()){
					return false;
				}
			} catch (SocketException e) {
				
			}
			return onFilter0(ni,ip);
		}
		
		
		protected abstract boolean onFilter0(NetworkInterface ni, InetAddress ip);
		
	}
	
	private static final IpFilter OUT_FILTER_IPV4 = new AbsIpFilter() {
		@Override
		public boolean onFilter0(NetworkInterface ni, InetAddress ip) {
			if(NetUtil.isOutputAddr(ip)){
				return ip instanceof Inet4Address;
			}
			return false;
		}
	};
	
	private final static  IpFilter OUT_FILTER_IPV6 =  new AbsIpFilter() {
		@Override
		public boolean onFilter0(NetworkInterface ni, InetAddress ip) {
			if(NetUtil.isOutputAddr(ip)){
				return ip instanceof Inet6Address;
			}
			return false;
		}
	};
	
	/**
	 * For IPv4, site-local means the 10/8, 172.16/12 and 192.168/16 private ranges.
	 */
	private final static IpFilter LOCAL_FILTER_IPV4 = new AbsIpFilter() {
		
		@Override
		public boolean onFilter0(NetworkInterface ni, InetAddress ip) {
			if(ip.isSiteLocalAddress()){
				return ip instanceof Inet4Address;
			}
			return false;
		}
	};
	
	private final static IpFilter LOCAL_FILTER_IPV6 = new AbsIpFilter() {
		
		@Override
		public boolean onFilter0(NetworkInterface ni, InetAddress ip) {
			// For IPv6, isSiteLocalAddress matches only the fec0::/10 range, so most IPv6
			// addresses fail this filter.
			if(ip.isSiteLocalAddress()){
				return ip instanceof Inet6Address;
			}
			return false;
		}
	};
	
}
